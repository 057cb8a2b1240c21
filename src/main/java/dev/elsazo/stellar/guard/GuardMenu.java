/*
 * Builds the barracks screen's container and the 22 ints synced with it. Menu slot 0 is the fuel
 * input and slot 1 the mega input, then 27 main-inventory slots (2–28) and 9 hotbar slots (29–37).
 * create wires in the block entity's real handlers and a GuardMenuData that computes every value
 * live from the army record. createFromBuffer reads the position from a buffer, uses fresh
 * one-slot handlers and a sized PackedContainerData, and the getters decode that data. Button ids
 * reach the block entity only for its owner and only through a ServerPlayer.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.network.PackedContainerData;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Container menu for the barracks block: input slots, synced army data and button actions.
 */
public class GuardMenu extends AbstractContainerMenu {

    /**
     * Spacing between neighbouring slots, used for both columns and rows of the player grid.
     */
    public static final int SLOT_SIZE = 18;
    public static final int TANK_CAPACITY = 256;
    /**
     * Shared position of both input slots; megaTab decides which of the two is in play.
     */
    public static final int SLOT_X = 8;
    public static final int SLOT_Y = 20;
    /**
     * Top of the three main-inventory rows; the hotbar sits 58 below this.
     */
    public static final int INVENTORY_Y = 150;

    private final BlockPos pos;
    private final ContainerLevelAccess levelAccess;
    private final PackedContainerData dataSync;
    private final BarracksBlockEntity blockEntity;

    /**
     * Not synced through dataSync; it only flips the two input slots' overrides.
     */
    public boolean megaTab;

    /**
     * Passes the block entity's own inputHandler and megaInputHandler, so items placed in the
     * input slots land directly in the block entity.
     */
    public static GuardMenu create(int containerId, Inventory inventory, BarracksBlockEntity blockEntity) {
        return new GuardMenu(
                containerId,
                inventory,
                blockEntity.m_58899_(),
                blockEntity.inputHandler,
                blockEntity.megaInputHandler,
                ContainerLevelAccess.m_39289_(blockEntity.m_58904_(), blockEntity.m_58899_()),
                PackedContainerData.wrap(new GuardMenuData(blockEntity)),
                blockEntity
        );
    }

    public static GuardMenu createFromBuffer(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // The position is the first value read, so whoever writes this buffer must put it first.
        BlockPos pos = buf.m_130135_();
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        // Null when the position holds no BarracksBlockEntity; getNames then returns an empty list
        // and every button id returns false.
        BarracksBlockEntity barracks = be instanceof BarracksBlockEntity entity ? entity : null;
        return new GuardMenu(
                containerId,
                inventory,
                pos,
                new ItemStackHandler(1),
                new ItemStackHandler(1),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                PackedContainerData.ofSize(DATA_COUNT),
                barracks
        );
    }

    private GuardMenu(int containerId,
                      Inventory inventory,
                      BlockPos pos,
                      IItemHandler inputHandler,
                      IItemHandler megaInputHandler,
                      ContainerLevelAccess levelAccess,
                      PackedContainerData dataSync,
                      BarracksBlockEntity blockEntity) {
        super(GuardRegistry.barracksMenu.get(), containerId);
        this.pos = pos;
        this.levelAccess = levelAccess;
        this.dataSync = dataSync;
        this.blockEntity = blockEntity;
        this.m_38884_(dataSync);

        // Menu slot 0 is the fuel input and menu slot 1 is the mega input. Both sit at the same
        // position, and their overrides return opposite values of megaTab, so exactly one of them
        // answers true at a time.
        this.m_38897_(new SlotItemHandler(inputHandler, 0, SLOT_X, SLOT_Y) {
            @Override
            public boolean m_5857_(@NotNull ItemStack stack) {
                // Only stacks that fuelFromStack maps to a tier are accepted. Once the army has a
                // currency other than NONE, only that same tier is accepted, so a second tier's
                // item is refused.
                ArmyData.GuardTier tier = GuardController.fuelFromStack(stack);
                ArmyData.GuardTier current = getCurrency();
                return tier != null && (current == ArmyData.GuardTier.NONE || current == tier);
            }

            @Override
            public boolean m_6659_() {
                return !megaTab;
            }
        });

        this.m_38897_(new SlotItemHandler(megaInputHandler, 0, SLOT_X, SLOT_Y) {
            @Override
            public boolean m_5857_(@NotNull ItemStack stack) {
                // Accepts only the celestium block item, and only while DATA_CELESTIUM is non-zero.
                return isCelestium() && stack.m_150930_(ItemRegistry.celestiumBlockItem.get());
            }

            @Override
            public boolean m_6659_() {
                return megaTab;
            }
        });

        // Column c of the player grid is at x = 47 + 18c, so col 8 is at 191.
        int startX = 47;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 fill the three rows; row 2, col 8 is index 35 at (191,
                // 186).
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, startX + col * SLOT_SIZE, INVENTORY_Y + row * SLOT_SIZE));
            }
        }

        for (int col = 0; col < 9; col++) {
            // Inventory indices 0–8 at y = 208, four pixels below the bottom edge of the third row
            // (150 + 36 + 18 = 204).
            this.m_38897_(new Slot(inventory, col, startX + col * SLOT_SIZE, INVENTORY_Y + 58));
        }
    }

    // Synced data accessors -----------------------------------------------

    public BlockPos getPos() {
        return pos;
    }

    public List<String> getNames() {
        // Names come straight from the block entity, not through dataSync.
        return blockEntity == null ? List.of() : blockEntity.getNames();
    }

    public ArmyData.GuardTier getCurrency() {
        return ArmyData.GuardTier.byOrdinal(dataSync.getCombined(DATA_CURRENCY));
    }

    public long getStored() {
        // Rebuilds the long split by GuardMenuData; LO is masked so its sign bit isn't extended.
        // For example, LO = -1 and HI = 0 gives 4294967295, not -1.
        return ((long) dataSync.getCombined(DATA_STORED_HI) << 32) | (dataSync.getCombined(DATA_STORED_LO) & 0xFFFFFFFFL);
    }

    public ArmyData.GuardTier getTier() {
        return ArmyData.GuardTier.byOrdinal(dataSync.getCombined(DATA_TIER));
    }

    public int getGuards() {
        return dataSync.getCombined(DATA_GUARDS);
    }

    public int getCapacity() {
        return dataSync.getCombined(DATA_POOL);
    }

    public int getResponders() {
        return dataSync.getCombined(DATA_RESPONDERS);
    }

    public int getAlive() {
        return dataSync.getCombined(DATA_ALIVE);
    }

    public int getWaiting() {
        return dataSync.getCombined(DATA_WAITING);
    }

    /**
     * Returns -1 when paidUntil is 0, otherwise whole seconds that are never negative.
     */
    public int getDueSeconds() {
        return dataSync.getCombined(DATA_DUE_SECONDS);
    }

    public TargetMode getTargetMode() {
        return TargetMode.byOrdinal(dataSync.getCombined(DATA_MODE));
    }

    public boolean isAlert() {
        return dataSync.getCombined(DATA_ALERT) != 0;
    }

    public int getPaid() {
        return dataSync.getCombined(DATA_PAID);
    }

    public int getMegaStored() {
        return dataSync.getCombined(DATA_MEGA_STORED);
    }

    public int getMegaDue() {
        return dataSync.getCombined(DATA_MEGA_DUE);
    }

    /**
     * index 0–2 selects one of the three consecutive status entries.
     */
    public int getMegaStatus(int index) {
        return dataSync.getCombined(DATA_MEGA_STATUS + index);
    }

    /**
     * index 0–2 selects one of the three consecutive health entries.
     */
    public int getMegaHealth(int index) {
        return dataSync.getCombined(DATA_MEGA_HEALTH + index);
    }

    public boolean isCelestium() {
        return dataSync.getCombined(DATA_CELESTIUM) != 0;
    }

    // Button actions and slot handling ------------------------------------

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        // Non-ServerPlayer callers, a missing block entity and non-owners all get false with no
        // effect.
        if (!(player instanceof ServerPlayer serverPlayer) || blockEntity == null || !blockEntity.isOwner(player)) {
            return false;
        }

        switch (id) {
            case ACTION_GUARDS_MINUS -> blockEntity.adjustGuards(serverPlayer, -1);
            case ACTION_GUARDS_PLUS -> blockEntity.adjustGuards(serverPlayer, 1);
            case ACTION_RESPONDERS_MINUS -> blockEntity.adjustResponders(serverPlayer, -1);
            case ACTION_RESPONDERS_PLUS -> blockEntity.adjustResponders(serverPlayer, 1);
            case ACTION_MODE -> blockEntity.cycleMode();
            case ACTION_REFUND -> blockEntity.refundInput(serverPlayer);
            case ACTION_STAND_DOWN -> blockEntity.standDown(serverPlayer);
            // Only the guard count has ±10 steps; responders move by 1.
            case ACTION_GUARDS_MINUS_10 -> blockEntity.adjustGuards(serverPlayer, -10);
            case ACTION_GUARDS_PLUS_10 -> blockEntity.adjustGuards(serverPlayer, 10);
            case ACTION_MEGA_REFUND -> blockEntity.refundMega(serverPlayer);
            case ACTION_MEGA_SWITCH -> blockEntity.toggleMega(serverPlayer);
            // Unknown ids change nothing and report false.
            default -> {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Stays valid only while the block at pos is still a BarracksBlock and the player test
        // against the block centre is at most 64.0. The trailing true is passed as the fallback.
        return this.levelAccess.m_39299_((level, pos) ->
                level.m_8055_(pos).m_60734_() instanceof BarracksBlock &&
                        player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack backup = stack.m_41777_();
        boolean moved;
        // Stacks in either input slot (0 or 1) go to player slots 2 up to the end, with the
        // reverse flag set.
        if (index <= 1) {
            moved = this.m_38903_(stack, 2, this.f_38839_.size(), true);
        } else if (this.f_38839_.get(1).m_5857_(stack)) {
            moved = this.m_38903_(stack, 1, 2, false);
        } else if (this.f_38839_.get(0).m_5857_(stack)) {
            moved = this.m_38903_(stack, 0, 1, false);
        } else {
            moved = false;
        }

        // When nothing moved, the empty stack is returned and the slot is left untouched.
        if (!moved) {
            return ItemStack.f_41583_;
        }

        // A fully moved stack leaves the slot with the empty stack; a partly moved one stays and
        // m_6654_ runs on the slot.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // Returns the copy taken before moving, not the remainder.
        return backup;
    }

    /**
     * Has no state of its own. Each read calls barracks.getRecord() and derives the value at that
     * moment, and every index reads 0 while there is no record.
     */
    private static final class GuardMenuData implements ContainerData {
        private final BarracksBlockEntity barracks;

        GuardMenuData(BarracksBlockEntity barracks) {
            this.barracks = barracks;
        }

        @Override
        public int m_6413_(int index) {
            ArmyData.Army army = this.barracks.getRecord();
            if (army == null) {
                return 0;
            }

            long remaining = Math.min(Long.MAX_VALUE, army.stored);
            return switch (index) {
                case DATA_CURRENCY -> army.currency.ordinal();
                // Low and high halves of stored, the inverse of getStored. For example, 5000000000
                // gives HI 1 and LO 705032704.
                case DATA_STORED_LO -> (int) remaining;
                case DATA_STORED_HI -> (int) (remaining >>> 32);
                case DATA_TIER -> army.paidTier.ordinal();
                case DATA_GUARDS -> army.guards;
                case DATA_POOL -> army.capacity();
                case DATA_RESPONDERS -> army.responders;
                // Alive and waiting split the roster by whether an entry has a guard, so together
                // they equal the roster size.
                case DATA_ALIVE -> (int) army.roster.values().stream().filter(e -> e.guard != null).count();
                case DATA_WAITING -> (int) army.roster.values().stream().filter(e -> e.guard == null).count();
                // For example, paidUntil 1200 with balance 200 gives 50; a balance past paidUntil
                // is clamped to 0.
                case DATA_DUE_SECONDS -> army.paidUntil == 0L ? -1
                        : (int) Math.max(0L, (army.paidUntil - this.barracks.getBalance()) / 20L);
                case DATA_MODE -> army.mode.ordinal();
                case DATA_ALERT -> this.barracks.getOwner() != null
                        && GuardController.hasIntruders(this.barracks.getOwner()) ? 1 : 0;
                case DATA_PAID -> army.paidGuards;
                // Capped at Integer.MAX_VALUE before the int cast.
                case DATA_MEGA_STORED -> (int) Math.min(Integer.MAX_VALUE, army.megaStored);
                // -1 once the balance reaches megaPaidUntil, otherwise the difference divided by
                // 20.
                case DATA_MEGA_DUE -> army.megaPaidUntil <= this.barracks.getBalance() ? -1
                        : (int) ((army.megaPaidUntil - this.barracks.getBalance()) / 20L);
                // Literals 15–17 equal DATA_MEGA_STATUS to DATA_MEGA_STATUS+2, and index - 15
                // gives slot 0–2. Reads 0 without an owner or level.
                case 15, 16, 17 -> this.barracks.getOwner() == null || this.barracks.m_58904_() == null ? 0
                        : MegaGuardManager.getSwitchState(
                                ((ServerLevel) this.barracks.m_58904_()).m_7654_(),
                                this.barracks.getOwner(), index - 15);
                // Literals 18–20 equal the DATA_MEGA_HEALTH block; reads 100 without an owner.
                case 18, 19, 20 -> this.barracks.getOwner() == null ? 100
                        : MegaGuardManager.getGuardHealthPercent(this.barracks.getOwner(), index - 18);
                case DATA_CELESTIUM -> this.barracks.isCelestium() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
            // values are computed from the block entity; nothing to store
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    }

    /**
     * Button ids matched by the switch in m_6366_; any id from 11 upward returns false.
     */
    public static final int ACTION_GUARDS_MINUS = 0;
    public static final int ACTION_GUARDS_PLUS = 1;
    public static final int ACTION_RESPONDERS_MINUS = 2;
    public static final int ACTION_RESPONDERS_PLUS = 3;
    public static final int ACTION_MODE = 4;
    public static final int ACTION_REFUND = 5;
    public static final int ACTION_STAND_DOWN = 6;
    public static final int ACTION_GUARDS_MINUS_10 = 7;
    public static final int ACTION_GUARDS_PLUS_10 = 8;
    public static final int ACTION_MEGA_REFUND = 9;
    public static final int ACTION_MEGA_SWITCH = 10;

    /**
     * Indices 15..17 start at DATA_MEGA_STATUS and 18..20 at DATA_MEGA_HEALTH, three entries each. DATA_COUNT
     * must stay one past the highest index, which is DATA_CELESTIUM.
     */
    public static final int DATA_CURRENCY = 0;
    public static final int DATA_STORED_LO = 1;
    public static final int DATA_STORED_HI = 2;
    public static final int DATA_TIER = 3;
    public static final int DATA_GUARDS = 4;
    public static final int DATA_POOL = 5;
    public static final int DATA_RESPONDERS = 6;
    public static final int DATA_ALIVE = 7;
    public static final int DATA_WAITING = 8;
    public static final int DATA_DUE_SECONDS = 9;
    public static final int DATA_MODE = 10;
    public static final int DATA_ALERT = 11;
    public static final int DATA_PAID = 12;
    public static final int DATA_MEGA_STORED = 13;
    public static final int DATA_MEGA_DUE = 14;
    public static final int DATA_MEGA_STATUS = 15;
    public static final int DATA_MEGA_HEALTH = 18;
    public static final int DATA_CELESTIUM = 21;
    public static final int DATA_COUNT = 22;
}
