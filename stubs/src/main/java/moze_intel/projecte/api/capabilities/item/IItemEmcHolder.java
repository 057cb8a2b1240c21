// Stand-in for ProjectE's IItemEmcHolder: plain, written from this mod's calls.
package moze_intel.projecte.api.capabilities.item;

import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;

import net.minecraft.world.item.ItemStack;

/** An item that stores EMC (Klein Stars and the like), offered as a capability. */
public interface IItemEmcHolder {
    long insertEmc(ItemStack stack, long toInsert, IEmcStorage.EmcAction action);

    long extractEmc(ItemStack stack, long toExtract, IEmcStorage.EmcAction action);

    long getStoredEmc(ItemStack stack);

    long getMaximumEmc(ItemStack stack);

    default long getNeededEmc(ItemStack stack) {
        return Math.max(0L, getMaximumEmc(stack) - getStoredEmc(stack));
    }
}
