// Stand-in for ProjectE's PEItems: its mining tools under their projecte: ids, as plain items.
package moze_intel.projecte.gameObjs.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class PEItems {
    private PEItems() {}

    /** ProjectE registers its items as the game loads (the host calls this before the mod's registry events). */
    public static void register() {
        for (String matter : new String[] {"dm", "rm"}) {
            for (String tool : new String[] {"pick", "axe", "shovel", "hoe", "shears", "hammer"}) {
                ForgeRegistries.ITEMS.register(new ResourceLocation("projecte", matter + "_" + tool), new Item(new Item.Properties().m_41487_(1)));
            }
        }
        ForgeRegistries.ITEMS.register(new ResourceLocation("projecte", "rm_katar"), new Item(new Item.Properties().m_41487_(1)));
        ForgeRegistries.ITEMS.register(new ResourceLocation("projecte", "rm_morning_star"), new Item(new Item.Properties().m_41487_(1)));
    }
}
