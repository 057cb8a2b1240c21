package dev.elsazo.chest;

import dev.elsazo.book.BookManager;
import dev.elsazo.data.ChestKey;
import dev.elsazo.data.ChestLocation;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Chest creation, pack/unpack and Book-custody rules. */
public final class ChestManager {
    private ChestManager() {
    }

    /**
     * Validate and assign a key for a chest that is about to be placed. Returns null (and
     * sends the reason) if the placer does not own the zone here or the tier cap is reached.
     * A requested index that is already taken is replaced by the next free one.
     */
    @Nullable
    public static ChestKey createChest(ServerPlayer player, ChestTier tier, BlockPos pos,
                                       @Nullable Integer requestedIndex) {
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        ZoneState zone = zones.getZoneAt(player.m_9236_().m_46472_(), pos);
        // Only the zone's owner may place here. A position outside every zone is refused too.
        if (zone == null || !zone.ownerId.equals(uuid)) {
            player.m_5661_(Component.m_237115_("message.elsazo.chest.outside_zone"), true);
            return null;
        }

        if (requestedIndex != null) {
            // Explicit index: keep it if free.
            ChestKey key = new ChestKey(uuid, tier, requestedIndex);
            // The index is kept only if no chest with this owner, tier and index is already
            // recorded.
            if (zones.locationOf(key) == null) {
                return key;
            }
            // Taken - fall through to a fresh index.
            return new ChestKey(uuid, tier, zones.nextIndex(uuid, tier));
        }

        // Unlimited tiers skip the count. With maxOwned 3, a fourth chest of that tier is refused.
        if (!tier.unlimited() && zones.countOwned(uuid, tier) >= tier.maxOwned()) {
            player.m_5661_(Component.m_237110_("message.elsazo.chest.cap",
                    Component.m_237115_(tier.translationKey()), tier.maxOwned()), true);
            return null;
        }
        return new ChestKey(uuid, tier, zones.nextIndex(uuid, tier));
    }

    public static void placeChest(ServerPlayer player, ChestKey key, ServerLevel level, BlockPos pos) {
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        // The location is recorded even if no matching block entity exists at pos. The key is set
        // on the block only when one does.
        zones.addChest(new ChestLocation(key, level.m_46472_(), pos));
        if (level.m_7702_(pos) instanceof ChestBlockEntity be) {
            be.setKey(key);
        }
        player.m_5661_(Component.m_237110_("message.elsazo.chest.placed",
                Component.m_237115_(key.tier().translationKey()), key.index()), true);
    }

    /**
     * Pack a chest into an item: close its viewers' menus, mark its claimed Books PACKED,
     * remove its key and the block.
     */
    public static ItemStack packChest(ServerPlayer player, ChestBlockEntity be) {
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        // Release everyone viewing it first.
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            // Both position and level must match, since the same position can exist in another
            // dimension.
            if (other.f_36096_ instanceof ChestMenu menu
                    && menu.getPos().equals(be.m_58899_()) && other.m_9236_() == be.m_58904_()) {
                // Menus are closed before the block is removed, so no viewer keeps a menu on a
                // chest that is gone.
                other.m_6915_();
            }
        }
        // A full chest packs into a plain chest item of its tier; otherwise the contents go into a
        // packed stack.
        ItemStack stack = be.isFull()
                ? new ItemStack(ItemRegistry.chestItems.get(be.getTier()).get())
                : PackedChestItem.createStack(ItemRegistry.packedChestItem.get(), be);
        if (stack.m_41720_() instanceof PackedChestItem) {
            dev.elsazo.data.PackedItems.markPacked(stack, player);
        }
        int packed = 0;
        for (int slot = 0; slot < be.getItems().getSlots(); slot++) {
            UUID id = dev.elsazo.book.BookItem.getBookId(be.getItems().getStackInSlot(slot));
            ClaimEntry entry = id == null ? null : zones.claimEntry(id);
            // Only claimed Books become PACKED. Other Books in the chest keep their status.
            if (entry != null && entry.isClaimed()) {
                entry.status = ClaimStatus.PACKED;
                entry.timestamp = zones.now();
                packed++;
            }
        }
        // A chest placed without a key has no location record to remove.
        if (be.getKey() != null) {
            zones.removeChest(be.getKey());
        }
        if (be.m_58904_() != null) {
            be.m_58904_().m_7471_(be.m_58899_(), false);
        }
        zones.m_77762_();
        // be.getKey() still returns the key here; only the zone's record was removed.
        zones.log("packed chest " + be.getKey() + " with " + packed + " Books by " + player.m_36316_().getName());
        return stack;
    }

    /**
     * Unpack a chest: the player's packed Books are claimed again into this chest, any other
     * Book is cleared, then the contents are sorted.
     */
    public static void unpackChest(ServerPlayer player, ChestBlockEntity be, ChestKey key) {
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        for (int slot = 0; slot < be.getItems().getSlots(); slot++) {
            ItemStack stack = be.getItems().getStackInSlot(slot);
            if (stack.m_41619_()) {
                continue;
            }
            UUID id = dev.elsazo.book.BookItem.getBookId(stack);
            ClaimEntry entry = id == null ? null : zones.claimEntry(id);
            // Only Books packed and owned by the unpacker come back. Every other non-empty stack,
            // Book or not, is cleared.
            if (entry != null && entry.status == ClaimStatus.PACKED
                    && entry.ownerId.equals(PlayerIdentity.getPlayerUuid(player))) {
                entry.status = ClaimStatus.CLAIMED;
                entry.home = key;
                entry.timestamp = zones.now();
                // Reclaiming also grants the player knowledge of the Book's item.
                dev.elsazo.projecte.EmcKnowledgeManager.addKnowledge(player, entry.item);
            } else {
                be.clearSlot(slot);
                zones.log("dropped stale Book " + id + " while unpacking chest " + key);
            }
        }
        be.sortItems();
        zones.m_77762_();
    }

    /** Validate a Book inserted into a chest; unknown and duplicate Books are refused. */
    @Nullable
    public static ClaimEntry validateBook(ServerPlayer player, ItemStack stack) {
        UUID id = dev.elsazo.book.BookItem.getBookId(stack);
        // Stacks without a Book id are refused silently.
        if (id == null) {
            return null;
        }
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        ClaimEntry entry = zones.claimEntry(id);
        if (entry == null) {
            zones.log("deposit refused: no row for " + id + " by " + player.m_36316_().getName());
            player.m_5661_(Component.m_237115_("message.elsazo.chest.insert_rejected"), true);
            return null;
        }
        // Only UNCLAIMED Books are accepted. Any other status means this copy already has a home
        // or a holder.
        if (entry.status != ClaimStatus.UNCLAIMED) {
            // Duplicate or already placed.
            zones.log("deposit refused: duplicate of " + entry.status + " Book " + id + " ("
                    + entry.item + ") by " + player.m_36316_().getName()
                    + " at " + player.m_20183_());
            player.m_5661_(Component.m_237115_("message.elsazo.chest.duplicate_destroyed"), true);
            return null;
        }
        return entry;
    }

    /** Claim a deposited Book for this chest, or clear it from the chest if it is not accepted. */
    public static void depositBook(ServerPlayer player, ChestBlockEntity be, ItemStack stack) {
        ClaimEntry entry = validateBook(player, stack);
        // A chest without a key cannot own Books, so even a valid Book is cleared.
        if (entry != null && be.getKey() != null) {
            BookManager.claimBook(player, entry, be.getKey());
        } else {
            // Not accepted: clear it from the chest.
            int slot = stack.m_41619_() ? -1 : be.findSlot(dev.elsazo.book.BookItem.getBookId(stack));
            if (slot >= 0) {
                be.clearSlot(slot);
            }
        }
    }

    /** A Book left the chest: mark it stolen. */
    public static void withdrawBook(ServerPlayer player, ChestBlockEntity be, ItemStack stack) {
        UUID id = dev.elsazo.book.BookItem.getBookId(stack);
        if (id == null) {
            return;
        }
        ClaimEntry entry = ZoneManager.get(player.f_8924_).claimEntry(id);
        if (entry == null) {
            // The stack is emptied in place, so the caller's reference to it holds nothing
            // afterward.
            stack.m_41764_(0); // no row for this Book: destroy it
            return;
        }
        BookManager.markStolen(player, entry);
    }
}
