/*
 * Game tests for the backpack that holds a player's inventory between logout and login. Ultima is
 * held in the shared SoulLedger as a state, not as an item in the backpack. Each test builds a
 * throwaway player with its own random UUID, fills inventory slots, and drives BackpackManager
 * store, restore and expiry calls in order. The backpack entry is then read back by UUID. Because
 * the ledger is server-wide and shared by every test, run snapshots it before each body and writes
 * it back afterwards.
 */
package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.backpack.BackpackManager;
import dev.elsazo.backpack.BackpackStore;
import dev.elsazo.event.ServerEventHandler;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.ultima.ModItems;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.UltimaManager;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Packing a backpack on logout, someone else taking Ultima from it, and 3 weeks abandoned.
 * <p>
 * A backpack holding only Ultima is still a backpack, and a backpack someone else opens must not
 * give the owner a second Ultima.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class BackpackTests {

    /**
     * Every test here names this as its structure template, so none of them depends on blocks
     * placed in the world.
     */
    private static final String EMPTY = "empty";

    private BackpackTests() {}

    /**
     * Builds a real ServerPlayer on the test level with a fresh random UUID, so backpack entries
     * from different tests or players never share a key. The high argument is the first of three
     * coordinates handed to the positioning call, with 150.0 and 7000.0 fixed for the other two.
     * Each test passes its own value.
     */
    private static ServerPlayer mock(final GameTestHelper helper, final String name, final int high) {
        final ServerPlayer player = new ServerPlayer(helper.m_177100_().m_7654_(),
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        player.m_7678_(high, 150.0, 7000.0, 0.0F, 0.0F);
        return player;
    }

    /**
     * Counts stacks, not items, in the main inventory list that UltimaManager accepts as genuine
     * for this player. Tests use it to show that there is exactly one genuine Ultima, or none,
     * after a restore or a taking.
     */
    private static int realCount(final ServerPlayer player) {
        int n = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (UltimaManager.isGenuineHeld(player, stack)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Runs a test with the Ultima state reset, and puts the saved state back afterwards.
     */
    private static void run(final GameTestHelper helper, final Runnable body) {
        // The snapshot is written out before reset, so the body starts from a blank ledger and the
        // earlier state can still be read back in.
        final SoulLedger ledger = SoulLedger.load(helper.m_177100_().m_7654_());
        final CompoundTag saved = ledger.m_7176_(new CompoundTag());
        try {
            ledger.reset();
            body.run();
            // Success is reported only if the body returned without throwing. A failed assertion
            // skips this line.
            helper.m_177412_();
        } finally {
            // Runs in finally, so the saved ledger is written back even when an assertion fails.
            // Otherwise one test's forged Ultima would leak into the next test.
            ledger.readFrom(saved);
        }
    }

    /** Forges Ultima for the player and puts it in slot 3. */
    private static void giveUltima(final ServerPlayer player) {
        final ItemStack ultima = new ItemStack(ModItems.ULTIMA_ITEM.get());
        // Forging registers this exact stack with the ledger. Only after that is it placed, so the
        // stack in the inventory is the registered one.
        UltimaManager.forge(player, ultima, "forged it (test)");
        // Index 2 is what the messages call slot 3. Later checks read index 2.
        player.m_150109_().f_35974_.set(2, ultima);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void packAndUnpack(final GameTestHelper helper) {
        run(helper, () -> {
            final MinecraftServer server = helper.m_177100_().m_7654_();
            final ServerPlayer player = mock(helper, "bp-round", 7000);

            // One stack in each of the three inventory lists: main index 5, armour index 3 and
            // off-hand index 0.
            player.m_150109_().f_35974_.set(5, new ItemStack(Items.f_42415_, 17));
            player.m_150109_().f_35975_.set(3, new ItemStack(Items.f_42472_));
            player.m_150109_().f_35976_.set(0, new ItemStack(Items.f_42740_));
            giveUltima(player);

            // Everything, Ultima included.
            helper.m_246336_(BackpackManager.storeOnLogout(player), "a player carrying things leaves a backpack");
            // Storing must clear the live inventory, or the player would keep a copy of everything
            // packed.
            helper.m_246336_(player.m_150109_().m_7983_(), "their inventory is empty after logging out");
            final BackpackStore.BackpackEntry entry = BackpackManager.getEntry(server, player.m_20148_());
            // If entry is null this assertion throws and ends the body, so the dereferences below
            // never run on null.
            helper.m_246336_(entry != null && entry.ultima, "the backpack holds Ultima");
            // The packed container is flat: main slots first, then armour, then off-hand. Armour
            // index 3 lands at 39 and off-hand index 0 lands at 40, which fits 36 main slots plus
            // 4 armour slots before it.
            helper.m_246336_(entry.items.m_8020_(5).m_41613_() == 17
                            && entry.items.m_8020_(39).m_150930_(Items.f_42472_)
                            && entry.items.m_8020_(40).m_150930_(Items.f_42740_),
                    "slots, armour and off-hand are packed in place");

            // Reloaded from the server, so this reads the shared ledger state rather than a local
            // copy.
            final SoulLedger ledger = SoulLedger.load(server);
            helper.m_246336_(ledger.where == SoulLedger.SoulLocation.BACKPACK && ledger.holder == null,
                    "Ultima waits in the backpack as a state");
            // Ultima is a state here, not an item in the backpack.
            for (int i = 0; i < 41; i++) {
                // 41 covers every packed slot, 36 + 4 + 1. No slot may hold an Ultima item, since
                // Ultima is only the ledger state and its flag on the entry.
                helper.m_277053_(UltimaManager.isUltima(entry.items.m_8020_(i)),
                        "no Ultima item is in the backpack");
            }

            // The result has to be true, and the entry has to be gone afterwards, so a second
            // login cannot restore the same backpack again.
            helper.m_246336_(BackpackManager.restoreOnLogin(player), "logging back in takes the backpack back");
            helper.m_246336_(BackpackManager.getEntry(server, player.m_20148_()) == null, "the backpack is gone");
            helper.m_246336_(player.m_150109_().f_35974_.get(5).m_41613_() == 17, "the diamonds are back in their slot");
            helper.m_246336_(player.m_150109_().f_35975_.get(3).m_150930_(Items.f_42472_), "the helmet is worn again");
            helper.m_246336_(player.m_150109_().f_35976_.get(0).m_150930_(Items.f_42740_), "the shield is back in the off-hand");
            helper.m_246336_(UltimaManager.isGenuineHeld(player, player.m_150109_().f_35974_.get(2)),
                    "Ultima is back in slot 3");
            // Guards against the restore both giving back the stack and forging a new one.
            helper.m_246336_(realCount(player) == 1, "exactly one real Ultima");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void emptyHandedLeavesNothing(final GameTestHelper helper) {
        run(helper, () -> {
            final ServerPlayer player = mock(helper, "bp-empty", 7010);

            // With nothing carried, storing reports false and writes no entry for the UUID.
            helper.m_277053_(BackpackManager.storeOnLogout(player), "nothing carried: no backpack");
            helper.m_246336_(BackpackManager.getEntry(helper.m_177100_().m_7654_(), player.m_20148_()) == null,
                    "none recorded");
        });
    }

    /**
     * Anyone may take Ultima from another player's backpack, but only once, and the owner logging
     * back in does not get it again.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void someoneElseTakesUltima(final GameTestHelper helper) {
        run(helper, () -> {
            final MinecraftServer server = helper.m_177100_().m_7654_();
            final ServerPlayer owner = mock(helper, "bp-owner", 7020);
            final ServerPlayer taker = mock(helper, "bp-thief", 7020);
            giveUltima(owner);

            // Only Ultima is carried here, and the entry's flag alone is enough to make a
            // backpack.
            helper.m_246336_(BackpackManager.storeOnLogout(owner),
                    "a backpack with only Ultima is still a backpack");
            final BackpackStore.BackpackEntry entry = BackpackManager.getEntry(server, owner.m_20148_());
            helper.m_246336_(entry != null, "recorded");

            // Only the owner's UUID is passed, not the entry, so any player can take Ultima given
            // just that id.
            helper.m_246336_(UltimaManager.retrieveFromBackpack(taker, entry.owner),
                    "anyone who reaches it may take Ultima");
            // The test clears the entry's flag itself after the taking. The checks below run
            // against the entry in that state.
            entry.ultima = false;
            helper.m_246336_(UltimaManager.isGenuineHeld(taker, taker.m_150109_().f_35974_.get(2)),
                    "the taker has it in slot 3");
            // ...and once it is gone it is gone: one Ultima cannot be in two pockets.
            helper.m_277053_(UltimaManager.retrieveFromBackpack(taker, entry.owner),
                    "it can't be taken twice");

            // The return value is ignored. Only the genuine counts held by owner and taker are
            // checked.
            BackpackManager.restoreOnLogin(owner);
            helper.m_246336_(realCount(owner) == 0, "the owner logging back in does not get a second one");
            helper.m_246336_(realCount(taker) == 1, "the taker still holds the only one");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void threeWeeksAndItIsGone(final GameTestHelper helper) {
        run(helper, () -> {
            final MinecraftServer server = helper.m_177100_().m_7654_();
            final ServerPlayer player = mock(helper, "bp-old", 7030);

            player.m_150109_().f_35974_.set(0, new ItemStack(Items.f_42416_));
            giveUltima(player);
            BackpackManager.storeOnLogout(player);

            final BackpackStore.BackpackEntry entry = BackpackManager.getEntry(server, player.m_20148_());
            helper.m_246336_(entry != null, "recorded");

            // Expiry takes an explicit time in milliseconds. One second before and one after
            // created + RETENTION_MS bracket the cutoff; the exact boundary is not tested.
            BackpackManager.expireAbandoned(server, entry.created + BackpackManager.RETENTION_MS - 1000L);
            helper.m_246336_(BackpackManager.getEntry(server, player.m_20148_()) != null, "not yet 3 weeks: still there");

            BackpackManager.expireAbandoned(server, entry.created + BackpackManager.RETENTION_MS + 1000L);
            helper.m_246336_(BackpackManager.getEntry(server, player.m_20148_()) == null, "3 weeks: gone");

            // Ultima goes with it, and the recipe returns.
            helper.m_277053_(SoulLedger.load(server).active, "Ultima went with it");
            // Checked after expiry, since the recipe is only available while no Ultima is active.
            helper.m_246336_(UltimaManager.isAvailable(server), "and the recipe is back");

            // Nothing is left to restore.
            helper.m_277053_(BackpackManager.restoreOnLogin(player),
                    "logging in after that returns nothing");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void baseStaysOnThePlayer(final GameTestHelper helper) {
        run(helper, () -> {
            final MinecraftServer server = helper.m_177100_().m_7654_();
            final ServerPlayer player = mock(helper, "bp-base", 7040);

            // The base: the Core and two packed chests.
            player.m_150109_().f_35974_.set(2, new ItemStack(ItemRegistry.coreItem.get()));
            player.m_150109_().f_35974_.set(9, new ItemStack(ItemRegistry.packedChestItem.get()));
            player.m_150109_().f_35976_.set(0, new ItemStack(ItemRegistry.packedChestItem.get()));
            player.m_150109_().f_35974_.set(5, new ItemStack(Items.f_42415_, 17));

            // The diamonds still make a backpack, and it carries only them.
            helper.m_246336_(BackpackManager.storeOnLogout(player), "the diamonds still make a backpack");
            // The entry must exist and hold only the diamonds, while the protected items stay in
            // their slots.
            final BackpackStore.BackpackEntry entry = BackpackManager.getEntry(server, player.m_20148_());
            helper.m_246336_(entry != null && entry.items.m_8020_(5).m_41613_() == 17,
                    "the diamonds are packed");
            // None of the base is in the backpack.
            for (int i = 0; i < 41; i++) {
                // Checks all 41 slots with the same test ServerEventHandler applies, so no Core or
                // packed chest entered the backpack.
                helper.m_277053_(ServerEventHandler.isProtectedItem(entry.items.m_8020_(i)),
                        "no Core or packed chest in the backpack (slot " + i + ")");
            }
            helper.m_246336_(
                    player.m_150109_().f_35974_.get(2).m_150930_(ItemRegistry.coreItem.get())
                            && player.m_150109_().f_35974_.get(9).m_150930_(ItemRegistry.packedChestItem.get())
                            && player.m_150109_().f_35976_.get(0).m_150930_(ItemRegistry.packedChestItem.get()),
                    "the Core and packed chests stay on the player, in place");
            // Index 5 is now empty, which shows the unprotected stack left the player while the
            // base items stayed.
            helper.m_246336_(player.m_150109_().f_35974_.get(5).m_41619_(), "the rest went in the backpack");

            // And it comes back to them, not to a copy of theirs.
            BackpackManager.restoreOnLogin(player);
            // Counts Core stacks across the main list after restore. A count above one would mean
            // the restore gave back a Core that never left.
            int cores = 0;
            for (ItemStack s : player.m_150109_().f_35974_) {
                if (s.m_150930_(ItemRegistry.coreItem.get())) {
                    cores++;
                }
            }
            helper.m_246336_(cores == 1 && player.m_150109_().f_35974_.get(5).m_41613_() == 17,
                    "logged back in: one Core, the diamonds home");

            // An empty backpack doesn't exist, even when the base is there.
            final ServerPlayer pure = mock(helper, "bp-only-base", 7050);
            // Only a protected item is carried, so storing must return false and leave the Core on
            // this second player.
            pure.m_150109_().f_35974_.set(0, new ItemStack(ItemRegistry.coreItem.get()));
            helper.m_277053_(BackpackManager.storeOnLogout(pure), "carrying only the base: no backpack");
            helper.m_246336_(pure.m_150109_().f_35974_.get(0).m_150930_(ItemRegistry.coreItem.get()),
                    "and the Core is still on them");
        });
    }
}
