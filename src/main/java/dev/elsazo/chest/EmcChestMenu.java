/*
 * Server and client menu for a paged book chest. The server builds it around the chest's book
 * handler and computes live values. The client rebuilds it from the bytes written by writeExtra,
 * using an empty handler of the tier's capacity, and four synced ints carry the stored count,
 * extraction slot, progress and sort order. Each page shows up to 45 book slots ahead of the 36
 * player slots, so slot ids below pageSlots are always book slots. Owners deposit one book per
 * slot; a non-owner clicking a book starts a timed theft that serverTick advances and
 * finishExtraction completes, and paging reopens the whole menu at a new page.
 */
package dev.elsazo.chest;

import dev.elsazo.CommonConfig;
import dev.elsazo.book.BookItem;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.registry.ModBlocks;
import dev.elsazo.registry.ModMenus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmcChestMenu extends AbstractContainerMenu {

    /**
     * Pixel pitch of one slot in every grid below.
     */
    public static final int SLOT_SIZE   = 18;
    public static final int COLUMNS     = 9;
    public static final int ROWS_PER_PAGE = 5;
    public static final int PAGE_SIZE   = COLUMNS * ROWS_PER_PAGE;

    /**
     * Button ids checked in m_6366_: paging acts only when there is more than one page, sorting
     * only when canToggleSort holds.
     */
    public static final int BUTTON_PREV = 1;
    public static final int BUTTON_NEXT = 2;
    public static final int BUTTON_SORT = 3;

    /* Layout constants. */
    public static final int TITLE_ROW_H    = 18;
    public static final int CONTROLS_ROW_H = 14;
    public static final int HINT_ROW_H     = 12;

    /**
     * Indices into the synced data; DATA_COUNT also sizes the client-side SimpleContainerData, so
     * any new index must stay below it.
     */
    public static final int DATA_STORED           = 0;
    public static final int DATA_EXTRACT_SLOT     = 1;
    public static final int DATA_EXTRACT_PROGRESS = 2;
    public static final int DATA_SORT_DESC        = 3;
    public static final int DATA_COUNT            = 4;

    private final Player player;
    /**
     * Ownership of the viewing player, decided on the server and sent to the client by writeExtra.
     */
    private final boolean owner;
    private final ChestTier tier;
    private final int index;
    private final int page;
    private final int pages;
    private final int pageSlots;
    private final int capacity;
    private final BlockPos chestPos;
    private final ContainerLevelAccess access;
    /**
     * Null on the client, which is how the server-only paths below tell the sides apart.
     */
    private final @Nullable EmcChestBlockEntity chest;
    private final ContainerData data;

    /** Server-side transient state for the thief loading bar. */
    private @Nullable UUID extracting;
    /**
     * Time from EmcRegistry.now() when the current theft began; extracting holds the book's id
     * rather than the thief's, so the book stays tracked if sorting moves it.
     */
    private long extractStart;
    /**
     * Set just before a page flip so closing this instance skips stopOpen; together with rePage
     * skipping startOpen, the chest sees one open and one close per viewing session.
     */
    private boolean pagingAway;

    /** Server-side constructor: handler is the chest's book store. */
    public EmcChestMenu(int windowId, Inventory inv, EmcChestBlockEntity chest, int page, boolean rePage) {
        // A missing key maps to index 0, matching what writeExtra sends.
        this(windowId, inv, chest.books(), chest.isOwner(inv.f_35978_),
            chest.tier(), chest.key() == null ? 0 : chest.key().index(), page, chest.m_58899_(),
            ContainerLevelAccess.m_39289_(chest.m_58904_(), chest.m_58899_()), chest);
        /* page flips reopen the menu; only the first open is reported to the chest */
        if (!rePage) chest.startOpen(inv.f_35978_);
    }

    /** Client-side constructor (decodes the data written in {@link #writeExtra}). */
    public static EmcChestMenu fromNetwork(int windowId, Inventory inv, FriendlyByteBuf buf) {
        // Reads in exactly the order writeExtra writes (position, owner flag, tier name, key
        // index, page); changing one side without the other breaks the decode.
        BlockPos pos = buf.m_130135_();
        boolean owner = buf.readBoolean();
        ChestTier tier = ChestTier.byName(buf.m_130277_());
        int index = buf.m_130242_();
        int page = buf.m_130242_();
        // The empty handler only supplies a slot count; the client layout lines up with the server
        // only if tier.capacity() equals the slot count of the chest's book handler.
        return new EmcChestMenu(windowId, inv, new ItemStackHandler(tier.capacity()), owner, tier, index, page, pos,
            ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos), null);
    }

    /**
     * The ownership sent is the viewer's own, so each viewer's client gets a menu matching their
     * role.
     */
    public static void writeExtra(FriendlyByteBuf buf, EmcChestBlockEntity chest, ServerPlayer viewer, int page) {
        buf.m_130064_(chest.m_58899_());
        buf.writeBoolean(chest.isOwner(viewer));
        buf.m_130070_(chest.tier().m_7912_());
        buf.m_130130_(chest.key() == null ? 0 : chest.key().index());
        buf.m_130130_(page);
    }

    /** Opens the chest screen for a viewer at the given page (clamped into range). */
    public static void open(ServerPlayer player, EmcChestBlockEntity chest, int page, boolean rePage) {
        // Clamps into 0..pages-1; with capacity 100 there are 3 pages, so page 3 opens page 2 and
        // page -1 opens page 0. The clamped value is used both for the menu and for the client
        // payload.
        int clamped = Math.max(0, Math.min(page, pagesFor(chest.tier().capacity()) - 1));
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, p) ->
            new EmcChestMenu(id, inv, chest, clamped, rePage), chest.m_5446_()), buf -> writeExtra(buf, chest, player, clamped));
    }

    public static int pagesFor(int capacity) {
        // Ceiling division with a floor of one page: capacity 90 gives 2, 91 gives 3, and 0 still
        // gives 1.
        return Math.max(1, (capacity + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private EmcChestMenu(int windowId, Inventory inv, IItemHandler handler, boolean owner,
                         ChestTier tier, int index, int page, BlockPos chestPos, ContainerLevelAccess access,
                         @Nullable EmcChestBlockEntity chest) {
        super(ModMenus.CHEST.get(), windowId);
        // The client gets plain storage filled by sync, while the server computes each value on
        // read, so nothing has to be pushed when the chest changes.
        this.data = chest == null ? new SimpleContainerData(DATA_COUNT) : new ContainerData() {
            @Override
            public int m_6413_(int id) {
                return switch (id) {
                    // Stored count is total slots minus free ones.
                    case DATA_STORED -> chest.books().getSlots() - chest.freeSlots();
                    case DATA_EXTRACT_SLOT -> extractSlotOnPage();
                    case DATA_EXTRACT_PROGRESS -> extractProgress();
                    case DATA_SORT_DESC -> chest.sortDescending() ? 1 : 0;
                    default -> 0;
                };
            }

            // Writes are ignored because every value is derived from the chest.
            @Override
            public void m_8050_(int id, int value) {
                /* read-only */
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
        this.m_38884_(data);
        this.player = inv.f_35978_;
        this.owner = owner;
        this.tier = tier;
        this.index = index;
        this.capacity = handler.getSlots();
        this.pages = pagesFor(capacity);
        // Clamped again against this side's own slot count, since this constructor can be reached
        // without going through open.
        this.page = Math.max(0, Math.min(page, pages - 1));
        this.chestPos = chestPos;
        this.access = access;
        this.chest = chest;

        // Example: capacity 100 on page 2 gives start 90, end 100 and pageSlots 10; the menu slots
        // count from 0 but point at handler indices 90 to 99.
        int start = this.page * PAGE_SIZE;
        int end = Math.min(capacity, start + PAGE_SIZE);
        this.pageSlots = end - start;

        int gridY = gridY();
        // Book slots go first, so slot ids 0 to pageSlots-1 are the book grid; m_150399_ and
        // m_7648_ rely on this ordering.
        for (int i = start; i < end; i++) {
            int local = i - start;
            this.m_38897_(new BookSlot(handler, i, 8 + (local % COLUMNS) * SLOT_SIZE, gridY + (local / COLUMNS) * SLOT_SIZE));
        }
        int invY = invY();
        // Three main inventory rows use inventory indices 9 to 35; the hotbar row after them uses
        // 0 to 8 and sits 4 pixels lower.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * SLOT_SIZE, invY + row * SLOT_SIZE));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inv, col, 8 + col * SLOT_SIZE, invY + 3 * SLOT_SIZE + 4));
        }
    }

    public boolean isOwner() { return owner; }

    public ChestTier tier() { return tier; }

    public int index() { return index; }

    public int page() { return page; }

    public int stored() { return data.m_6413_(DATA_STORED); }

    public int capacity() { return capacity; }

    public int pages() { return pages; }

    public BlockPos chestPos() { return chestPos; }

    public boolean sortDescending() { return data.m_6413_(DATA_SORT_DESC) != 0; }

    /** Only the owner of an upgraded chest may set the sort order. */
    public boolean canToggleSort() { return owner && tier != ChestTier.BASIC; }

    /** Page-local slot being thief-extracted, -1 when idle. */
    public int extractSlot() { return data.m_6413_(DATA_EXTRACT_SLOT); }

    public int extractPercent() { return data.m_6413_(DATA_EXTRACT_PROGRESS); }

    /** Rows the book grid actually uses (a partial last page uses fewer). */
    public int bookRows() {
        // Ceiling of pageSlots / 9: 10 slots need 2 rows, 45 need 5.
        return (pageSlots + COLUMNS - 1) / COLUMNS;
    }

    /** The nav/sort row only exists when it holds something to draw. */
    public boolean hasControlsRow() {
        return pages > 1 || canToggleSort();
    }

    public int gridY() {
        // The grid starts at 32 with the controls row and at 18 without it.
        return TITLE_ROW_H + (hasControlsRow() ? CONTROLS_ROW_H : 0);
    }

    public int hintY() {
        // Continuing the capacity-100, page-2 example: grid at 32 with two rows puts the hint at
        // 32+36+3=71, the label at 83 and the player inventory at 95.
        return gridY() + bookRows() * SLOT_SIZE + 3;
    }

    public int inventoryLabelY() {
        return hintY() + HINT_ROW_H;
    }

    public int invY() {
        return inventoryLabelY() + 12;
    }

    /**
     * Converts the book's current global slot to a page-local one, giving -1 when no theft runs,
     * the book is gone, or it sits on another page; global 50 gives 5 on page 1 and -1 on page 0.
     */
    private int extractSlotOnPage() {
        if (chest == null || extracting == null) return -1;
        int slot = chest.findSlot(extracting);
        int local = slot - page * PAGE_SIZE;
        return slot >= 0 && local >= 0 && local < pageSlots ? local : -1;
    }

    /**
     * Share of the theft delay already elapsed, clamped to 0..100; a delay of 40 with 10 elapsed
     * gives 25. A delay of zero or less reports 100, which also avoids dividing by zero.
     */
    private int extractProgress() {
        if (chest == null || extracting == null || chest.m_58904_() == null
            || chest.m_58904_().m_7654_() == null) return 0;
        int delay = CommonConfig.theftDelayTicks.get();
        if (delay <= 0) return 100;
        long now = EmcRegistry.get(chest.m_58904_().m_7654_()).now();
        return (int) Math.max(0, Math.min(100, (now - extractStart) * 100 / delay));
    }

    /**
     * Clicking the book already being taken returns early so repeated clicks do not restart the
     * timer; picking a different book replaces the tracked one and restarts timing.
     */
    private void beginExtraction(ServerPlayer thief, int slotIndex) {
        if (chest == null) return;
        ItemStack stack = this.f_38839_.get(slotIndex).m_7993_();
        UUID id = BookItem.bookId(stack);
        // Stacks without a book id cannot be tracked, so they are ignored.
        if (id == null) return;
        if (id.equals(extracting)) return;
        extracting = id;
        extractStart = EmcRegistry.get(thief.f_8924_).now();
        chest.m_58904_().m_5594_(null, chestPos, SoundEvents.f_12215_.m_203334_(), SoundSource.BLOCKS, 0.8f, 0.7f);
        // With no delay configured the theft completes at once instead of waiting for serverTick.
        if (CommonConfig.theftDelayTicks.get() <= 0) finishExtraction(thief);
    }

    /**
     * Looks the book up again by id because sorting may have moved it, or it may be gone, since
     * beginExtraction; extracting is cleared before the slot check, so a vanished book simply ends
     * the attempt.
     */
    private void finishExtraction(ServerPlayer thief) {
        if (chest == null || extracting == null) return;
        int slot = chest.findSlot(extracting);
        extracting = null;
        if (slot < 0) return;
        // The stack is taken before clearSlot empties the chest slot; onStolen receives it first,
        // and the thief's inventory gets it only if it is not empty.
        ItemStack stack = chest.books().getStackInSlot(slot).m_41777_();
        chest.clearSlot(slot);
        ChestService.onStolen(thief, chest, stack);
        if (!stack.m_41619_()) thief.m_150109_().m_150079_(stack);
        chest.m_58904_().m_5594_(null, chestPos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1f, 0.6f);
        chest.m_58904_().m_5594_(null, chestPos, SoundEvents.f_11871_, SoundSource.BLOCKS, 0.6f, 0.5f);
        this.m_38946_();
    }

    /** Advances a pending extraction; called once per server tick. */
    public void serverTick(ServerPlayer p) {
        // Drops the theft as soon as the book is no longer in the chest.
        if (chest == null || extracting == null) return;
        if (chest.findSlot(extracting) < 0) {
            extracting = null;
            return;
        }
        long now = EmcRegistry.get(p.f_8924_).now();
        long elapsed = now - extractStart;
        // Every 10 elapsed units, including the start, a sound plays whose pitch rises from 0.7 to
        // 1.2 over the delay; with a delay of 40, elapsed 20 gives 0.95. Math.max(1, …) keeps a
        // zero delay from dividing by zero.
        if (elapsed % 10 == 0 && chest.m_58904_() != null) {
            float pitch = 0.7f + 0.5f * Math.min(1f, (float) elapsed / Math.max(1, CommonConfig.theftDelayTicks.get()));
            chest.m_58904_().m_5594_(null, chestPos, SoundEvents.f_12215_.m_203334_(), SoundSource.BLOCKS, 0.6f, pitch);
        }
        if (elapsed >= CommonConfig.theftDelayTicks.get()) finishExtraction(p);
    }

    @Override
    public boolean m_6366_(@NotNull Player p, int id) {
        // Only the server acts on buttons; the client side returns false.
        if (chest == null || !(p instanceof ServerPlayer sp)) return false;
        if ((id == BUTTON_PREV || id == BUTTON_NEXT) && pages > 1) {
            // The page is clamped inside open, so BUTTON_NEXT on the last page reopens that same
            // page.
            pagingAway = true;
            open(sp, chest, page + (id == BUTTON_NEXT ? 1 : -1), true);
            return true;
        }
        if (id == BUTTON_SORT && canToggleSort()) {
            // The flag lives on the chest; this menu reads it back through DATA_SORT_DESC rather
            // than keeping its own copy.
            chest.setSortDescending(!chest.sortDescending());
            sp.m_9236_().m_5594_(null, chestPos, SoundEvents.f_12490_.m_203334_(), SoundSource.BLOCKS, 0.4f, 1.2f);
            this.m_38946_(); // the flipped sort flag reaches the client through DATA_SORT_DESC
            return true;
        }
        return false;
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType type, @NotNull Player p) {
        // Non-owner PICKUP, PICKUP_ALL and QUICK_MOVE clicks on book slots never reach super: an
        // occupied slot starts a theft and an empty one does nothing. Owners, player-inventory
        // slots and other click types fall through.
        if (!owner && chest != null && slotId >= 0 && slotId < pageSlots && p instanceof ServerPlayer sp
            && (type == ClickType.PICKUP || type == ClickType.PICKUP_ALL || type == ClickType.QUICK_MOVE)) {
            if (this.f_38839_.get(slotId).m_6657_()) {
                beginExtraction(sp, slotId);
            }
            return; // visitors can never move the owner's books
        }
        super.m_150399_(slotId, button, type, p);
    }

    @Override
    public void m_6877_(@NotNull Player p) {
        // Clearing extracting abandons any theft in progress whenever this menu closes, including
        // on a page flip.
        super.m_6877_(p);
        extracting = null;
        if (chest != null && !pagingAway) chest.stopOpen(p);
    }

    @Override
    public boolean m_6875_(@NotNull Player p) {
        // Valid only while the block at the chest position is still this tier's chest block and
        // the player's m_20275_ value to the block centre (+0.5 on each axis) is at most 64.
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60734_() == ModBlocks.CHESTS.get(tier).get()
            && p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player p, int slotIndex) {
        Slot slot = this.f_38839_.get(slotIndex);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Ids below pageSlots are chest slots because the book grid was added first; they always
        // return the empty stack.
        if (slotIndex < pageSlots) {
            // Chest -> inventory: never moved directly; visitors start an extraction instead.
            if (!owner && p instanceof ServerPlayer sp) beginExtraction(sp, slotIndex);
            return ItemStack.f_41583_;
        }
        // Inventory -> chest: owner depositing books.
        if (!owner || !(stack.m_41720_() instanceof BookItem)) return ItemStack.f_41583_;
        // Deposits only target the current page's book slots, 0 to pageSlots-1; when nothing moves
        // the empty stack is returned, and the copy is returned only after a deposit.
        if (!this.m_38903_(stack, 0, pageSlots, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    /**
     * A single book slot. Only the owner can deposit, and deposits go straight into the chest;
     * nobody picks up directly.
     */
    private final class BookSlot extends SlotItemHandler {

        BookSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public int m_6641_() {
            return 1; // one book per slot
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            // Rejects non-owners, non-book items and occupied slots on both sides; on the server
            // ChestService.validateDeposit must also return non-null, while the client skips that
            // check.
            if (!owner || !(stack.m_41720_() instanceof BookItem) || this.m_6657_()) return false;
            if (player instanceof ServerPlayer sp) {
                return ChestService.validateDeposit(sp, stack) != null;
            }
            return true;
        }

        @Override
        public boolean m_8010_(@NotNull Player p) {
            return false; // taking is handled in clicked/quickMoveStack
        }

        @Override
        public void m_5852_(@NotNull ItemStack stack) {
            super.m_5852_(stack);
            // On the server each deposit resorts the chest, so the book may end up in a different
            // slot than the one it was placed in.
            if (chest != null && owner && !stack.m_41619_() && player instanceof ServerPlayer sp) {
                ChestService.onDeposit(sp, chest, stack);
                chest.sortBooks();
            }
        }
    }
}
