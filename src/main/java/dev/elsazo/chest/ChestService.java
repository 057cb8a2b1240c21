package dev.elsazo.chest;

import dev.elsazo.book.BookItem;
import dev.elsazo.book.BookService;
import dev.elsazo.data.BookRow;
import dev.elsazo.data.BookStatus;
import dev.elsazo.data.ChestKey;
import dev.elsazo.data.ChestRecord;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.PackedBy;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Chest lifecycle: place, pack, unpack, deposits and stolen Books. */
public final class ChestService {

    private ChestService() {
    }

    /**
     * Validates owner + zone and returns the ChestKey to use, or null if refused (with message).
     * {@code forcedIndex} keeps an existing index (falling back to the next free one on collision);
     * the cap is not checked for it.
     */
    @Nullable
    public static ChestKey checkPlacement(ServerPlayer player, ChestTier tier, BlockPos pos, @Nullable Integer forcedIndex) {
        // Zone ownership is checked before the forced index, so even a kept index is refused
        // outside the player's own zone. A position in no zone is refused the same way.
        EmcRegistry data = EmcRegistry.get(player.f_8924_);
        UUID owner = Identity.uuid(player);
        CoreRecord zone = data.zoneContaining(player.m_9236_().m_46472_(), pos);
        if (zone == null || !zone.owner.equals(owner)) {
            player.m_5661_(Component.m_237115_("message.elsazo.chest.outside_zone"), true);
            return null;
        }
        // A forced index skips the cap entirely, so it can leave an owner above maxOwned.
        if (forcedIndex != null) {
            ChestKey key = new ChestKey(owner, tier, forcedIndex);
            if (data.getChest(key) != null) { // collision fallback
                key = new ChestKey(owner, tier, data.nextChestIndex(owner, tier));
            }
            return key;
        }
        // Unlimited tiers never hit the cap. Otherwise a count equal to the cap already refuses:
        // with maxOwned 3 and three chests owned, the fourth is refused.
        if (!tier.unlimited() && data.countChests(owner, tier) >= tier.maxOwned()) {
            player.m_5661_(Component.m_237110_("message.elsazo.chest.cap",
                    Component.m_237115_(tier.translationKey()), tier.maxOwned()), true);
            return null;
        }
        // Nothing is stored here. The index is only reserved once register records the chest.
        return new ChestKey(owner, tier, data.nextChestIndex(owner, tier));
    }

    /** Records a successfully placed chest and stamps the block entity. */
    public static void register(ServerPlayer player, ChestKey key, ServerLevel level, BlockPos pos) {
        EmcRegistry data = EmcRegistry.get(player.f_8924_);
        ChestRecord rec = new ChestRecord(key, level.m_46472_(), pos);
        data.putChest(rec);
        // The key is only stamped if the block entity at pos is an EmcChestBlockEntity; the record
        // is stored either way.
        if (level.m_7702_(pos) instanceof EmcChestBlockEntity be) be.setKey(key);
        player.m_5661_(Component.m_237110_("message.elsazo.chest.placed",
                Component.m_237115_(key.tier().translationKey()), key.index()), true);
    }

    /**
     * Breaks a chest into an item: packed NBT (or the plain chest item when empty), PackedBy stamped on
     * packed items only, and contained claimed Books marked PACKED.
     */
    public static ItemStack packChest(ServerPlayer owner, EmcChestBlockEntity be) {
        EmcRegistry data = EmcRegistry.get(owner.f_8924_);
        // close any open viewers of this chest first
        for (ServerPlayer viewer : owner.f_8924_.m_6846_().m_11314_()) {
            if (viewer.f_36096_ instanceof EmcChestMenu menu
                    && menu.chestPos().equals(be.m_58899_()) && viewer.m_9236_() == be.m_58904_()) {
                viewer.m_6915_();
            }
        }
        // An empty chest becomes the plain tier item, which carries no NBT and therefore gets no
        // PackedBy stamp.
        ItemStack stack = be.isEmpty()
                ? new ItemStack(ModItems.CHESTS.get(be.tier()).get())
                : PackedChestItem.pack(ModItems.PACKED_CHEST.get(), be);
        if (stack.m_41720_() instanceof PackedChestItem) PackedBy.stamp(stack, owner);

        int packedBooks = 0;
        for (int i = 0; i < be.books().getSlots(); i++) {
            UUID bid = BookItem.bookId(be.books().getStackInSlot(i));
            BookRow row = bid == null ? null : data.getBook(bid);
            // Only claimed Books become PACKED. Books with no row or in another status stay as
            // they are inside the packed item.
            if (row != null && row.isClaimed()) {
                row.status = BookStatus.PACKED;
                row.timestamp = data.now();
                packedBooks++;
            }
        }
        // The key is read again for the audit after the record is removed. The key on the block
        // entity is not cleared, so it still names the chest.
        if (be.key() != null) data.removeChest(be.key());
        if (be.m_58904_() != null) be.m_58904_().m_7471_(be.m_58899_(), false);
        // One dirty mark covers every Book row changed above.
        data.m_77762_();
        data.audit("packed chest " + be.key() + " with " + packedBooks + " Books by " + owner.m_36316_().getName());
        return stack;
    }

    /**
     * Restores each Book's knowledge to the unpacker and marks it CLAIMED in this chest. Books not
     * currently PACKED to this owner are cleared from their slots and audited.
     */
    public static void unpackBooks(ServerPlayer owner, EmcChestBlockEntity be, ChestKey key) {
        EmcRegistry data = EmcRegistry.get(owner.f_8924_);
        for (int i = 0; i < be.books().getSlots(); i++) {
            ItemStack s = be.books().getStackInSlot(i);
            if (s.m_41619_()) continue;
            UUID bid = BookItem.bookId(s);
            BookRow row = bid == null ? null : data.getBook(bid);
            // Only a Book PACKED to this same owner is restored. A Book with no row, another
            // status or another owner is cleared instead.
            if (row != null && row.status == BookStatus.PACKED && row.owner.equals(Identity.uuid(owner))) {
                row.status = BookStatus.CLAIMED;
                row.homeChest = key;
                row.timestamp = data.now();
                KnowledgeSync.addKnowledge(owner, row.info);
            } else {
                be.clearSlot(i);
                data.audit("dropped stale Book " + bid + " while unpacking chest " + key);
            }
        }
        be.sortBooks();
        data.m_77762_();
    }

    /**
     * The check before a Book enters a chest: the Book must have a row and be UNCLAIMED. Each refusal is
     * audited and messaged. Returns the claimable row, or null.
     */
    @Nullable
    public static BookRow validateDeposit(ServerPlayer depositor, ItemStack stack) {
        UUID bookId = BookItem.bookId(stack);
        // A stack with no Book id is refused silently, with no audit and no message.
        if (bookId == null) return null;
        EmcRegistry data = EmcRegistry.get(depositor.f_8924_);
        BookRow row = data.getBook(bookId);
        if (row == null) {
            data.audit("deposit refused: no row for " + bookId + " by " + depositor.m_36316_().getName());
            depositor.m_5661_(Component.m_237115_("message.elsazo.chest.insert_rejected"), true);
            return null;
        }
        // Every status other than UNCLAIMED counts as a duplicate, including PACKED and CLAIMED.
        if (row.status != BookStatus.UNCLAIMED) {
            data.audit("deposit refused: duplicate of " + row.status + " Book " + bookId
                    + " (" + row.info + ") by " + depositor.m_36316_().getName()
                    + " at " + depositor.m_20183_());
            depositor.m_5661_(Component.m_237115_("message.elsazo.chest.duplicate_destroyed"), true);
            return null;
        }
        return row;
    }

    /** Player-deposited Book: claimed into this chest if valid, otherwise cleared from its slot. */
    public static void onDeposit(ServerPlayer depositor, EmcChestBlockEntity be, ItemStack book) {
        BookRow row = validateDeposit(depositor, book);
        // A chest without a key cannot claim, so even a valid Book is cleared from it.
        if (row != null && be.key() != null) {
            BookService.claim(depositor, row, be.key());
            return;
        }
        // rejected: clear the bad stack out of its slot
        int slot = book.m_41619_() ? -1 : be.findSlot(BookItem.bookId(book));
        if (slot >= 0) be.clearSlot(slot);
    }

    /** A Book taken out of the chest: handed to BookService, or emptied when it has no row. */
    public static void onStolen(ServerPlayer thief, EmcChestBlockEntity be, ItemStack taken) {
        UUID bookId = BookItem.bookId(taken);
        // Items without a Book id are ignored.
        if (bookId == null) return;
        EmcRegistry data = EmcRegistry.get(thief.f_8924_);
        BookRow row = data.getBook(bookId);
        if (row == null) {
            // A Book with no row is emptied in place by setting its count to 0.
            taken.m_41764_(0);
            return;
        }
        BookService.steal(thief, row);
    }
}
