/*
 * Builds the trade window for both the server and each client. Menu slots 0-8 hold offerA, 9-17
 * show offerB read-only, 18-44 are the main inventory and 45-53 the hotbar, and quick-move depends
 * on that order. Three synced ints carry the two confirm flags and the finalized flag. On the
 * server a TradeSession is attached. There, button 0 toggles the clicking player's confirmation,
 * the window stays valid only while the session is open and the player is near, and closing it
 * cancels the trade.
 */
package dev.elsazo.trade;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The trade window: your offer on the left, the other side's offer on the right. You can only
 * put things in your own side; the other side can only be looked at.
 */
public class TradeMenu extends AbstractContainerMenu {

    /** The two 3x3 offers sit side by side. */
    public static final int LEFT_X = 8;
    /**
     * The right grid starts 108 pixels after the left one, six slot widths, so a gap remains
     * between the two 54-wide 3x3 grids.
     */
    public static final int RIGHT_X = 116;
    public static final int SLOT_SIZE = 18;
    /**
     * Top of the three main inventory rows; they end at 112 + 3*18 = 166, and the hotbar sits just
     * below at 170.
     */
    public static final int INVENTORY_Y = 112;

    private final Container offerA;
    private final Container offerB;
    private final ContainerData data;
    @Nullable
    private final TradeManager.TradeSession session;
    private final BlockPos pos;
    /**
     * Empty on the server; only the client copy gets the text read from the opening buffer.
     */
    private final String label;

    /** Client side: called by the network when the server opens the window. */
    public static TradeMenu create(final int containerId, final Inventory inventory, final FriendlyByteBuf extraData) {
        // Reads the table position and then a label of at most 32 characters, in that order, so
        // the opener must write them the same way. The client's offers start as fresh empty 9-slot
        // containers that the menu sync then fills.
        final BlockPos pos = extraData.m_130135_();
        final String label = extraData.m_130136_(32);
        return new TradeMenu(containerId, inventory, new SimpleContainer(9), new SimpleContainer(9),
                new SimpleContainerData(3), null, pos, label);
    }

    /** Server side, without a label. */
    TradeMenu(final int containerId, final Inventory inventory, final Container offerA,
            final Container offerB, final ContainerData data, @Nullable final TradeManager.TradeSession session,
            final BlockPos pos) {
        this(containerId, inventory, offerA, offerB, data, session, pos, "");
    }

    /** Sets up both offers, the player inventory and the synced flags. */
    private TradeMenu(final int containerId, final Inventory inventory, final Container offerA,
            final Container offerB, final ContainerData data, @Nullable final TradeManager.TradeSession session,
            final BlockPos pos, final String label) {
        super(TradeItems.TRADE_MENU.get(), containerId);
        this.offerA = offerA;
        this.offerB = offerB;
        this.data = data;
        this.session = session;
        this.pos = pos;
        this.label = label;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Offer index col + row*3 fills row by row; e.g. row 1, col 2 is index 5 at x 8 +
                // 36 = 44, y 18 + 18 = 36. Added first, these become menu slots 0-8.
                m_38897_(new Slot(offerA, col + row * 3, LEFT_X + col * SLOT_SIZE, 18 + row * SLOT_SIZE));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Menu slots 9-17: placing and picking up both return false, so clicks can never
                // change the other side's offer.
                m_38897_(new Slot(offerB, col + row * 3, RIGHT_X + col * SLOT_SIZE, 18 + row * SLOT_SIZE) {
                    @Override
                    public boolean m_5857_(@NotNull final ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean m_8010_(@NotNull final Player player) {
                        return false;
                    }
                });
            }
        }

        // the good old hotbar and main inventory below
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 become menu slots 18-44; e.g. row 2, col 8 is index 8 +
                // 18 + 9 = 35 at y 112 + 36 = 148.
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * SLOT_SIZE, INVENTORY_Y + row * SLOT_SIZE));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar, inventory indices 0-8, comes last as menu slots 45-53.
            m_38897_(new Slot(inventory, col, 8 + col * SLOT_SIZE, 170));
        }

        // Registers the three ints so the server's values reach the client menu, where the flag
        // getters below read them.
        m_38884_(data);
    }

    // -----------------------------------------------------------------------------------------
    // synced state flags (shared via ContainerData)
    // -----------------------------------------------------------------------------------------

    public boolean isConfirmedA() {
        // Index 0 is A's confirmation, 1 is B's, 2 is finalized; only the value 1 counts as true.
        return data.m_6413_(0) == 1;
    }

    public boolean isConfirmedB() {
        return data.m_6413_(1) == 1;
    }

    public boolean isFinalized() {
        return data.m_6413_(2) == 1;
    }

    /** The label sent along when the window was opened. */
    public String getLabel() {
        return label;
    }

    public boolean isOfferSlot(final Slot slot) {
        // Compares container identity, so this is true for either offer's slots and false for
        // every inventory slot.
        return slot.f_40218_ == offerA || slot.f_40218_ == offerB;
    }

    // -----------------------------------------------------------------------------------------
    // button and shift click
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean m_6366_(@NotNull final Player player, final int buttonId) {
        // Only button 0, on the server, with a session, does anything. isOwner tells TradeManager
        // which side's confirmation to flip.
        if (buttonId == 0 && session != null && player instanceof ServerPlayer serverPlayer) {
            TradeManager.toggleConfirm(session, session.isOwner(player), serverPlayer);
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public ItemStack m_7648_(@NotNull final Player player, final int index) {
        // index is the menu slot number as laid out in the constructor.
        final Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || (index >= 9 && index < 18)) {
            // nothing to do, or the other side's offer (you cannot take from there)
            return ItemStack.f_41583_;
        }
        final ItemStack stack = slot.m_7993_();
        // The move changes the stack in place, so this copy is what gets returned as the moved
        // amount.
        final ItemStack result = stack.m_41777_();
        if (index < 9) {
            // from your own offer: into your inventory
            if (!m_38903_(stack, 18, 54, true)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 0, 9, false)) {
            return ItemStack.f_41583_;
        }
        // If everything moved, the slot is emptied; otherwise it is marked changed so the
        // remainder is synced.
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return result;
    }

    @Override
    public boolean m_6875_(@NotNull final Player player) {
        if (session == null) {
            return true;
        }
        // A squared distance under 100 keeps the player within 10 blocks of the table's centre; a
        // closed session ends the window at once.
        return !session.closed && player.m_20238_(pos.m_252807_()) < 100;
    }

    @Override
    public void m_6877_(@NotNull final Player player) {
        super.m_6877_(player);
        // closing the window cancels the trade
        if (session != null && player instanceof ServerPlayer serverPlayer) {
            TradeManager.cancel(serverPlayer.f_8924_, session);
        }
    }
}
