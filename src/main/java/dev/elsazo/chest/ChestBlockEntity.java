/*
 * Stores one tiered chest's books in an ItemStackHandler sized by the tier's capacity, together
 * with an optional ChestKey owner and a sort direction. insertBook, clearSlot and a changed sort
 * direction each end in sortItems, which packs the non-empty stacks to the front, ordered by the
 * EMC value ProjectE gives each book's ItemInfo. Lid animation and open and close sounds are
 * driven by a ContainerOpenersCounter, whose block event with id 1 is fed back into the
 * ChestLidController through m_7531_. The owner, slots and sort flag are saved under "Key",
 * "Books" and "SortDesc", and loading resizes the handler to the current tier's capacity.
 */
package dev.elsazo.chest;

import dev.elsazo.book.BookItem;
import dev.elsazo.data.ChestKey;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.registry.BlockEntityRegistry;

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

public class ChestBlockEntity extends BlockEntity implements MenuProvider, LidBlockEntity {
    @Nullable private ChestKey owner;
    /**
     * Starts at BASIC capacity because the block state passed to the constructor may not be a
     * ChestBlock; it is replaced in the constructor or on load when the tier differs.
     */
    private ItemStackHandler items = new ItemStackHandler(ChestTier.BASIC.capacity());
    /**
     * Descending by default, and loading a tag without "SortDesc" also yields true.
     */
    private boolean sortDescending = true;
    private final ChestLidController lidController = new ChestLidController();
    /**
     * Two overrides play sounds, m_142148_ forwards the opener count as block event 1, and
     * m_142718_ counts a player only while their open menu is a ChestMenu for this position.
     */
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter() {
        protected void m_142292_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            playSound(level, pos, SoundEvents.f_11749_);
        }

        protected void m_142289_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            playSound(level, pos, SoundEvents.f_11747_);
        }

        protected void m_142148_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, int oldCount, int openCount) {
            // m_7531_ turns this event into the lid state using openCount > 0, so the lid stays
            // open while at least one opener remains.
            level.m_7696_(pos, state.m_60734_(), 1, openCount);
        }

        protected boolean m_142718_(@NotNull Player player) {
            return player.f_36096_ instanceof ChestMenu menu && menu.getPos().equals(ChestBlockEntity.this.f_58858_);
        }
    };

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.chestBlockEntity.get(), pos, state);
        // The default BASIC-sized handler is replaced when the block carries its own tier.
        if (state.m_60734_() instanceof ChestBlock chestBlock) {
            this.items = new ItemStackHandler(chestBlock.getTier().capacity());
        }
    }

    public ChestTier getTier() {
        // Falls back to BASIC when the block is not a ChestBlock, matching the field default.
        return this.m_58900_().m_60734_() instanceof ChestBlock chestBlock ? chestBlock.getTier() : ChestTier.BASIC;
    }

    @Nullable
    public ChestKey getKey() {
        return this.owner;
    }

    public void setKey(ChestKey key) {
        this.owner = key;
        this.m_6596_();
    }

    public boolean isOwnedBy(Player player) {
        // A chest with no key is owned by nobody; otherwise the key's owner UUID is compared with
        // the one PlayerIdentity reports for the player.
        return this.owner != null && this.owner.owner().equals(PlayerIdentity.getPlayerUuid(player));
    }

    @Nullable
    public UUID getOwnerId() {
        return this.owner == null ? null : this.owner.owner();
    }

    public ItemStackHandler getItems() {
        return this.items;
    }

    public boolean isSortDescending() {
        return this.sortDescending;
    }

    /**
     * A BASIC chest can only be set to descending. The re-sort runs only when the value actually
     * changes, so requesting false on a BASIC chest that is already true does nothing.
     */
    public void setSortDescending(boolean sortDescending) {
        if (this.getTier() == ChestTier.BASIC) {
            sortDescending = true;
        }

        if (this.sortDescending != sortDescending) {
            this.sortDescending = sortDescending;
            this.sortItems();
        }
    }

    /**
     * Counts the slots whose stack reports m_41619_ as true.
     */
    public int countEmptySlots() {
        int empty = 0;
        for (int slot = 0; slot < this.items.getSlots(); slot++) {
            if (this.items.getStackInSlot(slot).m_41619_()) {
                empty++;
            }
        }
        return empty;
    }

    // True when every slot is empty.
    public boolean isFull() {
        return this.countEmptySlots() == this.items.getSlots();
    }

    /**
     * Puts the book into the first slot where m_41619_ is true, then sorts. Because sorting can
     * move the book, its final slot is looked up again by book id. Returns -1 when no slot
     * qualifies, and also when the book has no id.
     */
    public int insertBook(ItemStack book) {
        for (int slot = 0; slot < this.items.getSlots(); slot++) {
            if (this.items.getStackInSlot(slot).m_41619_()) {
                this.items.setStackInSlot(slot, book);
                this.sortItems();
                return this.findSlot(BookItem.getBookId(book));
            }
        }
        return -1;
    }

    /**
     * Linear scan that returns the first slot whose book id matches; a null id short-circuits to
     * -1.
     */
    public int findSlot(@Nullable UUID bookId) {
        if (bookId == null) {
            return -1;
        }

        for (int slot = 0; slot < this.items.getSlots(); slot++) {
            if (bookId.equals(BookItem.getBookId(this.items.getStackInSlot(slot)))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Re-sorting after the slot is cleared lets the remaining stacks close the gap.
     */
    public void clearSlot(int slot) {
        this.items.setStackInSlot(slot, ItemStack.f_41583_);
        this.sortItems();
    }

    /**
     * Stacks without book info score 0, so they sort as the cheapest.
     */
    public static long getEmcValue(ItemStack stack) {
        ItemInfo info = BookItem.getBookInfo(stack);
        if (info == null) {
            return 0L;
        }

        return IEMCProxy.INSTANCE.getValue(info);
    }

    /**
     * Example: slots [A worth 10, empty, B worth 50] sorted descending become [B, A, empty].
     * List.sort is stable, so books of equal value keep their previous relative order.
     */
    public void sortItems() {
        List<ItemStack> stored = new ArrayList<>();
        for (int slot = 0; slot < this.items.getSlots(); slot++) {
            ItemStack stack = this.items.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                stored.add(stack);
            }
        }

        var comparator = Comparator.comparingLong(ChestBlockEntity::getEmcValue);
        stored.sort(this.sortDescending ? comparator.reversed() : comparator);

        // Every slot is rewritten: the first stored.size() slots get the sorted stacks and the
        // rest get ItemStack.f_41583_.
        for (int slot = 0; slot < this.items.getSlots(); slot++) {
            this.items.setStackInSlot(slot, slot < stored.size() ? stored.get(slot) : ItemStack.f_41583_);
        }

        this.m_6596_();
    }

    private void playSound(Level level, BlockPos pos, SoundEvent sound) {
        // Adding 0.5 to each coordinate centres the sound on the block.
        level.m_6263_(null,
                pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5,
                sound,
                SoundSource.BLOCKS,
                0.5F,
                level.f_46441_.m_188501_() * 0.1F + 0.9F);
    }

    /**
     * Ticking only advances the lid controller; its open state comes from block events.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ChestBlockEntity chest) {
        chest.lidController.m_155374_();
    }

    @Override
    public boolean m_7531_(int id, int value) {
        // Id 1 is the event sent by openersCounter; any other id goes to super.
        if (id == 1) {
            this.lidController.m_155377_(value > 0);
            return true;
        }

        return super.m_7531_(id, value);
    }

    public float m_6683_(float partialTicks) {
        return this.lidController.m_155375_(partialTicks);
    }

    /**
     * startOpen and stopOpen both skip the counter when f_58859_ is set, when the player's m_5833_
     * is true, or when there is no level, so the calls need to stay paired.
     */
    public void startOpen(Player player) {
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.openersCounter.m_155452_(player, this.f_58857_, this.f_58858_, this.m_58900_());
        }
    }

    public void stopOpen(Player player) {
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.openersCounter.m_155468_(player, this.f_58857_, this.f_58858_, this.m_58900_());
        }
    }

    public void recheckOpeners() {
        if (!this.f_58859_ && this.f_58857_ != null) {
            this.openersCounter.m_155476_(this.f_58857_, this.f_58858_, this.m_58900_());
        }
    }

    @NotNull
    public Component m_5446_() {
        // An unowned chest shows only the tier name; an owned one formats "container.elsazo.chest"
        // with the tier name and the key index.
        return this.owner == null
            ? Component.m_237115_(this.getTier().translationKey())
            : Component.m_237110_("container.elsazo.chest", Component.m_237115_(this.getTier().translationKey()), this.owner.index());
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory inventory, @NotNull Player player) {
        // Always opens page 0 with sound false, so the ChestMenu constructor calls startOpen for
        // this player.
        return new ChestMenu(containerId, inventory, this, 0, false);
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        if (this.owner != null) {
            // The "Key" entry is written only when an owner exists; load reads its absence as no
            // owner.
            tag.m_128365_("Key", this.owner.save(new CompoundTag()));
        }
        tag.m_128365_("Books", this.items.serializeNBT());
        tag.m_128379_("SortDesc", this.sortDescending);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        this.owner = tag.m_128441_("Key") ? ChestKey.load(tag.m_128469_("Key")) : null;
        if (tag.m_128441_("Books")) {
            this.items.deserializeNBT(tag.m_128469_("Books"));
        }
        // A missing "SortDesc" reads as true, matching the field default.
        this.sortDescending = !tag.m_128441_("SortDesc") || tag.m_128471_("SortDesc");

        // Copies the first min(old, new) slots into a handler of the tier's capacity. For example,
        // 54 saved slots loaded into a 27-slot tier keep slots 0–26 and drop 27–53.
        if (this.items.getSlots() != this.getTier().capacity()) {
            ItemStackHandler migrated = new ItemStackHandler(this.getTier().capacity());
            for (int slot = 0; slot < Math.min(this.items.getSlots(), migrated.getSlots()); slot++) {
                migrated.setStackInSlot(slot, this.items.getStackInSlot(slot));
            }
            this.items = migrated;
        }
    }
}
