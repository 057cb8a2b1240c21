package dev.elsazo.shop;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Trading screen: two sample slots beside the player inventory. A stack placed in a sample slot
 * is only copied, and shift-clicking an inventory stack copies it into the first sample slot;
 * nothing is ever taken from the player by this menu.
 */
public class ShopTradeMenu extends AbstractContainerMenu {
    // Slot positions.
    public static final int INPUT_X = 12;
    public static final int INPUT_TOP_Y = 30;
    public static final int INPUT_BOTTOM_Y = 66;
    public static final int INVENTORY_X = 48;
    public static final int INVENTORY_Y = 186;

    public final BlockPos pos;
    public final SimpleContainer inputs = new SimpleContainer(2);

    public static ShopTradeMenu fromNetwork(int windowId, Inventory inventory, FriendlyByteBuf data) {
        return new ShopTradeMenu(windowId, inventory, data.m_130135_());
    }

    public ShopTradeMenu(int windowId, Inventory playerInventory, BlockPos pos) {
        super(ShopRegistry.shopMenu.get(), windowId);
        this.pos = pos;

        // Slots 0 and 1 are the samples. Slots 2-28 are the main inventory and 29-37 the hotbar.
        this.m_38897_(new LockedSlot(this.inputs, 0, INPUT_X, INPUT_TOP_Y));
        this.m_38897_(new LockedSlot(this.inputs, 1, INPUT_X, INPUT_BOTTOM_Y));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(
                        playerInventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar row sits 58 pixels below the first inventory row, at y 244.
            this.m_38897_(new Slot(playerInventory, col, INVENTORY_X + col * 18, INVENTORY_Y + 58));
        }
    }

    /** Sample slots: nothing can be put in or taken out directly; the menu sets them itself. */
    static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            return false;
        }
    }

    @Override
    public void m_150399_(
            int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Sample slots are handled here before super, because LockedSlot refuses both placing and
        // taking.
        if (slotId >= 0 && slotId < inputs.m_6643_()) {
            ItemStack carried = this.m_142621_();
            if ((clickType == ClickType.PICKUP && button == 1) || carried.m_41619_()) {
                // Right click / empty hand clears the sample.
                inputs.m_6836_(slotId, ItemStack.f_41583_);
            } else if (clickType == ClickType.PICKUP) {
                // Only a copy goes in, so the carried stack keeps its full count.
                inputs.m_6836_(slotId, carried.m_41777_());
            }
            // Other clicks with a carried stack do nothing; the carried stack is never consumed.
            return;
        }
        // Player slots and all other ids, negative ones included, take the normal path.
        super.m_150399_(slotId, button, clickType, player);
    }

    @NotNull
    @Override
    public ItemStack m_7648_(@NotNull Player player, int index) {
        // Shift-clicking a player slot copies its stack into the first sample slot; nothing moves.
        if (index >= inputs.m_6643_() && index < this.f_38839_.size()) {
            ItemStack clicked = this.f_38839_.get(index).m_7993_();
            if (!clicked.m_41619_()) {
                // The copy replaces any sample already in slot 0, with the full count.
                inputs.m_6836_(0, clicked.m_41777_());
            }
        }
        // This always returns empty, whatever was clicked.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // The menu also stops being valid once no shop entity remains at pos.
        return player.m_20238_(Vec3.m_82512_(pos)) <= 64.0
                && player.m_9236_().m_7702_(pos) instanceof ShopBlockEntity;
    }
}
