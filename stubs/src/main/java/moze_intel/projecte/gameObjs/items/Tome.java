// Stand-in for ProjectE's Tome: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.items;

import net.minecraft.world.item.Item;

/** The Tome of Knowledge: learning it grants full knowledge. */
public class Tome extends Item {
    public Tome(Item.Properties props) {
        super(props);
    }
}
