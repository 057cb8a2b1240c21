/*
 * Builds the earnings menu over a 27-slot container: 27 withdraw-only earnings slots, then the
 * player's 27 main slots and 9 hotbar slots. On the client, fromNetwork builds it over an empty
 * container and reads only the position from the buffer. Shift-clicking moves earnings into the
 * player's slots, and button 0 repeats this for every earnings slot. The menu stays valid while
 * the player is within 8 blocks (a squared distance of 64) of a ShopBlockEntity at pos.
 */
package dev.elsazo.shop;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/** The earnings menu: the shop's storage stays open for withdrawal but closed to deposits. */
public class ShopMenu extends AbstractContainerMenu {
    public static final int SLOT_SPACING = 18;
    public static final int PLAYER_INVENTORY_Y = 94;

    public final BlockPos pos;
    private final Container container;

    public static ShopMenu fromNetwork(int windowId, Inventory inventory, FriendlyByteBuf data) {
        return new ShopMenu(
                windowId, inventory, new SimpleContainer(ShopBlockEntity.CONTAINER_SIZE), data.m_130135_());
    }

    public ShopMenu(int windowId, Inventory playerInventory, Container container, BlockPos pos) {
        super(ShopRegistry.shopEarningsMenu.get(), windowId);
        this.container = container;
        this.pos = pos;

        // Earnings slots: items can be taken out but not put in.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The slot index col + row * 9 runs from 0 to 26, so menu indices 0 to 26 are
                // exactly the earnings slots that the shift-click logic tests for.
                this.m_38897_(new InsertBlockedSlot(
                        container, col + row * 9, 8 + col * SLOT_SPACING, 18 + row * SLOT_SPACING));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the three main rows; the hotbar, indices 0 to 8,
                // is added last at y 152.
                this.m_38897_(new Slot(
                        playerInventory,
                        col + row * 9 + 9,
                        8 + col * SLOT_SPACING,
                        PLAYER_INVENTORY_Y + row * SLOT_SPACING));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col, 8 + col * SLOT_SPACING, 152));
        }
    }

    static final class InsertBlockedSlot extends Slot {
        InsertBlockedSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            // Refusing every stack is what closes the earnings to deposits while still allowing
            // withdrawal.
            return false;
        }
    }

    @NotNull
    @Override
    public ItemStack m_7648_(@NotNull Player player, int index) {
        // Indices 27 and up are player slots; shift-clicking them does nothing, since deposits are
        // not allowed.
        if (index >= ShopBlockEntity.CONTAINER_SIZE) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Withdraw only into the player's inventory.
        if (!this.m_38903_(stack, ShopBlockEntity.CONTAINER_SIZE, this.f_38839_.size(), true)) {
            return ItemStack.f_41583_;
        }
        // An emptied slot is set to empty; a partly moved one is marked changed so the container's
        // listener records it.
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }

    /** Menu-button id 0 = collect all earnings slots into the player's inventory. */
    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        if (id == 0) {
            for (int i = 0; i < ShopBlockEntity.CONTAINER_SIZE; i++) {
                // Each earnings slot is tried once; whatever does not fit in a full inventory
                // stays in the shop.
                this.m_7648_(player, i);
            }
            return true;
        }
        // Any other button id is rejected.
        return false;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        return player.m_20238_(Vec3.m_82512_(pos)) <= 64.0
                && player.m_9236_().m_7702_(pos) instanceof ShopBlockEntity;
    }
}
