// Stand-in for Minecraft's Inventory: real behaviour, written from this mod's calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    /** selected */
    public int f_35977_;
    /** player */
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) { this.f_35978_ = player; }

    /** getSelected */
    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }
    /** getSelectionSize */
    public static int m_36059_() { return 9; }
    /** getFreeSlot */
    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }
    /** getSlotWithRemainingSpace */
    private int slotWithSpace(ItemStack stack) {
        // Only the 36 main slots are searched, in order; Minecraft's getSlotWithRemainingSpace
        // first tries the selected hotbar slot and then the offhand.
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41753_() && s.m_41613_() < s.m_41741_()) return i;
        }
        return -1;
    }
    /** add: merges into matching stacks, then empty slots; true when all of it went in */
    public boolean m_36054_(ItemStack stack) { return m_36040_(-1, stack); }
    /** add(slot, stack) */
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        // A given slot is filled only when it is empty, and it takes the whole stack at once;
        // Minecraft's add(slot, stack) can also top up a matching stack there.
        if (slot >= 0) {
            if (!f_35974_.get(slot).m_41619_()) return false;
            f_35974_.set(slot, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        while (!stack.m_41619_()) {
            int i = slotWithSpace(stack);
            if (i >= 0) {
                ItemStack s = f_35974_.get(i);
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move);
                stack.m_41774_(move);
                continue;
            }
            int free = m_36050_();
            // A full inventory gives false and leaves the rest in the stack; Minecraft's add
            // instead swallows what does not fit when the player has instant build.
            if (free < 0) return false;
            int move = Math.min(stack.m_41613_(), stack.m_41741_());
            f_35974_.set(free, stack.m_255036_(move));
            stack.m_41774_(move);
        }
        return true;
    }
    /** placeItemBackInInventory: what does not fit is dropped */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) { f_35978_.m_36176_(stack.m_41777_(), false); stack.m_41764_(0); }
    }
    /** countItem */
    public int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) { ItemStack s = m_8020_(i); if (s.m_150930_(item)) n += s.m_41613_(); }
        return n;
    }
    /** contains */
    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        return false;
    }
    /** findSlotMatchingItem */
    public int m_36030_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) if (!f_35974_.get(i).m_41619_() && ItemStack.m_150942_(stack, f_35974_.get(i))) return i;
        return -1;
    }
    /** removeItem(stack) */
    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (l.get(i) == stack) { l.set(i, ItemStack.f_41583_); return; }
    }
    /** getArmor */
    public ItemStack m_36052_(int slot) { return f_35975_.get(slot); }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    @Override public boolean m_7983_() {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_()) return false;
        return true;
    }
    private NonNullList<ItemStack> part(int[] slot) {
        for (NonNullList<ItemStack> l : compartments) {
            if (slot[0] < l.size()) return l;
            slot[0] -= l.size();
        }
        return null;
    }
    @Override public ItemStack m_8020_(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> l = part(s);
        return l == null ? ItemStack.f_41583_ : l.get(s[0]);
    }
    @Override public ItemStack m_7407_(int slot, int amount) {
        int[] s = {slot};
        NonNullList<ItemStack> l = part(s);
        if (l == null || l.get(s[0]).m_41619_()) return ItemStack.f_41583_;
        ItemStack out = l.get(s[0]).m_41620_(amount);
        if (l.get(s[0]).m_41619_()) l.set(s[0], ItemStack.f_41583_);
        return out;
    }
    @Override public ItemStack m_8016_(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> l = part(s);
        if (l == null) return ItemStack.f_41583_;
        ItemStack out = l.get(s[0]);
        l.set(s[0], ItemStack.f_41583_);
        return out;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        int[] s = {slot};
        NonNullList<ItemStack> l = part(s);
        if (l != null) l.set(s[0], stack);
    }
    @Override public void m_6596_() { timesChanged++; }
    /** getTimesChanged */
    public int m_36072_() { return timesChanged; }
    @Override public void m_6211_() { for (NonNullList<ItemStack> l : compartments) l.clear(); }
    /** dropAll */
    public void m_36071_() {
        for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) {
            ItemStack s = l.get(i);
            // Each stack drops with the thrower named and no scatter; Minecraft's dropAll scatters
            // each stack at random and names no thrower.
            if (!s.m_41619_()) { f_35978_.m_36176_(s, true); l.set(i, ItemStack.f_41583_); }
        }
    }
    /** tick: each stack's inventory tick, with its index in its compartment and whether that index is the selected one */
    public void m_36068_() {
        for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) {
            ItemStack s = l.get(i);
            if (!s.m_41619_()) s.m_41720_().m_6883_(s, f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
        }
    }
    /** replaceWith */
    public void m_36006_(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, other.m_8020_(i));
        f_35977_ = other.f_35977_;
    }
    /** save */
    public ListTag m_36026_(ListTag out) {
        for (int i = 0; i < f_35974_.size(); i++) if (!f_35974_.get(i).m_41619_()) { CompoundTag t = new CompoundTag(); t.m_128344_("Slot", (byte) i); f_35974_.get(i).m_41739_(t); out.add(t); }
        for (int i = 0; i < f_35975_.size(); i++) if (!f_35975_.get(i).m_41619_()) { CompoundTag t = new CompoundTag(); t.m_128344_("Slot", (byte) (i + 100)); f_35975_.get(i).m_41739_(t); out.add(t); }
        for (int i = 0; i < f_35976_.size(); i++) if (!f_35976_.get(i).m_41619_()) { CompoundTag t = new CompoundTag(); t.m_128344_("Slot", (byte) (i + 150)); f_35976_.get(i).m_41739_(t); out.add(t); }
        return out;
    }
    /** load */
    public void m_36035_(ListTag in) {
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            ItemStack s = ItemStack.m_41712_(t);
            if (s.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, s);
            else if (slot >= 100 && slot < f_35975_.size() + 100) f_35975_.set(slot - 100, s);
            else if (slot >= 150 && slot < f_35976_.size() + 150) f_35976_.set(slot - 150, s);
        }
    }
    public boolean add(ItemStack stack) { return m_36054_(stack); }
    /** getSuitableHotbarSlot */
    public int m_36062_() {
        for (int i = 0; i < 9; i++) { int s = (f_35977_ + i) % 9; if (f_35974_.get(s).m_41619_()) return s; }
        // With no empty hotbar slot the selected one is kept; Minecraft's first looks, from the
        // selected slot on, for a slot whose item is not enchanted.
        return f_35977_;
    }
}
