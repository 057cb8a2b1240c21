// Stand-in for ProjectE's IEMCProxy: plain, written from this mod's calls.
package moze_intel.projecte.api.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.emc.nbt.NBTManager;

import net.minecraft.world.item.ItemStack;

/** ProjectE's EMC values: one value per item (NBT that is not persistent does not count). */
public class IEMCProxy {
    public static final IEMCProxy INSTANCE = new IEMCProxy();

    private final Map<ItemInfo, Long> values = new ConcurrentHashMap<>();

    protected IEMCProxy() {
    }

    /** The EMC value of the item, 0 when it has none. */
    public long getValue(ItemInfo info) {
        return info == null ? 0L : values.getOrDefault(getPersistentInfo(info), 0L);
    }

    public long getValue(ItemStack stack) {
        return stack.m_41619_() ? 0L : getValue(ItemInfo.fromStack(stack));
    }

    public boolean hasValue(ItemInfo info) {
        return getValue(info) > 0L;
    }

    public ItemInfo getPersistentInfo(ItemInfo info) {
        return NBTManager.getPersistentInfo(info);
    }

    /** Sets (a positive value) or clears (0 or less) an item's EMC value, as ProjectE's EMC mapping
     *  does when the server loads its data. */
    public void setValue(ItemInfo info, long emc) {
        if (emc > 0L) {
            values.put(getPersistentInfo(info), emc);
        } else {
            values.remove(getPersistentInfo(info));
        }
    }
}
