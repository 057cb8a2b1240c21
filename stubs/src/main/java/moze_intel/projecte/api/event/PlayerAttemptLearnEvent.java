// Stand-in for ProjectE's PlayerAttemptLearnEvent: plain, written from this mod's calls.
package moze_intel.projecte.api.event;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the Forge bus before a player learns an item; cancelling it refuses the learn. */
@Cancelable
public class PlayerAttemptLearnEvent extends Event {
    private final Player player;
    private final ItemInfo sourceInfo;
    private final ItemInfo reducedInfo;

    public PlayerAttemptLearnEvent(Player player, ItemInfo sourceInfo, ItemInfo reducedInfo) {
        this.player = player;
        this.sourceInfo = sourceInfo;
        this.reducedInfo = reducedInfo;
    }

    public Player getPlayer() {
        return player;
    }

    /** The item as it was offered, NBT and all. */
    public ItemInfo getSourceInfo() {
        return sourceInfo;
    }

    /** The item as it would be learned (persistent NBT only). */
    public ItemInfo getReducedInfo() {
        return reducedInfo;
    }
}
