package dev.elsazo.stellar.guard;

import dev.elsazo.network.WideData;
import dev.elsazo.registry.ModItems;
import dev.elsazo.stellar.guard.mega.MegaService;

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
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;

/**
 * The Barracks menu. Two input slots share one position — the currency slot and the
 * Celestium slot, switched by {@link #trinityView} — and a data-sync so the client reads
 * currency, stored, tier, guards/pool, responders, roster counts, the paid-time countdown,
 * the ALERT flag and the mega guard state. Buttons drive guard/responder adjustments,
 * the mode cycle, refunds, Stand-down and the mega toggle; the name roster is read
 * client-side from the menu's own {@link #be} reference.
 */
public class BarracksMenu extends AbstractContainerMenu {

    /**
     * Inventory slots are laid out on this 18-pixel grid, so column 8 sits at 47 + 8 * 18 = 191.
     */
    public static final int SLOT_SIZE = 18;
    public static final int IMAGE_W = 256;
    public static final int INPUT_X = 8, INPUT_Y = 20; // shared by both input slots
    public static final int INV_Y = 150;

    public static final int BUTTON_GUARDS_MINUS = 0, BUTTON_GUARDS_PLUS = 1;
    public static final int BUTTON_RESP_MINUS = 2, BUTTON_RESP_PLUS = 3;
    public static final int BUTTON_MODE = 4, BUTTON_REFUND = 5, BUTTON_STAND_DOWN = 6;
    public static final int BUTTON_GUARDS_MINUS_10 = 7, BUTTON_GUARDS_PLUS_10 = 8;
    public static final int BUTTON_MEGA_REFUND = 9;
    public static final int BUTTON_MEGA_SWITCH = 10;

    public static final int DATA_CURRENCY = 0, DATA_STORED_LO = 1, DATA_STORED_HI = 2, DATA_TIER = 3;
    public static final int DATA_GUARDS = 4, DATA_POOL = 5, DATA_RESPONDERS = 6;
    public static final int DATA_ALIVE = 7, DATA_WAITING = 8, DATA_DUE_SECONDS = 9;
    public static final int DATA_MODE = 10, DATA_ALERT = 11, DATA_PAID = 12;
    // Mega guard slots (13-21): stored amount, seconds of paid time left (-1 = none), status and
    // health for each of the three kinds, and whether this is a Celestium barracks.
    public static final int DATA_MEGA_STORED = 13, DATA_MEGA_DUE = 14, DATA_MEGA_STATUS = 15; // +kind (3)
    public static final int DATA_MEGA_HEALTH = 18; // +kind (3)
    public static final int DATA_CELESTIUM = 21; // 1 = Celestium barracks
    /**
     * Must stay one past the highest index, because both the server view and the client buffer are
     * sized from it.
     */
    public static final int DATA_COUNT = 22;

    private final ContainerLevelAccess access;
    private final BarracksBlockEntity be;
    private final BlockPos pos;
    private final WideData data;
    /** Selects the active input slot: the Celestium slot when true, the currency slot otherwise. */
    public boolean trinityView;

    /** Server-side opener backed by the block entity's handlers and live data. */
    public static BarracksMenu server(int id, Inventory inv, BarracksBlockEntity be) {
        return new BarracksMenu(id, inv, be.m_58899_(), be.input, be.megaInput,
                ContainerLevelAccess.m_39289_(be.m_58904_(), be.m_58899_()), WideData.of(new Live(be)), be);
    }

    /** Client-side opener with {@link #DATA_COUNT} synced slots. The block entity is looked up in the
     *  client level at the read pos (null if absent); the input slots use placeholder handlers. */
    public static BarracksMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // The block pos is the first value read from the opening buffer.
        BlockPos pos = buf.m_130135_();
        // If the block entity is not loaded on the client, be is null, so names() returns an empty
        // roster.
        BarracksBlockEntity be = inv.f_35978_.m_9236_().m_7702_(pos) instanceof BarracksBlockEntity b ? b : null;
        return new BarracksMenu(id, inv, pos, new ItemStackHandler(1), new ItemStackHandler(1),
                ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos), WideData.client(DATA_COUNT), be);
    }

    private BarracksMenu(int id, Inventory inv, BlockPos pos, IItemHandler input,
                         IItemHandler megaInput, ContainerLevelAccess access,
                         WideData data, BarracksBlockEntity be) {
        super(GuardRegistry.BARRACKS_MENU.get(), id);
        this.pos = pos;
        this.access = access;
        this.data = data;
        this.be = be;
        // Both input slots are added before the inventory, which fixes their indexes at 0
        // (currency) and 1 (Celestium). The inventory then takes indexes 2 to 37, and quick-move
        // relies on this order.
        m_38884_(data);

        // Currency slot: accepts a guard currency, and only the bound one once a currency is set.
        this.m_38897_(new SlotItemHandler(input, 0, INPUT_X, INPUT_Y) {
            @Override
            public boolean m_5857_(@NotNull ItemStack stack) {
                ArmyLedger.Currency c = GuardService.currencyOf(stack);
                ArmyLedger.Currency now = currency();
                // A stack that is not a guard currency is always refused. Any currency is accepted
                // while none is bound.
                return c != null && (now == ArmyLedger.Currency.NONE || now == c);
            }
            @Override
            public boolean m_6659_() { return !trinityView; } // hidden in Trinity view
        });

        // Celestium slot: only accepts Celestium blocks on a Celestium barracks, shown in Trinity view.
        this.m_38897_(new SlotItemHandler(megaInput, 0, INPUT_X, INPUT_Y) {
            @Override
            public boolean m_5857_(@NotNull ItemStack stack) {
                return celestiumBarracks() && stack.m_150930_(ModItems.CELESTIUM_BLOCK.get());
            }
            @Override
            public boolean m_6659_() { return trinityView; }
        });

        // Player inventory (3 rows) + hotbar.
        int invX = 47;
        // Main inventory rows begin at inventory index 9, because indexes 0 to 8 are the hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, invX + col * SLOT_SIZE, INV_Y + row * SLOT_SIZE));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, invX + col * SLOT_SIZE, 208));
    }

    // ---- Client accessors -------------------------------------------------

    public BlockPos pos() { return pos; }

    /** The configured name roster, or empty when the block-entity reference is unavailable. */
    public List<String> names() { return be == null ? List.of() : be.names(); }

    public ArmyLedger.Currency currency() { return ArmyLedger.Currency.byOrdinal(data.value(DATA_CURRENCY)); }

    public long stored() {
        return (((long) data.value(DATA_STORED_HI)) << 32) | (data.value(DATA_STORED_LO) & 0xFFFFFFFFL);
    }

    /** The paid tier. */
    public ArmyLedger.Currency tier() { return ArmyLedger.Currency.byOrdinal(data.value(DATA_TIER)); }

    public int guards() { return data.value(DATA_GUARDS); }
    public int pool() { return data.value(DATA_POOL); }
    public int responders() { return data.value(DATA_RESPONDERS); }
    public int alive() { return data.value(DATA_ALIVE); }
    public int waiting() { return data.value(DATA_WAITING); }

    /** Whole seconds until the paid time runs out; -1 = nothing paid. */
    public int dueSeconds() { return data.value(DATA_DUE_SECONDS); }
    public TargetMode mode() { return TargetMode.byOrdinal(data.value(DATA_MODE)); }
    public boolean alert() { return data.value(DATA_ALERT) != 0; }
    /** Number of paid guards. */
    public int paid() { return data.value(DATA_PAID); }

    // Mega guard state.
    public int megaStored() { return data.value(DATA_MEGA_STORED); }
    public int megaDue() { return data.value(DATA_MEGA_DUE); }
    public int megaStatus(int kind) { return data.value(DATA_MEGA_STATUS + kind); }
    public int megaHealth(int kind) { return data.value(DATA_MEGA_HEALTH + kind); }
    /** True for a Celestium barracks. */
    public boolean celestiumBarracks() { return data.value(DATA_CELESTIUM) != 0; }

    // ---- Behavior ---------------------------------------------------------

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        // Only the owning server player can press buttons. On the client the player is never a
        // ServerPlayer, so every id returns false there.
        if (!(player instanceof ServerPlayer sp) || be == null || !be.isOwner(sp)) return false;
        switch (id) {
            case BUTTON_GUARDS_MINUS -> be.adjustGuards(sp, -1);
            case BUTTON_GUARDS_PLUS -> be.adjustGuards(sp, 1);
            case BUTTON_RESP_MINUS -> be.adjustResponders(sp, -1);
            case BUTTON_RESP_PLUS -> be.adjustResponders(sp, 1);
            case BUTTON_MODE -> be.cycleMode();
            case BUTTON_REFUND -> be.refund(sp);
            case BUTTON_STAND_DOWN -> be.standDown(sp);
            case BUTTON_GUARDS_MINUS_10 -> be.adjustGuards(sp, -10);
            case BUTTON_GUARDS_PLUS_10 -> be.adjustGuards(sp, 10);
            case BUTTON_MEGA_REFUND -> be.refundMega(sp);
            case BUTTON_MEGA_SWITCH -> be.toggleMega(sp);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // The menu closes once the block is no longer a barracks. It also closes when the player's
        // squared distance to the block centre exceeds 64, which is 8 blocks.
        return access.m_39299_((level, blockPos) -> level.m_8055_(blockPos).m_60734_() instanceof BarracksBlock
                && player.m_20275_(blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5) <= 64.0, true);
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Slots 0 and 1 are the inputs, so the player range starts at 2.
        int playerStart = 2, playerEnd = f_38839_.size();
        boolean ok;
        if (index <= 1) {
            // From an input slot → player inventory.
            ok = m_38903_(stack, playerStart, playerEnd, true);
        } else {
            // From player inventory → whichever input slot accepts it (the Celestium slot first, then the currency slot).
            if (f_38839_.get(1).m_5857_(stack)) ok = m_38903_(stack, 1, 2, false);
            else ok = f_38839_.get(0).m_5857_(stack) && m_38903_(stack, 0, 1, false);
        }
        // Returning EMPTY signals that nothing moved, which ends the repeated quick-move loop.
        if (!ok) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        // The copy of the stack as it was before the move is returned.
        return copy;
    }

    /** Live {@link #DATA_COUNT}-int view over the bound block entity. */
    private static final class Live implements ContainerData {
        private final BarracksBlockEntity be;
        Live(BarracksBlockEntity be) { this.be = be; }

        @Override
        public int m_6413_(int index) {
            ArmyLedger.Army a = be.army();
            if (a == null) return switch (index) {
                case DATA_DUE_SECONDS, DATA_MEGA_DUE -> -1;
                case DATA_CELESTIUM -> be.celestium() ? 1 : 0;
                default -> 0;
            };
            // The long is sent as two ints. For example, stored 5000000000 becomes HI 1 and LO
            // 705032704, and stored() rebuilds it by masking LO to unsigned.
            long stored = Math.min(Long.MAX_VALUE, a.stored);
            return switch (index) {
                case DATA_CURRENCY -> a.currency.ordinal();
                case DATA_STORED_LO -> (int) stored;
                case DATA_STORED_HI -> (int) (stored >>> 32);
                case DATA_TIER -> a.paidTier.ordinal();
                case DATA_GUARDS -> a.guardCount;
                case DATA_POOL -> a.pool();
                case DATA_RESPONDERS -> a.responders;
                // roster entries with a spawned guard vs. entries still waiting for one
                case DATA_ALIVE -> (int) a.roster.values().stream().filter(s -> s.guard != null).count();
                case DATA_WAITING -> (int) a.roster.values().stream().filter(s -> s.guard == null).count();
                // Ticks are converted at 20 per second, so 1200 ticks left shows as 60. A
                // paidUntil of 0 means nothing was paid and gives -1. An overdue time clamps to 0.
                case DATA_DUE_SECONDS -> a.paidUntil == 0 ? -1 : (int) Math.max(0, (a.paidUntil - be.nowTick()) / 20);
                case DATA_MODE -> a.mode.ordinal();
                case DATA_ALERT -> (be.owner() != null && GuardService.onAlert(be.owner())) ? 1 : 0;
                case DATA_PAID -> a.paidGuards;
                case DATA_MEGA_STORED -> (int) Math.min(Integer.MAX_VALUE, a.megaStored);
                // Unlike DATA_DUE_SECONDS, an expired mega payment reads as -1 rather than 0.
                case DATA_MEGA_DUE -> a.megaPaidUntil <= be.nowTick() ? -1 : (int) ((a.megaPaidUntil - be.nowTick()) / 20);
                case DATA_MEGA_STATUS, DATA_MEGA_STATUS + 1, DATA_MEGA_STATUS + 2 ->
                        (be.owner() != null && be.m_58904_() != null)
                                ? MegaService.status(
                                ((ServerLevel) be.m_58904_()).m_7654_(), be.owner(), index - DATA_MEGA_STATUS) : 0;
                case DATA_MEGA_HEALTH, DATA_MEGA_HEALTH + 1, DATA_MEGA_HEALTH + 2 ->
                        be.owner() == null ? 100
                                : MegaService.healthPercent(be.owner(), index - DATA_MEGA_HEALTH);
                case DATA_CELESTIUM -> be.celestium() ? 1 : 0;
                default -> 0;
            };
        }
        /**
         * Client writes are ignored, because all values come from the block entity.
         */
        @Override public void m_8050_(int index, int value) {}
        @Override public int m_6499_() { return DATA_COUNT; }
    }
}
