// Stand-in for Minecraft's AbstractContainerMenu: real behaviour, written from this mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** A menu: its slots, its synced numbers and the stack on the cursor. */
public class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    /** slots: the same list */
    public final NonNullList<Slot> slots = f_38839_;
    public final int f_38840_;
    @Nullable
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        // Gives null when the menu was built without a type; Minecraft's getType throws
        // UnsupportedOperationException instead.
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    protected void m_38884_(ContainerData data) {
        dataSlots.add(data);
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** clicked: a left (0) or right (1) click on a slot; -999 is outside the panel. PICKUP picks up, places,
     *  merges or swaps with the carried stack (right: half, or one); QUICK_MOVE shift-moves the slot's stack. */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Only PICKUP and QUICK_MOVE are handled; Minecraft's also handles swap, clone, throw,
        // drag and pick-all clicks.
        if ((clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE) || (button != 0 && button != 1)) {
            return;
        }
        boolean all = button == 0;
        if (slotId == -999) {
            if (!carried.m_41619_()) {
                player.m_36176_(all ? carried : carried.m_41620_(1), true);
                if (all) carried = ItemStack.f_41583_;
            }
            return;
        }
        if (slotId < 0) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.m_8010_(player)) return;
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                moved = m_7648_(player, slotId);
            }
            return;
        }
        // No item's own click handling runs first; Minecraft's tries the stacked-on overrides,
        // such as bundles use, before this.
        ItemStack there = slot.m_7993_();
        if (there.m_41619_()) {
            if (!carried.m_41619_()) carried = insert(slot, carried, all ? carried.m_41613_() : 1);
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                ItemStack taken = slot.m_6201_(all ? there.m_41613_() : (there.m_41613_() + 1) / 2);
                if (!taken.m_41619_()) {
                    carried = taken;
                    slot.m_142406_(player, taken);
                }
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(there, carried)) {
                    carried = insert(slot, carried, all ? carried.m_41613_() : 1);
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    slot.m_5852_(carried);
                    carried = there;
                }
            } else if (ItemStack.m_150942_(there, carried)) {
                ItemStack taken = slot.m_6201_(Math.min(there.m_41613_(), carried.m_41741_() - carried.m_41613_()));
                if (!taken.m_41619_()) {
                    carried.m_41769_(taken.m_41613_());
                    slot.m_142406_(player, taken);
                }
            }
        }
        slot.m_6654_();
    }

    /** safeInsert: puts up to n of the stack into the slot, as much as it allows; returns what is left. */
    private static ItemStack insert(Slot slot, ItemStack stack, int n) {
        if (!slot.m_5857_(stack)) return stack;
        ItemStack there = slot.m_7993_();
        int count = Math.min(Math.min(n, stack.m_41613_()), slot.m_5866_(stack) - there.m_41613_());
        if (count <= 0) return stack;
        if (there.m_41619_()) {
            slot.m_5852_(stack.m_41620_(count));
        } else if (ItemStack.m_150942_(there, stack)) {
            stack.m_41774_(count);
            there.m_41769_(count);
            slot.m_5852_(there);
        }
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    public ItemStack m_7648_(Player player, int index) {
        // Moves nothing, so shift-clicks do nothing unless a subclass overrides this; in Minecraft
        // this method is abstract.
        return ItemStack.f_41583_;
    }

    public boolean m_6875_(Player player) {
        return false;
    }

    /**
     * Empty, so a stack left on the cursor stays there; Minecraft's removed returns it to a server
     * player's inventory or drops it.
     */
    public void m_6877_(Player player) {
    }

    public void m_6199_(Container container) {
    }

    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    public void m_38946_() {
    }

    /** broadcastChanges */
    public void broadcastChanges() {
        m_38946_();
    }

    public void m_150429_() {
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    public int m_182424_() {
        return stateId;
    }

    /** setRemoteSlot: what the client is known to show in a slot (no client here). */
    public void m_150404_(int slot, ItemStack stack) {
    }

    /** clearContainer: hands every stack of the container back to the player. */
    protected void m_150411_(Player player, net.minecraft.world.Container container) {
        // Always hands the stacks back; Minecraft's drops them instead when the player is dead or
        // has disconnected.
        for (int i = 0; i < container.m_6643_(); i++) {
            player.m_150109_().m_150079_(container.m_8016_(i));
        }
    }

    public int m_182425_() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    /** Moves as much of the stack as fits into slots [start, end): first onto equal stacks, then
     *  into empty slots. True when anything moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack there = slot.m_7993_();
                if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int max = Math.min(slot.m_5866_(there), stack.m_41741_());
                    int room = max - there.m_41613_();
                    if (room > 0) {
                        int take = Math.min(room, stack.m_41613_());
                        there.m_41769_(take);
                        stack.m_41774_(take);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        // Goes on into further empty slots until the stack is gone; Minecraft's moveItemStackTo
        // stops after the first empty slot it fills.
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                int take = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                slot.m_5852_(stack.m_41620_(take));
                moved = true;
            }
        }
        return moved;
    }
}
