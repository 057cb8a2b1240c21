/*
 * Builds the controller's container menu on both sides: the contract input slot first, then the
 * player's 27 main inventory slots and 9 hotbar slots. The server menu wraps the block entity's
 * handler and a ControllerDataSlots view, which reads live values from ForcefieldSavedData and
 * ForcefieldManager each time data is synced. The client menu rebuilds the same layout from the
 * position in the open-screen buffer and receives the synced ints, which its getters read back.
 * 64-bit values travel as a low and a high int and are rejoined by readLong.
 */
package dev.elsazo.stellar.forcefield;

import dev.elsazo.network.PackedContainerData;
import dev.elsazo.stellar.CelestiumContract;

import java.math.BigInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;

public class ForcefieldControllerMenu extends AbstractContainerMenu {
    /**
     * Pixel layout for the screen: input slot at (8, 62), the player inventory grid starting at
     * (25, 92), 18 pixels per slot.
     */
    public static final int SLOT_SIZE = 18;
    public static final int SLOT_X = 8;
    public static final int SLOT_Y = 62;
    public static final int PLAYER_INV_Y = 92;
    public static final int GUI_HEIGHT = 212;
    public static final int PLAYER_INV_X = 25;

    /**
     * Indices into the synced data; 64-bit values take a low and a high index each, and DATA_COUNT
     * is the total number of synced ints.
     */
    public static final int DATA_PRIMARY_LOW = 0;
    public static final int DATA_PRIMARY_HIGH = 1;
    public static final int DATA_SECONDARY_LOW = 2;
    public static final int DATA_SECONDARY_HIGH = 3;
    public static final int DATA_RANGE = 4;
    public static final int DATA_CAPACITY = 5;
    public static final int DATA_LINKED_COUNT = 6;
    public static final int DATA_POWERED = 7;
    public static final int DATA_ENABLED = 8;
    public static final int DATA_COUNT = 9;

    /**
     * bitLength counts bits without the sign, so any value of 2^62 or more becomes Long.MAX_VALUE.
     * For example, 2^62 has bitLength 63 and is clamped, while 2^62 - 1 passes through unchanged.
     */
    private static long toLongClamped(BigInteger value) {
        return value.bitLength() > 62 ? Long.MAX_VALUE : value.longValue();
    }

    /**
     * Synced values: pool and cost (each split into two ints), block count, affected count,
     * number of linked controllers, and the active and powered flags.
     */
    private static final class ControllerDataSlots implements ContainerData {
        private final ForcefieldControllerBlockEntity controller;

        ControllerDataSlots(ForcefieldControllerBlockEntity controller) {
            this.controller = controller;
        }

        @Override
        public int m_6413_(int index) {
            // Without an owner, or when not on a server level, every index reads as 0.
            if (controller.getOwner() == null || !(controller.m_58904_() instanceof ServerLevel serverLevel)) {
                return 0;
            }
            ForcefieldSavedData.OwnerData data = ForcefieldSavedData.forServer(serverLevel.m_7654_())
                    .getOrCreateOwner(controller.getOwner());
            ForcefieldManager.FieldState state = ForcefieldManager.getState(controller.getOwner());
            long pool = toLongClamped(data.pool);
            return switch (index) {
                // The pool is split with an unsigned shift. For 5,000,000,000, the low index
                // carries 0x2A05F200 and the high index carries 1, and readLong rejoins them.
                case DATA_PRIMARY_LOW -> (int) pool;
                case DATA_PRIMARY_HIGH -> (int) (pool >>> 32);
                case DATA_SECONDARY_LOW -> (int) state.cost();
                case DATA_SECONDARY_HIGH -> (int) (state.cost() >>> 32);
                case DATA_RANGE -> state.blockCount();
                case DATA_CAPACITY -> state.affectedCount();
                case DATA_LINKED_COUNT -> data.controllers.size();
                case DATA_POWERED -> state.active() ? 1 : 0;
                case DATA_ENABLED -> state.powered() ? 1 : 0;
                default -> 0;
            };
        }

        /**
         * Writes from the client are ignored; all values come only from the server side.
         */
        @Override
        public void m_8050_(int index, int value) {
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    }

    private final ContainerLevelAccess levelAccess;
    private final PackedContainerData syncedData;
    private final BlockPos controllerPos;

    public static ForcefieldControllerMenu createServerMenu(int containerId, Inventory inventory, ForcefieldControllerBlockEntity controller) {
        // The server menu uses the block entity's own handler, so slot changes act directly on the
        // controller's inventory.
        return new ForcefieldControllerMenu(containerId, inventory, controller.m_58899_(), controller.getInventory(),
                ContainerLevelAccess.m_39289_(controller.m_58904_(), controller.m_58899_()),
                PackedContainerData.wrap(new ControllerDataSlots(controller)));
    }

    public static ForcefieldControllerMenu createClientMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // The position is read first, matching the order in which the block's use method writes
        // it. The fresh one-slot handler gets its contents from the server's slot sync.
        BlockPos pos = buf.m_130135_();
        return new ForcefieldControllerMenu(containerId, inventory, pos, new ItemStackHandler(1),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos), PackedContainerData.ofSize(DATA_COUNT));
    }

    private ForcefieldControllerMenu(int containerId, Inventory inventory, BlockPos controllerPos, IItemHandler handler,
                                     ContainerLevelAccess levelAccess, PackedContainerData syncedData) {
        super(ModRegistry.CONTROLLER_MENU_TYPE.get(), containerId);
        this.controllerPos = controllerPos;
        this.levelAccess = levelAccess;
        this.syncedData = syncedData;
        // Registering the data slots lets the menu push these ints to the client whenever they
        // change.
        m_38884_(syncedData);

        // The input slot is menu index 0. It accepts only signed contracts, one at a time,
        // mirroring the handler's own limits.
        m_38897_(new SlotItemHandler(handler, 0, SLOT_X, SLOT_Y) {
            @Override
            public boolean m_5857_(@NotNull ItemStack stack) {
                return CelestiumContract.isSignedContract(stack);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu indices 1 to 27 map to player inventory slots 9 to 35. For example, row 1
                // column 2 is inventory slot 20 at x 61, y 110.
                m_38897_(new Slot(inventory, column + row * 9 + 9, PLAYER_INV_X + column * SLOT_SIZE,
                        PLAYER_INV_Y + row * SLOT_SIZE));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Menu indices 28 to 36 map to hotbar slots 0 to 8, drawn 4 pixels below the grid at y
            // 150.
            m_38897_(new Slot(inventory, column, PLAYER_INV_X + column * SLOT_SIZE, PLAYER_INV_Y + 3 * SLOT_SIZE + 4));
        }
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    private long readLong(int low, int high) {
        // The low int is masked so that its sign bit cannot spread into the upper half. For
        // example, a low value of 0x80000000 would otherwise turn every high bit to 1.
        return ((long) syncedData.getCombined(high) << 32) | (syncedData.getCombined(low) & 0xffffffffL);
    }

    public long getPrimaryLong() {
        return readLong(DATA_PRIMARY_LOW, DATA_PRIMARY_HIGH);
    }

    public long getSecondaryLong() {
        return readLong(DATA_SECONDARY_LOW, DATA_SECONDARY_HIGH);
    }

    /**
     * Each getter returns the raw int at one synced index, and the booleans are true for any
     * nonzero value.
     */
    public int getCapacity() {
        return syncedData.getCombined(DATA_RANGE);
    }

    public int getRange() {
        return syncedData.getCombined(DATA_CAPACITY);
    }

    public int getLinkedCount() {
        return syncedData.getCombined(DATA_LINKED_COUNT);
    }

    public boolean isPowered() {
        return syncedData.getCombined(DATA_POWERED) != 0;
    }

    public boolean isEnabled() {
        return syncedData.getCombined(DATA_ENABLED) != 0;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // The menu stays open only while the block at the position is still a controller and the
        // player is within 8 blocks of its center, which is 64 as a squared distance.
        return levelAccess.m_39299_((level, pos) -> level.m_8055_(pos).m_60734_() instanceof ForcefieldControllerBlock
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        // Shift-click: returning empty stops the move, and returning the copy reports what was
        // moved.
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index == 0) {
            // From the input slot, the stack merges into the player slots, searched from the last
            // index backwards so the hotbar fills first.
            if (!m_38903_(stack, 1, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // From a player slot, only a signed contract is moved, and only into the input slot.
            if (!CelestiumContract.isSignedContract(stack) || !m_38903_(stack, 0, 1, false)) {
                return ItemStack.f_41583_;
            }
        }
        // An emptied source slot is set to empty; otherwise it is just marked changed so the
        // partial move syncs.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }
}
