package dev.elsazo.book;

import dev.elsazo.CommonConfig;
import dev.elsazo.advancement.AdvancementTriggers;
import dev.elsazo.chest.ChestBlockEntity;
import dev.elsazo.core.NewbieShields;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.registry.ItemRegistry;

import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Operations on Books that touch more than one thing at once — chest, zone
 * registry, EMC knowledge, achievement trigger, death pile.
 */
public final class BookManager
{

    /**
     * Static helpers only; never instantiated.
     */
    private BookManager() {}

    // ---- Learn Mode ------------------------------------------------

    /**
     * Give the player a new Book for {@code info}: a fresh claim ID, the
     * ItemInfo stamped into NBT, and the entry's home set to the chest that
     * physically received the Book.
     *
     * @return {@code false} when the player may not learn or none of their
     *         chests has room.
     */
    public static boolean learnBook(ServerPlayer player, ItemInfo info)
    {
        var server = player.f_8924_;
        var zones = ZoneManager.get(server);
        var owner = PlayerIdentity.getPlayerUuid(player);

        // 0. The player must be allowed to learn.
        if (!zones.hasCore(owner))
        {
            // Both refusals send the same message, so the player cannot tell which check failed.
            player.m_5661_(Component.m_237115_("message.elsazo.learn.refused"), true);
            return false;
        }

        // 1. Find any of the owner's chests with room.
        var chest = findOwnerChest(server, owner, null);
        // A chest without a key could not be recorded as the claim's home.
        if (chest == null || chest.getKey() == null)
        {
            player.m_5661_(Component.m_237115_("message.elsazo.learn.refused"), true);
            return false;
        }

        // 2-3. Register the claim (home recorded), then write it into the NBT.
        var claim = new ClaimEntry(UUID.randomUUID(), info, owner,
                ClaimStatus.CLAIMED, zones.now());
        // The home is the chest that actually receives the Book, so record and location agree.
        claim.home = chest.getKey();
        // The record is registered before the stack exists, so the Book passes the interlock from
        // its first check.
        zones.addEntry(claim);
        chest.insertBook(BookItem.newBookStack(ItemRegistry.bookItem.get(), claim));

        // 4. Feedback.
        player.m_5661_(Component.m_237110_("message.elsazo.learn.recipe",
                new Object[]{info.createStack().m_41786_()}), false);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.35F, 1.8F);
        // The new arrival settles onto the shelf.
        if (chest.m_58904_() != null)
            chest.m_58904_().m_5594_(null, chest.m_58899_(),
                    SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4F, 1.4F);

        // 5. Achievements: the first Book, and the growing library.
        AdvancementTriggers.grantAdvancement(player, "first_book");
        // The count includes the entry just added, so the tenth entry triggers it.
        if (zones.claimsOf(owner).size() >= 10)
            AdvancementTriggers.grantAdvancement(player, "librarian");

        zones.log("learned " + info + " -> Book " + claim.claimId
                + " for " + player.m_36316_().getName() + " in " + claim.home);
        return true;
    }

    // ---- interlock hooks ----------------------------------------------

    /**
     * A Book was stolen: it becomes UNCLAIMED with the thief as holder and an
     * expiry time, after which {@link #expireStolenBooks} deletes it. The
     * owner loses the EMC knowledge unless they still hold the item, and is
     * told if online.
     */
    public static void markStolen(ServerPlayer thief, ClaimEntry claim)
    {
        var server = thief.f_8924_;
        var zones = ZoneManager.get(server);
        // Stealing ends the thief's newbie shield.
        NewbieShields.endNewbieEarly(server, PlayerIdentity.getPlayerUuid(thief));
        // UNCLAIMED is the only status in which a loose Book survives the interlock.
        claim.status = ClaimStatus.UNCLAIMED;
        claim.holderId = PlayerIdentity.getPlayerUuid(thief);
        claim.timestamp = zones.now();
        // Expiry counts from now. For example, now 1000 with theftExpiryTicks 2400 gives 3400,
        // after which the sweep deletes the record.
        claim.expiresAt = zones.now() + CommonConfig.theftExpiryTicks.get();
        zones.m_77762_();
        // The owner keeps the knowledge if they still hold the item another way.
        if (!zones.isAllowed(claim.ownerId, claim.item))
            EmcKnowledgeManager.removeKnowledgeOf(server, claim.ownerId, claim.item);
        var owner = PlayerIdentity.findPlayer(server, claim.ownerId);
        if (owner != null)
        {
            owner.m_213846_(Component.m_237110_("message.elsazo.book.stolen",
                    new Object[]{claim.item.createStack().m_41786_()}));
            owner.m_9236_().m_5594_(null, owner.m_20183_(),
                    net.minecraft.sounds.SoundEvents.f_12209_.m_203334_(),
                    SoundSource.PLAYERS, 1.0F, 0.5F);
        }
        AdvancementTriggers.grantAdvancement(thief, "thief");
        zones.log("stolen Book " + claim.claimId + " (" + claim.item + ") from "
                + claim.ownerId + " by " + thief.m_36316_().getName());
    }

    /**
     * The finder claims an UNCLAIMED Book: it is reassigned to them, becomes
     * CLAIMED with {@code home} as its chest, and the finder learns its item.
     */
    public static void claimBook(ServerPlayer finder, ClaimEntry claim, dev.elsazo.data.ChestKey home)
    {
        var server = finder.f_8924_;
        var zones = ZoneManager.get(server);
        // Captured before reassign changes ownerId. It is compared below to tell a taken Book from
        // one the owner reclaimed.
        var thief = claim.ownerId;

        // 1. Registry first: reassign to the finder, set the home, then add the knowledge.
        zones.reassign(claim, PlayerIdentity.getPlayerUuid(finder));
        claim.status = ClaimStatus.CLAIMED;
        // Clearing the holder and setting expiresAt to 0 removes the Book from the expiry sweep.
        claim.holderId = null;
        claim.home = home;
        claim.timestamp = zones.now();
        claim.expiresAt = 0L;
        zones.m_77762_();
        EmcKnowledgeManager.addKnowledge(finder, claim.item);

        // 2-3. Feedback and achievements.
        finder.m_213846_(Component.m_237110_("message.elsazo.book.claimed",
                new Object[]{claim.item.createStack().m_41786_()}));
        finder.m_9236_().m_5594_(null, finder.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.5F, 1.4F);
        // True only when the finder was not the previous owner.
        if (!thief.equals(claim.ownerId))
            AdvancementTriggers.grantAdvancement(finder, "fence");
        if (zones.claimsOf(claim.ownerId).size() >= 10)
            AdvancementTriggers.grantAdvancement(finder, "librarian");

        zones.log("claimed Book " + claim.claimId + " (" + claim.item + ") by "
                + finder.m_36316_().getName() + " (was " + thief + ") into " + claim.home);
    }

    /**
     * Expiry sweep: every UNCLAIMED Book whose expiry time has passed is
     * deleted from the Registry, wherever the Book is. The last holder, if
     * online, is told.
     */
    public static void expireStolenBooks(MinecraftServer server, ZoneManager zones)
    {
        long now = zones.now();
        for (var claim : zones.allEntries())
        {
            // expiresAt 0 means no expiry. With now 3400, a record with expiresAt 3400 expires;
            // one with 3401 does not.
            if (claim.status != ClaimStatus.UNCLAIMED || claim.expiresAt <= 0
                    || claim.expiresAt > now)
                continue;

            // Only the record is removed. The stack, wherever it is, is emptied by the interlock
            // at its next 32-tick check.
            zones.removeClaim(claim.claimId);
            zones.log("expired stolen Book " + claim.claimId + " (" + claim.item
                    + "), last holder " + claim.holderId);
            if (claim.holderId != null) // notify the last holder, if any
            {
                var thief = PlayerIdentity.findPlayer(server, claim.holderId);
                if (thief != null)
                    thief.m_213846_(Component.m_237115_("message.elsazo.book.expired"));
            }
        }
    }

    /**
     * Unlearn: remove the Book from its home chest and delete its Registry
     * record.
     */
    public static void unlearnBook(MinecraftServer server, ClaimEntry claim)
    {
        var zones = ZoneManager.get(server);
        // 1. Remove the Book from its home (best effort: it may have roamed)
        removeBookFromChest(server, claim);
        // 2. Delete the Registry record.
        zones.removeClaim(claim.claimId);
        zones.log("unlearned " + claim.item + ": deleted Book " + claim.claimId
                + " of " + claim.ownerId);
    }

    // ---- death recovery ----------------------------------------------

    /**
     * Every UNCLAIMED Book in the player's inventory (main, armor, offhand)
     * goes back to its owner's chest via {@link #revertBook}; every other
     * Book in it is destroyed.
     */
    public static void returnInventoryBooks(ServerPlayer player)
    {
        var server = player.f_8924_;
        var zones = ZoneManager.get(server);
        var inv = player.m_150109_();
        // The list holds the inventory's own stack objects, so emptying them below empties the
        // slots.
        var stacks = new java.util.ArrayList<ItemStack>();
        stacks.addAll(inv.f_35974_);
        stacks.addAll(inv.f_35975_);
        stacks.addAll(inv.f_35976_);
        for (var stack : stacks)
        {
            var id = BookItem.getBookId(stack);
            if (id == null) continue;
            var claim = zones.claimEntry(id);
            if (claim == null || claim.status != ClaimStatus.UNCLAIMED)
            {
                stack.m_41764_(0); // phantom or not, it cannot be here
                continue;
            }
            // A copy goes to the chest because the original is emptied right after.
            revertBook(server, zones, claim, stack.m_41777_());
            stack.m_41764_(0); // the copy went to the chest (or was destroyed)
        }
    }

    private static void revertBook(MinecraftServer server, ZoneManager zones,
            ClaimEntry claim, ItemStack bookStack)
    {
        // The claim's home is tried first, then any chest of the owner with room.
        var chest = findOwnerChest(server, claim.ownerId, claim.home);
        if (chest == null || chest.getKey() == null)
        {
            // With no room anywhere the record is deleted, so the emptied stack is lost for good.
            zones.removeClaim(claim.claimId);
            zones.log("revert failed (owner has no chest with room): destroyed Book "
                    + claim.claimId + " (" + claim.item + ") of " + claim.ownerId);
            return;
        }
        claim.status = ClaimStatus.CLAIMED;
        claim.holderId = null;
        claim.home = chest.getKey();
        claim.expiresAt = 0L;
        claim.timestamp = zones.now();
        zones.m_77762_();
        chest.insertBook(bookStack);
        // The knowledge is restored because markStolen may have removed it.
        EmcKnowledgeManager.addKnowledgeOf(server, claim.ownerId, claim.item);
        var ownerPlayer = PlayerIdentity.findPlayer(server, claim.ownerId);
        if (ownerPlayer != null)
            ownerPlayer.m_213846_(Component.m_237110_("message.elsazo.book.reverted",
                    new Object[]{claim.item.createStack().m_41786_()}));
        zones.log("reverted Book " + claim.claimId + " (" + claim.item + ") to "
                + claim.ownerId + " in " + claim.home);
    }

    // ---- wiping a player's Books --------------------

    /**
     * Delete every non-UNCLAIMED Book a player owns from the Registry and
     * remove the matching EMC knowledge.
     */
    public static void wipeBooksOf(MinecraftServer server, UUID owner)
    {
        var zones = ZoneManager.get(server);
        int wiped = 0;
        for (var claim : zones.allEntries())
        {
            // UNCLAIMED Books are spared; they remain until they expire or are claimed.
            if (claim.ownerId.equals(owner) && claim.status != ClaimStatus.UNCLAIMED)
            {
                zones.removeClaim(claim.claimId);
                EmcKnowledgeManager.removeKnowledgeOf(server, owner, claim.item);
                wiped++;
            }
        }
        zones.log("wiped " + wiped + " Books of " + owner);
    }

    // ---- chest helpers ----------------------------------------------------------

    /**
     * A chest with a free slot: {@code preferred} first if it exists and is
     * not full; otherwise any of the owner's chests with room.
     */
    @Nullable
    public static ChestBlockEntity findOwnerChest(MinecraftServer server, UUID owner,
            @Nullable dev.elsazo.data.ChestKey preferred)
    {
        var zones = ZoneManager.get(server);
        // The preferred key may point to a chest that is gone. chestAt then gives null and the
        // search falls through.
        if (preferred != null)
        {
            var chest = chestAt(server, zones.locationOf(preferred));
            if (chest != null && chest.countEmptySlots() > 0)
                return chest;
        }
        // The first chest with a free slot, in chestsOf order, wins.
        for (var loc : zones.chestsOf(owner))
        {
            var chest = chestAt(server, loc);
            if (chest != null && chest.countEmptySlots() > 0)
                return chest;
        }
        return null;
    }

    /** The ChestBlockEntity at a registered coordinate, or null (missing). */
    @Nullable
    public static ChestBlockEntity chestAt(MinecraftServer server,
            @Nullable dev.elsazo.data.ChestLocation loc)
    {
        if (loc == null) return null;
        var level = server.m_129880_(loc.dimension);
        // A dimension the server cannot resolve counts as a missing chest.
        if (level == null) return null;
        // Any other block entity at the position also counts as missing.
        return level.m_7702_(loc.pos) instanceof ChestBlockEntity chest ? chest : null;
    }

    private static void removeBookFromChest(MinecraftServer server, ClaimEntry claim)
    {
        // A Book never given a home has no chest to search.
        if (claim.home == null) return;
        var chest = chestAt(server, ZoneManager.get(server).locationOf(claim.home));
        if (chest == null) return;
        int slot = chest.findSlot(claim.claimId);
        // A negative slot means the Book is not in that chest.
        if (slot >= 0) chest.clearSlot(slot);
    }

}
