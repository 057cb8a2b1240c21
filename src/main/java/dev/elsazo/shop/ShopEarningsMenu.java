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

/** Earnings GUI: 27 take-only earnings slots over the player inventory. */
public class ShopEarningsMenu extends AbstractContainerMenu {

    public static ShopEarningsMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // The client starts with an empty box. Its contents come through normal menu slot sync.
        return new ShopEarningsMenu(id, inv, new SimpleContainer(ShopBlockEntity.EARNINGS), buf.m_130135_());
    }

    public static final int BOX_Y = 18;
    public static final int INV_Y = 94;

    public final BlockPos pos;
    private final Container box;

    public ShopEarningsMenu(int id, Inventory inv, Container box, BlockPos pos) {
        super(ShopRegistry.EARNINGS_MENU.get(), id);
        this.box = box;
        this.pos = pos;

        // Slot order: 0–26 earnings, 27–53 main inventory, 54–62 hotbar. quickMoveStack relies on
        // this.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++)
                m_38897_(new TakeOnly(box, c + r * 9, 8 + c * 18, BOX_Y + r * 18));
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, INV_Y + r * 18));
        }
        for (int c = 0; c < 9; c++)
            m_38897_(new Slot(inv, c, 8 + c * 18, INV_Y + 58));
    }

    static final class TakeOnly extends Slot {
        TakeOnly(Container c, int i, int x, int y) {
            super(c, i, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return false;
        }
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        // Shift-click from the player inventory does nothing, because items only move out of
        // earnings.
        if (index >= ShopBlockEntity.EARNINGS) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Moves into the player slots from the end, so the hotbar fills first. If nothing moved,
        // the slot is left as is.
        if (!m_38903_(stack, ShopBlockEntity.EARNINGS, f_38839_.size(), true)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        if (id == 0) { // Collect all
            // Collect all: every earnings slot is shift-moved. Stacks that do not fit stay behind.
            for (int i = 0; i < ShopBlockEntity.EARNINGS; i++) m_7648_(player, i);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Squared distance 64 means within 8 blocks of the block centre. The menu also closes once
        // the shop is gone.
        return player.m_20238_(Vec3.m_82512_(pos)) <= 64
                && player.m_9236_().m_7702_(pos) instanceof ShopBlockEntity;
    }
}
