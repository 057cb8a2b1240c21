/*
 * Holds one placed chest's key, Book slots and sort direction, and runs its lid animation. Every
 * change to the slots ends in sortBooks, which packs Books into the lowest slots ordered by EMC
 * value, so a Book's slot index can shift after any insert or clear and has to be looked up again
 * with findSlot. The key is null until it is set after placement. The opener counter turns menu
 * opens and closes into sounds and a block event with id 1 carrying the opener count, which the
 * event handler below feeds to the lid controller.
 */
package dev.elsazo.chest;

import dev.elsazo.book.BookItem;
import dev.elsazo.data.ChestKey;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.Identity;
import dev.elsazo.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.proxy.IEMCProxy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestLidController;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.LidBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A placed chest: its identity ({@link ChestKey}), the Book inventory, the sort toggle, and the
 * vanilla lid animation via ChestLidController.
 */
public class EmcChestBlockEntity extends BlockEntity implements MenuProvider, LidBlockEntity {

    @Nullable
    private ChestKey key;
    /**
     * Sized for the basic tier at first; the constructor replaces it when the block state belongs
     * to an EmcChestBlock.
     */
    private ItemStackHandler books = new ItemStackHandler(ChestTier.BASIC.capacity());
    /**
     * True matches the default used when loading a tag that has no SortDesc entry.
     */
    private boolean sortDescending = true;

    private final ChestLidController lid = new ChestLidController();
    private final ContainerOpenersCounter openers = new ContainerOpenersCounter() {
        @Override
        protected void m_142292_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            playSound(level, pos, SoundEvents.f_11749_);
        }

        @Override
        protected void m_142289_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            playSound(level, pos, SoundEvents.f_11747_);
        }

        @Override
        protected void m_142148_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, int oldCount, int newCount) {
            // Sends block event id 1 with the new opener count; the event handler below opens the
            // lid when that count is above zero and closes it at zero.
            level.m_7696_(pos, state.m_60734_(), 1, newCount);
        }

        @Override
        protected boolean m_142718_(@NotNull Player player) {
            // Counts a player as an opener only while their open menu is an EmcChestMenu for this
            // exact position.
            return player.f_36096_ instanceof EmcChestMenu menu
                    && menu.chestPos().equals(EmcChestBlockEntity.this.f_58858_);
        }
    };

    public EmcChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHEST.get(), pos, state);
        if (state.m_60734_() instanceof EmcChestBlock cb) {
            this.books = new ItemStackHandler(cb.tier().capacity());
        }
    }

    public ChestTier tier() {
        return m_58900_().m_60734_() instanceof EmcChestBlock cb ? cb.tier() : ChestTier.BASIC;
    }

    @Nullable
    public ChestKey key() {
        return key;
    }

    public void setKey(ChestKey key) {
        this.key = key;
        m_6596_();
    }

    public boolean isOwner(Player player) {
        return key != null && key.owner().equals(Identity.uuid(player));
    }

    @Nullable
    public UUID owner() {
        return key == null ? null : key.owner();
    }

    public ItemStackHandler books() {
        return books;
    }

    public boolean sortDescending() {
        return sortDescending;
    }

    public void setSortDescending(boolean desc) {
        // Basic chests ignore the request and stay descending; sorting runs only when the
        // direction actually changes.
        if (tier() == ChestTier.BASIC) desc = true; // basic is pinned descending
        if (this.sortDescending != desc) {
            this.sortDescending = desc;
            sortBooks();
        }
    }

    public int freeSlots() {
        int free = 0;
        for (int i = 0; i < books.getSlots(); i++) if (books.getStackInSlot(i).m_41619_()) free++;
        return free;
    }

    public boolean isEmpty() {
        // True only when every slot is empty, which decides whether packing yields a plain chest
        // item or a packed one.
        return freeSlots() == books.getSlots();
    }

    /** Places a Book into a free slot and sorts. Returns its slot, or -1. */
    public int insertBook(ItemStack book) {
        for (int i = 0; i < books.getSlots(); i++) {
            if (books.getStackInSlot(i).m_41619_()) {
                books.setStackInSlot(i, book);
                // The sort can move the new Book away from slot i, so its final slot is found
                // again by id.
                sortBooks();
                return findSlot(BookItem.bookId(book));
            }
        }
        return -1;
    }

    /** Current slot of the Book with this id, or -1. */
    public int findSlot(@Nullable UUID bookId) {
        // Returns the first slot whose Book id matches; a null id never matches.
        if (bookId == null) return -1;
        for (int i = 0; i < books.getSlots(); i++) {
            UUID id = BookItem.bookId(books.getStackInSlot(i));
            if (bookId.equals(id)) return i;
        }
        return -1;
    }

    public void clearSlot(int slot) {
        books.setStackInSlot(slot, ItemStack.f_41583_);
        // Sorting afterwards shifts every later Book down one slot to close the gap.
        sortBooks();
    }

    public static long bookValue(ItemStack book) {
        ItemInfo info = BookItem.info(book);
        // A Book with no item info counts as 0, so it sorts last when descending and first when
        // ascending.
        return info == null ? 0L : IEMCProxy.INSTANCE.getValue(info);
    }

    /** Re-sorts the Books by EMC value, packing them into the first slots. */
    public void sortBooks() {
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < books.getSlots(); i++) {
            ItemStack s = books.getStackInSlot(i);
            if (!s.m_41619_()) list.add(s);
        }
        // Example: values 5, 20 and 10 in slots 2, 0 and 7 become slots 0, 1 and 2 holding 20, 10
        // and 5 when descending, with all other slots emptied.
        Comparator<ItemStack> cmp = Comparator.comparingLong(EmcChestBlockEntity::bookValue);
        list.sort(sortDescending ? cmp.reversed() : cmp);
        for (int i = 0; i < books.getSlots(); i++) {
            books.setStackInSlot(i, i < list.size() ? list.get(i) : ItemStack.f_41583_);
        }
        m_6596_();
    }

    private void playSound(Level level, BlockPos pos, SoundEvent sound) {
        // Plays at the block's centre at half volume, with pitch 0.9 plus a tenth of a random
        // value.
        level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound,
                SoundSource.BLOCKS, 0.5f, level.f_46441_.m_188501_() * 0.1f + 0.9f);
    }

    public static void lidTick(Level level, BlockPos pos, BlockState state, EmcChestBlockEntity be) {
        be.lid.m_155374_();
    }

    @Override
    public boolean m_7531_(int id, int type) {
        if (id == 1) {
            // Event id 1 comes from the opener counter; any other id goes to the base handling.
            this.lid.m_155377_(type > 0);
            return true;
        }
        return super.m_7531_(id, type);
    }

    @Override
    public float m_6683_(float partialTick) {
        return this.lid.m_155375_(partialTick);
    }

    public void startOpen(Player player) {
        // Skips the counter under the entity's own flag, for players rejected by the player check,
        // and when no level is attached.
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.openers.m_155452_(player, this.f_58857_, this.f_58858_, m_58900_());
        }
    }

    public void stopOpen(Player player) {
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.openers.m_155468_(player, this.f_58857_, this.f_58858_, m_58900_());
        }
    }

    public void recheckOpen() {
        if (!this.f_58859_ && this.f_58857_ != null) {
            this.openers.m_155476_(this.f_58857_, this.f_58858_, m_58900_());
        }
    }

    @Override
    public @NotNull Component m_5446_() {
        // Unkeyed chests show only the tier name; keyed chests also show their index.
        return key == null
                ? Component.m_237115_(tier().translationKey())
                : Component.m_237110_("container.elsazo.chest", Component.m_237115_(tier().translationKey()), key.index());
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int windowId, @NotNull Inventory inv, @NotNull Player player) {
        return new EmcChestMenu(windowId, inv, this, 0, false);
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        // Key is written only when set, so loading without it leaves the key null.
        if (key != null) tag.m_128365_("Key", key.write(new CompoundTag()));
        tag.m_128365_("Books", books.serializeNBT());
        tag.m_128379_("SortDesc", sortDescending);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        key = tag.m_128441_("Key") ? ChestKey.read(tag.m_128469_("Key")) : null;
        if (tag.m_128441_("Books")) books.deserializeNBT(tag.m_128469_("Books"));
        sortDescending = !tag.m_128441_("SortDesc") || tag.m_128471_("SortDesc");
        // Deserialising can leave the handler at the saved size; e.g. 18 saved slots with a tier
        // capacity of 9 keeps slots 0 to 8 and drops the rest.
        if (books.getSlots() != tier().capacity()) { // resize to the tier's capacity, keeping what fits
            ItemStackHandler resized = new ItemStackHandler(tier().capacity());
            for (int i = 0; i < Math.min(books.getSlots(), resized.getSlots()); i++) {
                resized.setStackInSlot(i, books.getStackInSlot(i));
            }
            books = resized;
        }
    }
}
