package dev.elsazo.book;

import dev.elsazo.CommonConfig;
import dev.elsazo.advancement.Advancements;
import dev.elsazo.chest.EmcChestBlockEntity;
import dev.elsazo.core.NewPlayerShield;
import dev.elsazo.data.BookRow;
import dev.elsazo.data.BookStatus;
import dev.elsazo.data.ChestKey;
import dev.elsazo.data.ChestRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Book lifecycle: learning, theft, claiming, expiry, death-revert, unlearn deletion,
 * and the full wipe.
 */
public final class BookService {

    private BookService() {}

    /**
     * Mints a new CLAIMED Book for a cleaned recipe and places it straight into one of the
     * player's chests with room. Refused without a Core or without a chest with room.
     *
     * @return true if the Book was minted
     */
    public static boolean tryLearn(ServerPlayer player, ItemInfo cleanedInfo) {
        MinecraftServer server = player.f_8924_;
        EmcRegistry registry = EmcRegistry.get(server);
        UUID id = Identity.uuid(player);
        if (!registry.hasCore(id)) {
            player.m_5661_(Component.m_237115_("message.elsazo.learn.refused"), true);
            return false;
        }
        // The chest is checked before anything is minted. A refusal leaves no Registry row behind.
        EmcChestBlockEntity home = findChestWithRoom(server, id, null);
        if (home == null || home.key() == null) {
            player.m_5661_(Component.m_237115_("message.elsazo.learn.refused"), true);
            return false;
        }
        // Each learn gets a fresh random id, so learning the same recipe twice gives two separate
        // rows.
        BookRow row = new BookRow(UUID.randomUUID(), cleanedInfo, id, BookStatus.CLAIMED,
                registry.now());
        row.homeChest = home.key();
        registry.putBook(row);
        home.insertBook(BookItem.create(ModItems.BOOK.get(), row));
        player.m_5661_(Component.m_237110_("message.elsazo.learn.recipe",
                cleanedInfo.createStack().m_41786_()), false);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.35f, 1.8f);
        if (home.m_58904_() != null) {
            home.m_58904_().m_5594_(null, home.m_58899_(), SoundEvents.f_11747_,
                    SoundSource.BLOCKS, 0.4f, 1.4f);
        }
        Advancements.grant(player, "first_book");
        // The count is taken after putBook, so the new Book can be the tenth: 9 existing plus this
        // one grants librarian.
        if (registry.claimedBooksOf(id).size() >= 10) {
            Advancements.grant(player, "librarian");
        }
        registry.audit("learned " + cleanedInfo + " -> Book " + row.bookId
                + " for " + player.m_36316_().getName() + " in " + row.homeChest);
        return true;
    }

    /**
     * Marks a Book as stolen by {@code thief}: UNCLAIMED, held by the thief, with an expiry.
     * Ends the thief's new-player shield, removes the owner's knowledge unless still
     * authorized, notifies the owner and grants an advancement.
     */
    public static void steal(ServerPlayer thief, BookRow row) {
        MinecraftServer server = thief.f_8924_;
        EmcRegistry registry = EmcRegistry.get(server);
        // The shield ends even when the victim turns out to keep their knowledge below.
        NewPlayerShield.end(server, Identity.uuid(thief)); // stealing ends the shield

        row.status = BookStatus.UNCLAIMED;
        row.holder = Identity.uuid(thief);
        row.timestamp = registry.now();
        // Worked example: stolen at tick 1000 with an expiry of 24000 gives expiresTick 25000.
        // From tick 25000 on, expireStolen deletes the row.
        row.expiresTick = registry.now() + CommonConfig.theftExpiryTicks.get();
        registry.m_77762_();

        // cut the victim's knowledge
        if (!registry.isAuthorized(row.owner, row.info)) {
            KnowledgeSync.removeKnowledge(server, row.owner, row.info);
        }

        ServerPlayer victim = Identity.find(server, row.owner);
        if (victim != null) {
            victim.m_213846_(Component.m_237110_("message.elsazo.book.stolen",
                    row.info.createStack().m_41786_()));
            victim.m_9236_().m_5594_(null, victim.m_20183_(),
                    SoundEvents.f_12209_.m_203334_(),
                    SoundSource.PLAYERS, 1.0f, 0.5f);
        }
        Advancements.grant(thief, "thief");
        registry.audit("stolen Book " + row.bookId + " (" + row.info + ") from "
                + row.owner + " by " + thief.m_36316_().getName());
    }

    /**
     * Claims a Book for the depositor into {@code chest}: reassigns ownership, marks it
     * CLAIMED, adds the recipe to their knowledge and grants advancements.
     */
    public static void claim(ServerPlayer depositor, BookRow row, ChestKey chest) {
        MinecraftServer server = depositor.f_8924_;
        EmcRegistry registry = EmcRegistry.get(server);
        // The previous owner is captured before reassignment. After it, row.owner is the
        // depositor, and the fence test and the audit need the old value.
        UUID previous = row.owner;
        registry.reassignBook(row, Identity.uuid(depositor));
        row.status = BookStatus.CLAIMED;
        row.holder = null;
        row.homeChest = chest;
        row.timestamp = registry.now();
        // An expiresTick of 0 means no expiry. expireStolen only acts on values above 0.
        row.expiresTick = 0L;
        registry.m_77762_();

        KnowledgeSync.addKnowledge(depositor, row.info);

        depositor.m_213846_(Component.m_237110_("message.elsazo.book.claimed",
                row.info.createStack().m_41786_()));
        depositor.m_9236_().m_5594_(null, depositor.m_20183_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS,
                0.5f, 1.4f);
        if (!previous.equals(row.owner)) {
            Advancements.grant(depositor, "fence");
        }
        // row.owner is now the depositor, so this counts the depositor's claimed Books.
        if (registry.claimedBooksOf(row.owner).size() >= 10) {
            Advancements.grant(depositor, "librarian");
        }
        registry.audit("claimed Book " + row.bookId + " (" + row.info + ") by "
                + depositor.m_36316_().getName() + " (was " + previous + ") into " + chest);
    }

    /**
     * Removes UNCLAIMED stolen Books whose expiry tick has passed and notifies the last
     * holder if online.
     */
    public static void expireStolen(MinecraftServer server, EmcRegistry registry) {
        long now = registry.now();
        for (BookRow row : registry.allBooks()) {
            // The deadline is inclusive: a row expiring at tick 25000 goes at now == 25000. Only
            // the row is removed here. Any carried stack then has no row, and validate() zeroes it
            // at the next 32-tick check.
            if (row.status == BookStatus.UNCLAIMED && row.expiresTick > 0 && row.expiresTick <= now) {
                registry.removeBook(row.bookId);
                registry.audit("expired stolen Book " + row.bookId + " (" + row.info
                        + "), last holder " + row.holder);
                if (row.holder != null) {
                    ServerPlayer holder = Identity.find(server, row.holder);
                    if (holder != null) {
                        holder.m_213846_(Component.m_237115_("message.elsazo.book.expired"));
                    }
                }
            }
        }
    }

    /** Unlearning deletes the Book entirely, including the copy in its home chest. */
    public static void onPlayerUnlearned(MinecraftServer server, BookRow row) {
        EmcRegistry registry = EmcRegistry.get(server);
        // If the chest can't be resolved or holds no slot with this id, nothing in it changes. The
        // row is removed either way.
        removePhysicalFromChest(server, row);
        registry.removeBook(row.bookId);
        registry.audit("unlearned " + row.info + ": deleted Book " + row.bookId
                + " of " + row.owner);
    }

    /**
     * On death any Book the player carries is removed from their inventory; stolen
     * (UNCLAIMED) Books revert to a chest of their owner as CLAIMED.
     */
    public static void onHolderDeath(ServerPlayer dead) {
        MinecraftServer server = dead.f_8924_;
        EmcRegistry registry = EmcRegistry.get(server);
        Inventory inv = dead.m_150109_();
        List<ItemStack> carried = new ArrayList<>();
        // All three inventory lists are gathered so that no carried Book survives death.
        carried.addAll(inv.f_35974_);
        carried.addAll(inv.f_35975_);
        carried.addAll(inv.f_35976_);
        for (ItemStack stack : carried) {
            UUID id = BookItem.bookId(stack);
            if (id == null) continue;
            BookRow row = registry.getBook(id);
            // Every Book stack leaves the inventory on death, whatever its row says. A second copy
            // of the same id lands here once the first copy has set the row to CLAIMED, or once a
            // failed revert has removed the row.
            if (row == null || row.status != BookStatus.UNCLAIMED) {
                stack.m_41764_(0); // orphan or duplicate
                continue;
            }
            // A copy is passed on because the original is zeroed on the next line.
            revertToOwner(server, registry, row, stack.m_41777_());
            stack.m_41764_(0);
        }
    }

    /** The stolen Book goes back to the owner; destroyed if no chest has room. */
    private static void revertToOwner(MinecraftServer server, EmcRegistry registry,
            BookRow row, ItemStack stack) {
        // The previous home chest is tried first, then any other chest of the owner.
        EmcChestBlockEntity home = findChestWithRoom(server, row.owner, row.homeChest);
        if (home == null || home.key() == null) {
            // With no room anywhere, the Book is gone for good and the owner's knowledge is not
            // restored.
            registry.removeBook(row.bookId);
            registry.audit("revert failed (owner has no chest with room): destroyed Book "
                    + row.bookId + " (" + row.info + ") of " + row.owner);
            return;
        }
        row.status = BookStatus.CLAIMED;
        row.holder = null;
        row.homeChest = home.key();
        row.expiresTick = 0L;
        row.timestamp = registry.now();
        registry.m_77762_();
        home.insertBook(stack);
        KnowledgeSync.addKnowledge(server, row.owner, row.info);
        ServerPlayer owner = Identity.find(server, row.owner);
        if (owner != null) {
            owner.m_213846_(Component.m_237110_("message.elsazo.book.reverted",
                    row.info.createStack().m_41786_()));
        }
        registry.audit("reverted Book " + row.bookId + " (" + row.info + ") to "
                + row.owner + " in " + row.homeChest);
    }

    /** Full wipe: destroy every non-UNCLAIMED Book the owner holds + matching Knowledge. */
    public static void destroyBooksOf(MinecraftServer server, UUID owner) {
        EmcRegistry registry = EmcRegistry.get(server);
        int n = 0;
        for (BookRow row : registry.allBooks()) {
            // UNCLAIMED rows are skipped even when this player is their owner.
            if (row.owner.equals(owner) && row.status != BookStatus.UNCLAIMED) {
                registry.removeBook(row.bookId);
                KnowledgeSync.removeKnowledge(server, owner, row.info);
                n++;
            }
        }
        registry.audit("wiped " + n + " Books of " + owner);
    }

    /** First own chest with free room, preferring {@code preferred}. */
    @Nullable
    public static EmcChestBlockEntity findChestWithRoom(MinecraftServer server, UUID owner,
            @Nullable ChestKey preferred) {
        EmcRegistry registry = EmcRegistry.get(server);
        if (preferred != null) {
            EmcChestBlockEntity be = blockEntity(server, registry.getChest(preferred));
            if (be != null && be.freeSlots() > 0) return be;
        }
        // Chests whose level or block entity can't be resolved are skipped, so a full or
        // unreachable chest set gives null.
        for (ChestRecord record : registry.chestsOf(owner)) {
            EmcChestBlockEntity be = blockEntity(server, record);
            if (be != null && be.freeSlots() > 0) return be;
        }
        return null;
    }

    /** Resolves a chest record to its live block entity, or null if the level or chest is missing. */
    @Nullable
    public static EmcChestBlockEntity blockEntity(MinecraftServer server, @Nullable ChestRecord record) {
        if (record == null) return null;
        ServerLevel level = server.m_129880_(record.dimension);
        if (level == null) return null;
        // A missing block entity, or one of another type, gives null.
        return level.m_7702_(record.pos) instanceof EmcChestBlockEntity be ? be : null;
    }

    private static void removePhysicalFromChest(MinecraftServer server, BookRow row) {
        if (row.homeChest == null) return;
        EmcChestBlockEntity be = blockEntity(server, EmcRegistry.get(server).getChest(row.homeChest));
        if (be != null) {
            // A negative slot means no slot holds this bookId.
            int slot = be.findSlot(row.bookId);
            if (slot >= 0) be.clearSlot(slot);
        }
    }
}
