// Stand-in for ProjectE's IEMCProxy: real behaviour, written from this mod's calls.
package moze_intel.projecte.api.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.emc.nbt.NBTManager;

import net.minecraft.world.item.ItemStack;

/** ProjectE's EMC values: one value per item (NBT that is not persistent does not count). */
public class IEMCProxy {
    /** ProjectE's default EMC values (its base values, and what its mapper makes of the vanilla
     *  recipes) for the vanilla items this mod names, by item id. */
    private static final Map<String, Long> DEFAULTS = Map.ofEntries(
            Map.entry("minecraft:cobblestone", 1L), Map.entry("minecraft:stone", 1L),
            Map.entry("minecraft:dirt", 1L), Map.entry("minecraft:grass_block", 1L),
            Map.entry("minecraft:oak_log", 32L), Map.entry("minecraft:obsidian", 64L),
            Map.entry("minecraft:iron_ingot", 256L), Map.entry("minecraft:gold_ingot", 2048L),
            Map.entry("minecraft:diamond", 8192L), Map.entry("minecraft:emerald", 16384L),
            Map.entry("minecraft:ender_pearl", 1024L), Map.entry("minecraft:diamond_block", 73728L),
            Map.entry("minecraft:lapis_block", 7776L), Map.entry("minecraft:chest", 64L),
            Map.entry("minecraft:tnt", 964L), Map.entry("minecraft:bucket", 768L),
            Map.entry("minecraft:golden_apple", 16512L), Map.entry("minecraft:bow", 48L),
            Map.entry("minecraft:shield", 304L), Map.entry("minecraft:iron_sword", 516L),
            Map.entry("minecraft:diamond_sword", 16388L), Map.entry("minecraft:iron_helmet", 1280L),
            Map.entry("minecraft:diamond_helmet", 40960L), Map.entry("minecraft:diamond_chestplate", 65536L));

    public static final IEMCProxy INSTANCE = new IEMCProxy();

    private final Map<ItemInfo, Long> values = new ConcurrentHashMap<>();

    protected IEMCProxy() {
        DEFAULTS.forEach((id, emc) -> {
            net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(id));
            if (item != net.minecraft.world.item.Items.f_41852_) {
                setValue(ItemInfo.fromItem(item), emc);
            }
        });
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
