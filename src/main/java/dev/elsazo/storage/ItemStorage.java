package dev.elsazo.storage;

import dev.elsazo.core.StashProtection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import moze_intel.projecte.api.proxy.IEMCProxy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One owner's vault of one tier: item counts by kind, kept in {@link VaultSavedData}, plus where
 * its chest block stands. Capacity is counted in stacks ({@link ChestType#stacks}); a kind that
 * does not fill its last stack still uses that stack.
 */
public final class ItemStorage {
    public final UUID owner;
    public final ChestType type;
    private final VaultSavedData data;
    /** Counts by kind, in the order the kinds first came in. */
    private final Map<ItemKey, Long> counts = new LinkedHashMap<>();
    /** Most valuable first when true, least valuable first otherwise. */
    private boolean sorted = true;
    @Nullable
    private ResourceKey<Level> dimension;
    @Nullable
    private BlockPos pos;
    /** Rises with every change, so open menus know when to resync. */
    private int lastUpdate;

    /** One kind of item: the item and its NBT, so a named item is a kind of its own. */
    public static final class ItemKey {
        public final Item item;
        @Nullable
        private final CompoundTag tag;
        public final int maxStack;

        private ItemKey(Item item, @Nullable CompoundTag tag, int maxStack) {
            this.item = item;
            this.tag = tag;
            this.maxStack = Math.max(1, maxStack);
        }

        public static ItemKey of(ItemStack stack) {
            CompoundTag tag = stack.m_41783_();
            return new ItemKey(stack.m_41720_(), tag == null || tag.m_128456_() ? null : tag.m_6426_(), stack.m_41741_());
        }

        public ItemStack toStack(int count) {
            ItemStack stack = new ItemStack(item, count);
            if (tag != null) stack.m_41751_(tag.m_6426_());
            return stack;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof ItemKey other && item == other.item && Objects.equals(tag, other.tag);
        }

        @Override
        public int hashCode() {
            return 31 * item.hashCode() + Objects.hashCode(tag);
        }
    }

    /** One kind as listed and sent to the screen: how many, and its EMC per item. */
    public record Entry(ItemKey key, long count, long emc) {}

    public ItemStorage(VaultSavedData data, UUID owner, ChestType type) {
        this.data = data;
        this.owner = owner;
        this.type = type;
    }

    private void changed() {
        lastUpdate++;
        data.m_77762_();
    }

    // ---- contents ----

    public boolean hasItems() {
        return !counts.isEmpty();
    }

    /** Nothing inside and no chest placed: nothing left worth keeping. */
    public boolean isEmpty() {
        return !hasItems() && !isPlaced();
    }

    public long countOf(ItemKey key) {
        return counts.getOrDefault(key, 0L);
    }

    private static long stacksFor(long count, int maxStack) {
        return (count + maxStack - 1) / maxStack;
    }

    /** Stacks in use: each kind rounded up to whole stacks. */
    public long stackCount() {
        long stacks = 0;
        for (Map.Entry<ItemKey, Long> entry : counts.entrySet()) {
            stacks += stacksFor(entry.getValue(), entry.getKey().maxStack);
        }
        return stacks;
    }

    public boolean isFull() {
        return stackCount() >= type.stacks;
    }

    /** How many of this kind the vault could hold in all, counting what it holds now. */
    public long capacityFor(ItemKey key) {
        long freeStacks = Math.max(0, type.stacks - stackCount());
        return (freeStacks + stacksFor(countOf(key), key.maxStack)) * key.maxStack;
    }

    /** Takes in as much of the stack as fits; returns that amount. The stack itself is left as it is. */
    public int insert(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ItemKey key = ItemKey.of(stack);
        long held = countOf(key);
        int accepted = (int) Math.max(0, Math.min(stack.m_41613_(), capacityFor(key) - held));
        if (accepted > 0) {
            counts.put(key, held + accepted);
            changed();
        }
        return accepted;
    }

    /** Removes up to amount of this kind; returns how many were removed. */
    public int extract(ItemKey key, int amount) {
        long held = countOf(key);
        int taken = (int) Math.max(0, Math.min(held, amount));
        if (taken > 0) {
            if (held == taken) counts.remove(key);
            else counts.put(key, held - taken);
            changed();
        }
        return taken;
    }

    /** Removes the whole kind; returns how many items went. */
    public long delete(ItemKey key) {
        Long removed = counts.remove(key);
        if (removed == null) return 0L;
        changed();
        return removed;
    }

    /** Moves everything it can from this vault into the other one; returns the number of items moved. */
    public int absorb(ItemStorage target) {
        int moved = 0;
        for (Map.Entry<ItemKey, Long> entry : new ArrayList<>(counts.entrySet())) {
            ItemKey key = entry.getKey();
            long room = Math.max(0, target.capacityFor(key) - target.countOf(key));
            int amount = (int) Math.min(Math.min(entry.getValue(), room), Integer.MAX_VALUE - moved);
            if (amount <= 0) continue;
            target.counts.put(key, target.countOf(key) + amount);
            extract(key, amount);
            moved += amount;
        }
        if (moved > 0) target.changed();
        return moved;
    }

    /** Stellar materials and gear that may not leave the owner's zone inside a picked-up chest. */
    public boolean hasValuables() {
        for (ItemKey key : counts.keySet()) {
            if (StashProtection.isStashItem(key.toStack(1))) return true;
        }
        return false;
    }

    /** Every kind with its count and EMC per item, in the vault's sort order by EMC. */
    public List<Entry> entries() {
        List<Entry> list = new ArrayList<>(counts.size());
        for (Map.Entry<ItemKey, Long> entry : counts.entrySet()) {
            list.add(new Entry(entry.getKey(), entry.getValue(), IEMCProxy.INSTANCE.getValue(entry.getKey().toStack(1))));
        }
        Comparator<Entry> byEmc = Comparator.comparingLong(Entry::emc);
        list.sort(sorted ? byEmc.reversed() : byEmc);
        return list;
    }

    public boolean isSorted() {
        return sorted;
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
        changed();
    }

    public int getLastUpdate() {
        return lastUpdate;
    }

    // ---- where the chest stands ----

    public void place(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos.m_7949_();
        changed();
    }

    public boolean isPlaced() {
        return pos != null && dimension != null;
    }

    public boolean isAt(ResourceKey<Level> dimension, BlockPos pos) {
        return isPlaced() && this.dimension.equals(dimension) && this.pos.equals(pos);
    }

    @Nullable
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Nullable
    public BlockPos pos() {
        return pos;
    }

    /** Forgets the placement, so the owner may place a chest of this tier again. The items stay. */
    public void clear() {
        dimension = null;
        pos = null;
        changed();
    }

    // ---- saving ----

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("owner", owner);
        tag.m_128359_("type", type.name());
        tag.m_128379_("sorted", sorted);
        if (isPlaced()) {
            tag.m_128359_("dimension", dimension.m_135782_().toString());
            tag.m_128365_("pos", NbtUtils.m_129224_(pos));
        }
        ListTag items = new ListTag();
        for (Map.Entry<ItemKey, Long> entry : counts.entrySet()) {
            CompoundTag item = entry.getKey().toStack(1).m_41739_(new CompoundTag());
            item.m_128356_("amount", entry.getValue());
            items.add(item);
        }
        tag.m_128365_("items", items);
        return tag;
    }

    public static ItemStorage load(VaultSavedData data, CompoundTag tag) {
        ChestType type;
        try {
            type = ChestType.valueOf(tag.m_128461_("type"));
        } catch (IllegalArgumentException e) {
            type = ChestType.STELLARITE;
        }
        ItemStorage storage = new ItemStorage(data, tag.m_128342_("owner"), type);
        storage.sorted = tag.m_128471_("sorted");
        if (tag.m_128441_("dimension") && tag.m_128441_("pos")) {
            storage.dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("dimension")));
            storage.pos = NbtUtils.m_129239_(tag.m_128469_("pos"));
        }
        ListTag items = tag.m_128437_("items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(item);
            long amount = item.m_128454_("amount");
            // An item that no longer exists loads as empty and is dropped.
            if (!stack.m_41619_() && amount > 0) storage.counts.merge(ItemKey.of(stack), amount, Long::sum);
        }
        return storage;
    }
}
