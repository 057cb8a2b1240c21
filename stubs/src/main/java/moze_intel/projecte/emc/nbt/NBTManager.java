// Stand-in for ProjectE's NBTManager: plain, written from this mod's calls.
package moze_intel.projecte.emc.nbt;

import moze_intel.projecte.api.ItemInfo;

/** Reduces an item to the part ProjectE keeps for EMC values and knowledge. */
public final class NBTManager {
    private NBTManager() {
    }

    /** No NBT processor is installed here, so no NBT is persistent: only the item counts. */
    public static ItemInfo getPersistentInfo(ItemInfo info) {
        return info.hasNBT() ? ItemInfo.fromItem(info.getItem()) : info;
    }
}
