/*
 * Menu over one page of a chest's books, with up to 45 book slots in a 9×5 grid followed by 27
 * player inventory slots and 9 hotbar slots; every Y offset is derived from the page's row count
 * and whether tabs are shown. On the server it wraps the ChestBlockEntity and computes four data
 * values live from it: slot count minus countEmptySlots, selected relative slot, progress from 0
 * to 100, and the sort flag. On the client, fromBuffer builds an empty handler and a
 * SimpleContainerData(4) instead. Owners place or shift-click books in, which
 * ChestManager.depositBook records. Non-owners who click a book select it, and once
 * CommonConfig.theftDelayTicks have elapsed in the menu's tick, it is withdrawn through
 * ChestManager.withdrawBook into their inventory.
 */
package dev.elsazo.chest;

import dev.elsazo.CommonConfig;
import dev.elsazo.book.BookItem;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.MenuRegistry;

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

public class ChestMenu extends AbstractContainerMenu {
    public static final int SLOT_SIZE = 18;
    public static final int COLUMNS = 9;
    public static final int ROWS_PER_PAGE = 5;
    public static final int PAGE_SIZE = COLUMNS * ROWS_PER_PAGE;
    /**
     * Indexes into the four-value ContainerData; index 0 has no constant and holds the slot count
     * minus countEmptySlots.
     */
    public static final int DATA_SELECTED = 1;
    public static final int DATA_PROGRESS = 2;
    public static final int DATA_SORT = 3;

    public static final int HEADER_HEIGHT = 18;
    public static final int TAB_HEIGHT = 14;
    public static final int PADDING = 12;
    /**
     * Ids handled by m_6366_; BUTTON_NONE and BUTTON_SPARE reach no branch there and return false.
     */
    public static final int BUTTON_NONE = 0;
    public static final int BUTTON_PREV = 1;
    public static final int BUTTON_NEXT = 2;
    public static final int BUTTON_SORT = 3;
    public static final int BUTTON_SPARE = 4;

    private final Player player;
    private final boolean editable;
    private final ChestTier tier;
    /**
     * Set from the chest key's index rather than a page number; getPage returns it, while
     * currentPage is the displayed page.
     */
    private final int page;
    private final int currentPage;
    private final int pageCount;
    private final int pageSlots;
    private final int slotCount;
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    @Nullable private final ChestBlockEntity chest;
    private final ContainerData data;
    /**
     * Id of the book a non-owner is taking, with startTime in ZoneManager's clock. pageChanged
     * keeps startOpen and stopOpen paired across page switches.
     */
    @Nullable private UUID selectedId;
    private long startTime;
    private boolean pageChanged;

    /**
     * Editable only for the owner, and the index is 0 without a key. openFor passes sound true, so
     * a page turn skips startOpen just as the closed menu skipped stopOpen.
     */
    public ChestMenu(int containerId, Inventory inventory, ChestBlockEntity chest, int page, boolean sound) {
        this(containerId, inventory, chest.getItems(), chest.isOwnedBy(inventory.f_35978_), chest.getTier(), chest.getKey() == null ? 0 : chest.getKey().index(), page, chest.m_58899_(), ContainerLevelAccess.m_39289_(chest.m_58904_(), chest.m_58899_()), chest);
        if (!sound) {
            chest.startOpen(inventory.f_35978_);
        }
    }

    /**
     * Reads pos, editable, tier name, index and page in the order writeBuffer writes them. With no
     * block entity on this side, chest stays null.
     */
    public static ChestMenu fromBuffer(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        boolean editable = buffer.readBoolean();
        ChestTier tier = ChestTier.byName(buffer.m_130277_());
        int index = buffer.m_130242_();
        int page = buffer.m_130242_();
        return new ChestMenu(containerId, inventory, new ItemStackHandler(tier.capacity()), editable, tier, index, page, pos, ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos), null);
    }

    public static void writeBuffer(FriendlyByteBuf buffer, ChestBlockEntity chest, ServerPlayer player, int page) {
        buffer.m_130064_(chest.m_58899_());
        buffer.writeBoolean(chest.isOwnedBy(player));
        buffer.m_130070_(chest.getTier().m_7912_());
        buffer.m_130130_(chest.getKey() == null ? 0 : chest.getKey().index());
        buffer.m_130130_(page);
    }

    /**
     * Clamps the page for both the server menu and the buffer. With capacity 100 there are 3
     * pages, so page 5 becomes 2 and page -1 becomes 0.
     */
    public static void openFor(ServerPlayer player, ChestBlockEntity chest, int page, boolean sound) {
        int pages = pageCountFor(chest.getTier().capacity());
        int safePage = Math.max(0, Math.min(page, pages - 1));
        NetworkHooks.openScreen(
                player,
                new SimpleMenuProvider((containerId, inventory, serverPlayer) -> new ChestMenu(containerId, inventory, chest, safePage, sound), chest.m_5446_()),
                buffer -> writeBuffer(buffer, chest, player, safePage)
        );
    }

    /**
     * Ceiling division with a floor of 1: 0 slots give 1 page, 45 give 1, and 46 give 2.
     */
    public static int pageCountFor(int slots) {
        return Math.max(1, (slots + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private ChestMenu(int containerId, Inventory inventory, IItemHandler items, boolean editable, ChestTier tier, int index, int page, BlockPos pos, ContainerLevelAccess access, @Nullable ChestBlockEntity chest) {
        super(MenuRegistry.chestMenu.get(), containerId);
        // Server values are recomputed from the chest on every read, and m_8050_ ignores writes.
        this.data = chest == null ? new SimpleContainerData(4) : new ContainerData() {
            @Override
            public int m_6413_(int id) {
                return switch (id) {
                    case 0 -> chest.getItems().getSlots() - chest.countEmptySlots();
                    case DATA_SELECTED -> ChestMenu.this.computeSelectedSlot();
                    case DATA_PROGRESS -> ChestMenu.this.computeProgress();
                    case DATA_SORT -> chest.isSortDescending() ? 1 : 0;
                    default -> 0;
                };
            }

            public void m_8050_(int id, int value) {
            }

            @Override
            public int m_6499_() {
                return 4;
            }
        };

        this.m_38884_(this.data);

        this.player = inventory.f_35978_;
        this.editable = editable;
        this.tier = tier;
        this.page = index;
        this.slotCount = items.getSlots();
        this.pageCount = pageCountFor(this.slotCount);

        // The page from fromBuffer arrives unclamped, so it is clamped again here.
        this.currentPage = Math.max(0, Math.min(page, this.pageCount - 1));

        this.pos = pos;
        this.access = access;
        this.chest = chest;

        // With 100 slots, page 1 covers slots 45–89 (45 slots) and page 2 covers 90–99 (10 slots).
        int startSlot = this.currentPage * PAGE_SIZE;
        int endSlot = Math.min(this.slotCount, startSlot + PAGE_SIZE);
        this.pageSlots = endSlot - startSlot;

        // getTopOffset reads pageCount, editable and tier through hasTabs, so those fields must be
        // assigned before this call.
        int chestTop = this.getTopOffset();

        for (int slot = startSlot; slot < endSlot; slot++) {
            int localSlot = slot - startSlot;
            // Book slots take menu indexes 0 to pageSlots-1, which the click handlers rely on.
            // Local slot 10 lands in column 1, row 1, at x=26, y=chestTop+18.
            this.m_38897_(new ChestBookSlot(items, slot, 8 + (localSlot % COLUMNS) * SLOT_SIZE, chestTop + (localSlot / COLUMNS) * SLOT_SIZE));
        }

        int playerInv = this.getHotbarY();
        // Inventory indexes 9–35 fill three rows starting at getHotbarY; the hotbar, indexes 0–8,
        // sits 58 below (three rows of 18 plus 4).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(inventory, 9 + col + row * 9, 8 + col * SLOT_SIZE, playerInv + row * SLOT_SIZE));
            }
        }

        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inventory, col, 8 + col * SLOT_SIZE, playerInv + 54 + 4));
        }
    }

    public boolean isEditable() {
        return this.editable;
    }

    public ChestTier getTier() {
        return this.tier;
    }

    public int getPage() {
        return this.page;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public int getFreeSlots() {
        return this.data.m_6413_(0);
    }

    public int getSlotCount() {
        return this.slotCount;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public boolean isSortDescending() {
        return this.data.m_6413_(DATA_SORT) != 0;
    }

    public boolean isSortable() {
        return this.editable && this.tier != ChestTier.BASIC;
    }

    public int getSelectedSlot() {
        return this.data.m_6413_(DATA_SELECTED);
    }

    public int getProgress() {
        return this.data.m_6413_(DATA_PROGRESS);
    }

    public int getPageRows() {
        // Ceiling of slots over columns, so 10 slots need 2 rows.
        return (this.pageSlots + COLUMNS - 1) / COLUMNS;
    }

    public boolean hasTabs() {
        return this.pageCount > 1 || this.isSortable();
    }

    public int getTopOffset() {
        return HEADER_HEIGHT + (this.hasTabs() ? TAB_HEIGHT : 0);
    }

    /**
     * Chained offsets: with tabs and 5 rows, the top is 32, this returns 32+90+3=125, the
     * separator is at 137 and the hotbar value is 149.
     */
    public int getPlayerInventoryY() {
        return this.getTopOffset() + this.getPageRows() * SLOT_SIZE + 3;
    }

    public int getSeparatorY() {
        return this.getPlayerInventoryY() + PADDING;
    }

    public int getHotbarY() {
        return this.getSeparatorY() + PADDING;
    }

    /**
     * Converts the book's absolute slot to one relative to the current page. Absolute slot 50
     * gives 5 on page 1 but -1 on page 0, because 50 is beyond pageSlots 45.
     */
    private int computeSelectedSlot() {
        if (this.chest == null || this.selectedId == null) {
            return -1;
        }

        int slot = this.chest.findSlot(this.selectedId);
        int relative = slot - this.currentPage * PAGE_SIZE;
        return slot < 0 || relative < 0 || relative >= this.pageSlots ? -1 : relative;
    }

    /**
     * Percent of the delay elapsed, clamped to 0–100: a delay of 200 with 50 elapsed gives 25, and
     * a delay of zero or less gives 100 immediately.
     */
    private int computeProgress() {
        if (this.chest == null || this.selectedId == null || this.chest.m_58904_() == null || this.chest.m_58904_().m_7654_() == null) {
            return 0;
        }

        int delay = CommonConfig.theftDelayTicks.get();
        if (delay <= 0) {
            return 100;
        }

        long now = ZoneManager.get(this.chest.m_58904_().m_7654_()).now();
        return (int) Math.max(0L, Math.min(100L, (now - this.startTime) * 100L / delay));
    }

    /**
     * Ignores stacks without a book id and reselection of the same book, so clicking again does
     * not restart the timer. A new book resets startTime, and with no delay it is extracted at
     * once.
     */
    private void selectSlot(ServerPlayer player, int slot) {
        if (this.chest == null) {
            return;
        }

        ItemStack stack = this.f_38839_.get(slot).m_7993_();
        UUID bookId = BookItem.getBookId(stack);
        if (bookId == null) {
            return;
        }

        if (bookId.equals(this.selectedId)) {
            return;
        }

        this.selectedId = bookId;
        this.startTime = ZoneManager.get(player.f_8924_).now();
        this.chest.m_58904_().m_5594_(null, this.pos, SoundEvents.f_12215_.m_203334_(), SoundSource.BLOCKS, 0.8F, 0.7F);

        if (CommonConfig.theftDelayTicks.get() <= 0) {
            this.extractSelected(player);
        }
    }

    private void extractSelected(ServerPlayer player) {
        if (this.chest == null || this.selectedId == null) {
            return;
        }

        // The slot is found again by id because sorting may have moved the book since it was
        // selected. The selection is cleared first, so a missing book is not retried.
        int slot = this.chest.findSlot(this.selectedId);
        this.selectedId = null;
        if (slot < 0) {
            return;
        }

        // The copy is taken before clearSlot, which re-sorts and overwrites the slots. After
        // withdrawBook, the copy goes to the player's inventory only if m_41619_ is false for it.
        ItemStack stack = this.chest.getItems().getStackInSlot(slot).m_41777_();
        this.chest.clearSlot(slot);
        ChestManager.withdrawBook(player, this.chest, stack);
        if (!stack.m_41619_()) {
            player.m_150109_().m_150079_(stack);
        }
        this.chest.m_58904_().m_5594_(null, this.pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0F, 0.6F);
        this.chest.m_58904_().m_5594_(null, this.pos, SoundEvents.f_11871_, SoundSource.BLOCKS, 0.6F, 0.5F);
        this.m_38946_();
    }

    /**
     * Drops the selection once the book has left the chest. Every 10 elapsed ticks it plays a tick
     * whose pitch rises from 0.7 to 1.2; for example, a delay of 100 with 50 elapsed gives 0.95.
     * The book is extracted once the elapsed time reaches the delay.
     */
    public void tick(ServerPlayer player) {
        if (this.chest == null || this.selectedId == null) {
            return;
        }

        int slot = this.chest.findSlot(this.selectedId);
        if (slot < 0) {
            this.selectedId = null;
            return;
        }

        long elapsed = ZoneManager.get(player.f_8924_).now() - this.startTime;
        if (elapsed % 10L == 0L && this.chest.m_58904_() != null) {
            // Math.max(1, …) keeps a zero delay from dividing by zero.
            float pitch = 0.7F + 0.5F * Math.min(1.0F, (float) elapsed / Math.max(1, CommonConfig.theftDelayTicks.get()));
            this.chest.m_58904_().m_5594_(null, this.pos, SoundEvents.f_12215_.m_203334_(), SoundSource.BLOCKS, 0.6F, pitch);
        }

        if (elapsed >= CommonConfig.theftDelayTicks.get()) {
            this.extractSelected(player);
        }
    }

    @Override
    public boolean m_6366_(@NotNull Player player, int index) {
        if (this.chest == null || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        // Prev and next act only when there is more than one page; otherwise only the sort button,
        // on a sortable menu, is handled.
        if ((index != BUTTON_PREV && index != BUTTON_NEXT) || this.pageCount <= 1) {
            if (index == BUTTON_SORT && this.isSortable()) {
                this.chest.setSortDescending(!this.chest.isSortDescending());
                serverPlayer.m_9236_().m_5594_(null, this.pos, SoundEvents.f_12490_.m_203334_(), SoundSource.BLOCKS, 0.4F, 1.2F);
                this.m_38946_();
                return true;
            }

            return false;
        }

        // Set before reopening, so this menu skips stopOpen when it closes; the replacement is
        // built with sound true and skips startOpen. Prev on page 0 reopens page 0, because
        // openFor clamps the page.
        this.pageChanged = true;
        openFor(serverPlayer, this.chest, this.currentPage + (index == BUTTON_NEXT ? 1 : -1), true);
        return true;
    }

    @Override
    public void m_150399_(int slot, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // For non-owners on the server, pickup, pickup-all and quick-move clicks on a book slot
        // select the book instead of moving it. Other click types fall through to the default
        // handling, where ChestBookSlot's overrides still apply.
        if (!this.editable && this.chest != null && slot >= 0 && slot < this.pageSlots && player instanceof ServerPlayer serverPlayer) {
            if (clickType == ClickType.PICKUP || clickType == ClickType.PICKUP_ALL || clickType == ClickType.QUICK_MOVE) {
                if (this.f_38839_.get(slot).m_6657_()) {
                    this.selectSlot(serverPlayer, slot);
                }
                return;
            }
        }

        super.m_150399_(slot, button, clickType, player);
    }

    @Override
    public void m_6877_(@NotNull Player player) {
        super.m_6877_(player);
        // Clearing the selection stops any pending withdrawal once the menu closes.
        this.selectedId = null;
        if (this.chest != null && !this.pageChanged) {
            this.chest.stopOpen(player);
        }
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Valid only while the block at pos is the registered chest block for this tier and the
        // player's m_20275_ value to the block centre is at most 64.0.
        return this.access.m_39299_((level, pos) -> level.m_8055_(pos).m_60734_() == BlockRegistry.chestBlocks.get(this.tier).get() && player.m_20275_((double) pos.m_123341_() + 0.5, (double) pos.m_123342_() + 0.5, (double) pos.m_123343_() + 0.5) <= 64.0, true);
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int slot) {
        Slot moving = this.f_38839_.get(slot);
        ItemStack moved = moving.m_7993_();
        if (moving.m_6657_()) {
            ItemStack copy = moved.m_41777_();
            // Shift-clicks on book slots never move the stack: non-owners select it, and owners
            // get nothing.
            if (slot < this.pageSlots) {
                if (!this.editable && player instanceof ServerPlayer serverPlayer) {
                    this.selectSlot(serverPlayer, slot);
                }
                return ItemStack.f_41583_;
            }

            // Owners move books from their inventory into the page's book slots, menu indexes 0 to
            // pageSlots-1, and get the copy back on success or nothing when no slot accepts the
            // book.
            if (this.editable && moved.m_41720_() instanceof BookItem) {
                if (!this.m_38903_(moved, 0, this.pageSlots, false)) {
                    return ItemStack.f_41583_;
                }

                if (moved.m_41619_()) {
                    moving.m_5852_(ItemStack.f_41583_);
                } else {
                    moving.m_6654_();
                }
                return copy;
            }
        }
        return ItemStack.f_41583_;
    }

    private final class ChestBookSlot extends SlotItemHandler {
        ChestBookSlot(IItemHandler items, int index, int x, int y) {
            super(items, index, x, y);
        }

        public int m_6641_() {
            return 1;
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            // Accepts only BookItem stacks, in editable menus, into slots where m_6657_ is false.
            // On the server, ChestManager.validateBook must also return non-null; the client
            // accepts, and the server's check decides.
            if (!ChestMenu.this.editable || !(stack.m_41720_() instanceof BookItem) || this.m_6657_()) {
                return false;
            }

            if (ChestMenu.this.player instanceof ServerPlayer player) {
                return ChestManager.validateBook(player, stack) != null;
            }

            return true;
        }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            return false;
        }

        @Override
        public void m_5852_(@NotNull ItemStack stack) {
            super.m_5852_(stack);
            // In owner menus on the server, each non-empty stack placed here is recorded with
            // depositBook and then sorted, so the book may end up in a different slot from the one
            // it was placed in.
            if (ChestMenu.this.chest != null && ChestMenu.this.editable && !stack.m_41619_() && ChestMenu.this.player instanceof ServerPlayer player) {
                ChestManager.depositBook(player, ChestMenu.this.chest, stack);
                ChestMenu.this.chest.sortItems();
            }
        }
    }
}
