package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.ultima.ModItems;
import dev.elsazo.ultima.SoulItem;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.UltimaAbility;
import dev.elsazo.ultima.UltimaManager;
import dev.elsazo.ultima.UltimaScythe;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server game tests for Ultima: the one-Ultima rule, souls and the stash rules, run
 * against the live ledger. Tests that change the ledger save it around themselves.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class UltimaTests {

    /**
     * With PrefixGameTestTemplate(false), every test uses the template named "empty" without the
     * class name in front.
     */
    private static final String EMPTY = "empty";

    private UltimaTests() {}

    private static ServerPlayer mock(GameTestHelper h, String name) {
        // Each mock has a random UUID, so every call makes a different person.
        return new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
    }

    /** Counts the stacks in the player's inventory that are the real Ultima. */
    private static int count(ServerPlayer holder) {
        int n = 0;
        // Both lists are scanned, so a real stack in either one is counted.
        for (ItemStack s : holder.m_150109_().f_35974_) if (UltimaManager.isGenuineHeld(holder, s)) n++;
        for (ItemStack s : holder.m_150109_().f_35976_) if (UltimaManager.isGenuineHeld(holder, s)) n++;
        return n;
    }

    /** Returns the first Ultima stack in the main inventory, or the empty stack. */
    private static ItemStack held(ServerPlayer holder) {
        // This uses isUltima rather than isGenuineHeld, so the stack is found even after its serial
        // has been killed.
        for (ItemStack s : holder.m_150109_().f_35974_) if (UltimaManager.isUltima(s)) return s;
        return ItemStack.f_41583_;
    }

    /** Runs {@code body} with the real ledger wiped, putting the real state back after. */
    private static void run(GameTestHelper h, Runnable body) {
        SoulLedger l = SoulLedger.load(h.m_177100_().m_7654_());
        // The snapshot is taken before the wipe, so readFrom in the finally block puts back the
        // ledger as it stood before the test, even when a check inside the body throws.
        CompoundTag saved = l.m_7176_(new CompoundTag());
        try {
            l.reset();
            body.run();
            // The test is ended inside the try block, so the ledger is put back only after the
            // body has finished.
            h.m_177412_();
        } finally {
            l.readFrom(saved);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void onlyOneUltima(GameTestHelper h) {
        // One Ultima may exist: while it does, the crafting recipe is gone, and a second
        // one crafted anyway is refused and deleted.
        run(h, () -> {
            MinecraftServer srv = h.m_177100_().m_7654_();
            SoulLedger l = SoulLedger.load(srv);
            ServerPlayer a = mock(h, "ult-a");
            ServerPlayer b = mock(h, "ult-b");

            // at the start, crafting is possible
            h.m_246336_(UltimaManager.isAvailable(srv), "the recipe works while none exists");

            // craft it by hand and claim it
            ItemStack crafted = new ItemStack(ModItems.ULTIMA_ITEM.get());
            // The stack is claimed before it is put into the inventory. The claim is what makes it
            // the real one.
            UltimaManager.forge(a, crafted, "forged it (test)");
            a.m_150109_().m_36054_(crafted);
            ItemStack yours = held(a);

            // now it exists
            h.m_246336_(l.active && !UltimaManager.isAvailable(srv),
                    "exists now: the recipe is gone");
            h.m_246336_(UltimaManager.isGenuineHeld(a, yours), "the crafted stack is THE Ultima");

            // a second stack is refused on contact
            ItemStack dup = new ItemStack(ModItems.ULTIMA_ITEM.get());
            // verifyCopy empties the stack it is given, which is why dup is checked for emptiness
            // straight after.
            h.m_277053_(UltimaManager.verifyCopy(b, dup), "a second one is refused");
            h.m_246336_(dup.m_41619_(), "and deleted");

            // so is a copy of the real one
            h.m_277053_(UltimaManager.verifyCopy(b, yours.m_41777_()),
                    "a copy held by another player is refused");

            // a new serial kills the old stacks
            ItemStack mustDie = yours.m_41777_();
            // Renewing the serial kills every existing stack, including the one the holder has.
            // The new id is read only after this.
            l.regenerateSerial();
            h.m_277053_(UltimaManager.isGenuineHeld(a, mustDie), "an old serial is dead");
            h.m_277053_(UltimaManager.isGenuineHeld(a, yours),
                    "(the old real stack too - the audit hands a new one out)");
            UUID realId = l.serial;
            // A claim while one exists must leave both the serial and the holder as they were.
            // Both are compared below.
            UltimaManager.forge(b, new ItemStack(ModItems.ULTIMA_ITEM.get()), "(test) should be ignored");
            h.m_246336_(realId.equals(l.serial)
                    && PlayerIdentity.getPlayerUuid(a).equals(l.holder),
                    "a claim while it exists changes nothing");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void chestKeepsAndReturns(GameTestHelper h) {
        // Stored in the chest it still exists; it comes back in its stored form, and a
        // removed chest never loses it.
        run(h, () -> {
            MinecraftServer srv = h.m_177100_().m_7654_();
            SoulLedger l = SoulLedger.load(srv);
            ServerPlayer p = mock(h, "ult-chest");
            UUID owner = PlayerIdentity.getPlayerUuid(p);

            ItemStack starved = new ItemStack(ModItems.ULTIMA_ITEM.get());
            // A mode other than the default is set before storing, so the check after retrieval
            // can prove the stored form came back.
            starved.m_41784_().m_128405_("UltimaMode", 1);
            UltimaManager.forge(p, starved, "forged it (test)");
            p.m_150109_().m_36054_(starved);
            h.m_246336_(UltimaManager.storeInSoulChest(p), "stored");

            h.m_246336_(l.where == SoulLedger.SoulLocation.CHEST
                    && owner.equals(l.chestOwner) && l.holder == null,
                    "it rests in the chest");
            h.m_246336_(count(p) == 0, "and is gone from the inventory");
            h.m_277053_(UltimaManager.isAvailable(srv), "still exists while stored");

            // it comes back, in its stored form
            h.m_246336_(UltimaManager.retrieveFromChest(p), "taken back");
            h.m_246336_(count(p) == 1, "exactly one real stack came back");
            h.m_246336_(l.mode == 1, "in the form it was stored in");

            // stored again, then the chest is removed: it is owed to the owner
            h.m_246336_(UltimaManager.storeInSoulChest(p), "stored again");
            // Removing the chest moves Ultima back to INVENTORY, owed to the owner, instead of
            // ending it.
            UltimaManager.onChestRemoved(srv, owner);
            h.m_246336_(l.active && l.where == SoulLedger.SoulLocation.INVENTORY
                    && owner.equals(l.holder),
                    "a removed chest never loses Ultima: it is owed to the owner");

            // stored once more, then the base is wiped: the stored Ultima goes with it
            h.m_246336_(UltimaManager.storeInSoulChest(p), "stored a third time");
            // A wiped base ends a stored Ultima. A carried one is unaffected (see
            // wipeSparesCarriedUltima).
            UltimaManager.onChestDestroyed(srv, owner);
            h.m_277053_(l.active, "a wiped base takes the stored Ultima with it");
            h.m_246336_(UltimaManager.isAvailable(srv), "and the recipe works again");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void slotThreeAndRemove(GameTestHelper h) {
        run(h, () -> {
            MinecraftServer srv = h.m_177100_().m_7654_();
            SoulLedger l = SoulLedger.load(srv);
            ServerPlayer p = mock(h, "ult-slot");
            // The player is placed inside the test area so the displaced stack has somewhere to
            // drop.
            p.m_146884_(h.m_177227_(new net.minecraft.world.phys.Vec3(1, 2, 1)));

            ItemStack any = new ItemStack(ModItems.ULTIMA_ITEM.get());
            UltimaManager.forge(p, any, "forged it (test)");
            // Index 5 is used so the stack does not start in the slot being tested.
            p.m_150109_().f_35974_.set(5, any);
            h.m_246336_(UltimaManager.storeInSoulChest(p), "stored");

            // hotbar slot 3 is taken: Ultima claims it anyway
            p.m_150109_().f_35974_.set(2, new ItemStack(net.minecraft.world.item.Items.f_42329_, 7));
            h.m_246336_(UltimaManager.retrieveFromChest(p), "taken");
            h.m_246336_(UltimaManager.isGenuineHeld(p,
                            p.m_150109_().f_35974_.get(2)),
                    "Ultima lands in hotbar slot 3");
            h.m_246336_(count(p) == 1, "and only there");
            for (ItemStack s : p.m_150109_().f_35974_) {
                // nothing that was in slot 3 came inside
                h.m_277053_(s.m_150930_(net.minecraft.world.item.Items.f_42329_),
                        "what was in slot 3 went to the ground, not the inventory");
            }

            // an admin removal takes it out of the world and kills the held stack
            h.m_246336_(UltimaManager.removeByAdmin(srv, "test"), "admin remove");
            h.m_277053_(l.active, "gone from the world");
            h.m_246336_(UltimaManager.isAvailable(srv), "the recipe works again");
            // The stack is read before verifyCopy, because verifyCopy empties it in place.
            ItemStack leftover = p.m_150109_().f_35974_.get(2);
            h.m_246336_(count(p) == 0, "no stack is Ultima any more");
            h.m_277053_(UltimaManager.verifyCopy(p, leftover),
                    "the holder's old copy is refused");
            h.m_246336_(leftover.m_41619_(), "and deleted");
            // A second removal returns false once nothing is left.
            h.m_277053_(UltimaManager.removeByAdmin(srv, "test"), "nothing left to remove");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void wipeSparesCarriedUltima(GameTestHelper h) {
        run(h, () -> {
            MinecraftServer srv = h.m_177100_().m_7654_();
            SoulLedger l = SoulLedger.load(srv);
            ServerPlayer p = mock(h, "ult-carry");

            // carried: the wipe does not touch it
            UltimaManager.forge(p, new ItemStack(ModItems.ULTIMA_ITEM.get()), "forged it (test)");
            UltimaManager.onChestDestroyed(srv, PlayerIdentity.getPlayerUuid(p));
            h.m_246336_(l.active && l.where == SoulLedger.SoulLocation.INVENTORY,
                    "a wipe does not touch an Ultima in hand");

            // and the same person arriving as another persona carries it with them
            UUID hundred = UUID.randomUUID();
            // The holder moves from the old person id to the new one.
            UltimaManager.onPersonaChange(p, PlayerIdentity.getPlayerUuid(p), hundred);
            h.m_246336_(hundred.equals(l.holder), "follows the person across personas");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void soulsCurseAndFree(GameTestHelper h) {
        run(h, () -> {
            MinecraftServer srv = h.m_177100_().m_7654_();
            SoulLedger l = SoulLedger.load(srv);
            UUID victim = UUID.randomUUID();
            SoulLedger.SoulEntry soul = new SoulLedger.SoulEntry(
                    UUID.randomUUID(), victim, "Victim", "Reaper", 0);

            // in the vault it curses its owner
            l.addSoul(soul);
            h.m_246336_(l.hasVictim(victim), "a Soul in the vault curses its owner");
            // This is a round trip through the saved tag, so the victim and the soul id must both
            // survive the load.
            SoulLedger reloaded = SoulLedger.fromTag(l.m_7176_(new CompoundTag()));
            h.m_246336_(reloaded.hasVictim(victim)
                    && reloaded.souls.containsKey(soul.id),
                    "the curse survives a restart");

            // taken out, it sits in someone's inventory as a holdable item - and copies
            // of it, anywhere else, are dead
            ServerPlayer carrier = mock(h, "ult-carrier");
            h.m_246336_(UltimaManager.claimFreeSoul(carrier, soul.id), "taken out of the vault");
            // A second withdrawal of the same soul must be refused.
            h.m_277053_(UltimaManager.claimFreeSoul(carrier, soul.id), "not twice");
            ItemStack inWorld = null;
            for (ItemStack s : carrier.m_150109_().f_35974_) {
                // The loop keeps the last soul item it finds. Only one is expected.
                if (UltimaManager.isSoul(s)) inWorld = s;
            }
            h.m_246336_(inWorld != null && soul.id.equals(SoulItem.getSoulId(inWorld)),
                    "the Soul item is in the carrier's inventory");
            h.m_246336_(UltimaManager.ownsSoul(carrier, inWorld), "and is real there");
            ItemStack copy = inWorld.m_41777_();
            h.m_277053_(UltimaManager.ownsSoul(mock(h, "ult-thief"), copy),
                    "a copy in anyone else's hands dies");

            // deposited back, then freed: the curse lifts
            h.m_246336_(UltimaManager.unbindSouls(carrier) == 1 && soul.carrier == null,
                    "deposited back");
            UltimaManager.releaseSoul(srv, soul, "test");
            h.m_277053_(l.hasVictim(victim), "freed: the curse lifts");
            // Once the soul is freed, even the carrier's own copy is refused.
            h.m_277053_(UltimaManager.ownsSoul(carrier, copy), "and every copy of it is dead");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void burnedSoulsComeBack(GameTestHelper h) {
        MinecraftServer srv = h.m_177100_().m_7654_();
        // This part uses a ledger loaded from an empty tag rather than the live one, so it needs
        // no run wrapper. The live ledger is saved by hand further down.
        SoulLedger l = SoulLedger.fromTag(new CompoundTag());
        long t = 1_000;
        for (int i = 0; i < 6; i++) {
            l.addSoul(new SoulLedger.SoulEntry(
                    UUID.randomUUID(), UUID.randomUUID(), "Fake#" + i, "test", 0));
        }
        // All six entries are alike, so whichever one the map hands out first will do.
        SoulLedger.SoulEntry burned = l.souls.values().iterator().next();
        // With t = 1000 the burn ends at 73000, which is 72000 ticks, or one hour at 20 ticks a
        // second.
        burned.burnedUntil = t + 72000L;
        h.m_277053_(burned.isFree(), "a burned soul is not in the vault");
        h.m_246336_(l.hasVictim(burned.victim), "its owner stays cursed");

        // the burn survives a restart
        h.m_246336_(SoulLedger.fromTag(l.m_7176_(new CompoundTag())).souls
                .get(burned.id).burnedUntil == burned.burnedUntil, "the burn survives a restart");

        // back before the hour: nothing. back after: free again
        h.m_246336_(UltimaScythe.claimDueSouls(l, t + 71999L) == 0,
                "not back before the hour");
        // The boundary is inclusive: 72999 gives back nothing, and exactly 73000 gives back the
        // one burned soul.
        h.m_246336_(UltimaScythe.claimDueSouls(l, t + 72000L) == 1
                && burned.isFree(), "back after the hour");

        // and a burned soul can't be taken out of the vault either
        SoulLedger real = SoulLedger.load(srv);
        CompoundTag saved = real.m_7176_(new CompoundTag());
        try {
            // The size is read first, so the +20 check holds no matter how many souls the live
            // ledger already had.
            int before = real.souls.size();
            h.m_246336_(UltimaScythe.spawnFakeSouls(srv, 20, "test") == 20
                    && real.souls.size() == before + 20, "20 fake souls");
            SoulLedger.SoulEntry b = null;
            for (SoulLedger.SoulEntry s : real.souls.values()) if (s.isFree()) b = s;
            h.m_246336_(b != null, "one to burn");
            // The burn end is set 100000 ahead so it is still pending when claimFreeSoul runs.
            b.burnedUntil = srv.m_129783_().m_46467_() + 100000L;
            h.m_277053_(UltimaManager.claimFreeSoul(mock(h, "ult-soul"), b.id),
                    "a burned soul can't be taken out");
            // As in run, the test ends inside the try block and the ledger is restored afterwards.
            h.m_177412_();
        } finally {
            real.readFrom(saved);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void scytheDataLoads(GameTestHelper h) {
        // the wraith damage type must load and the scythe's items must be registered
        h.m_246336_(h.m_177100_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_203636_(UltimaScythe.WRAITH_DAMAGE_TYPE).isPresent(),
                "the wraith damage type loads");
        h.m_246336_(ModItems.SCARED_EFFECT.get() != null && ModItems.SOUL_WISP.get() != null,
                "Scared and the Wraith are registered");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void forcefieldStopsTheBeam(GameTestHelper h) {
        // a single forcefield block must stop the beam
        ServerLevel level = h.m_177100_();
        BlockPos cell = h.m_177449_(new BlockPos(1, 2, 1));
        level.m_7731_(cell, dev.elsazo.stellar.forcefield.ModRegistry.PANE_BLOCK.get().m_49966_(), 2);

        // straight through the block's middle
        net.minecraft.world.phys.Vec3 start = net.minecraft.world.phys.Vec3.m_82512_(cell)
                .m_82520_(-3.2, 0.1, 0.3);
        net.minecraft.world.phys.Vec3 end = net.minecraft.world.phys.Vec3.m_82512_(cell)
                .m_82520_(3.2, 0.1, 0.3);
        double reach = dev.elsazo.ultima.UltimaAbility
                .traceBeam(level, start, end, (UUID) null);
        // Only x differs between the ends, so the beam is 6.4 long. The reach must fall between
        // 1.5 and 5.4 to count as stopped at the block.
        double beamLength = start.m_82554_(end);
        h.m_246336_(reach < beamLength - 1.0 && reach > 1.5,
                "the line stops at the single forcefield block (" + reach + ")");
        h.m_277053_(dev.elsazo.ultima.UltimaAbility.canBeamReach(level, start, end, null),
                "nothing behind it can be hit");

        // a shot that only grazes a corner is still stopped
        h.m_277053_(dev.elsazo.ultima.UltimaAbility.canBeamReach(level,
                net.minecraft.world.phys.Vec3.m_82528_(cell).m_82520_(-2.0, 0.5, -1.05),
                net.minecraft.world.phys.Vec3.m_82528_(cell).m_82520_(2.0, 0.5, 2.95),
                null), "a corner graze is still stopped");

        // stone does not stop it
        level.m_7731_(cell, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 2);
        h.m_246336_(dev.elsazo.ultima.UltimaAbility.canBeamReach(level, start, end, null),
                "stone does not stop the beam");
        // The cell is overwritten once more before the test ends.
        level.m_7731_(cell, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void recipesPresent(GameTestHelper h) {
        RecipeManager rm = h.m_177100_().m_7465_();
        h.m_246336_(rm.m_44043_(new ResourceLocation("elsazo", "ultima")).isPresent(),
                "the Ultima recipe loads");
        h.m_246336_(rm.m_44043_(new ResourceLocation("elsazo", "soul_chest")).isPresent(),
                "the Soul Chest recipe loads");
        h.m_246336_(h.m_177100_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_203636_(UltimaAbility.ULTIMA_DAMAGE).isPresent(),
                "the ultima damage type loads");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void stashFromHome(GameTestHelper h) {
        // the stash is home business only: no Soul Chest, no zone, no Ward Shell, the
        // shell down - each is its own refusal
        run(h, () -> {
            MinecraftServer srv = h.m_177100_().m_7654_();
            SoulLedger l = SoulLedger.load(srv);
            ZoneManager zm = ZoneManager.get(srv);
            ServerPlayer p = mock(h, "ult-stash");
            UUID owner = PlayerIdentity.getPlayerUuid(p);
            BlockPos at = h.m_177449_(new BlockPos(2, 1, 2));
            p.m_146884_(net.minecraft.world.phys.Vec3.m_82539_(at));
            ItemStack ult = new ItemStack(ModItems.ULTIMA_ITEM.get());
            UltimaManager.forge(p, ult, "forged it (test)");
            p.m_150109_().m_36054_(ult);
            dev.elsazo.data.ZoneState zone = new dev.elsazo.data.ZoneState(owner,
                    h.m_177100_().m_46472_(), at, 16, zm.now(), zm.now() + 100L);
            try {
                // The refusals are checked in a fixed order: chest, zone, ward, ward health. Each
                // check only passes after the one before it is satisfied.
                h.m_246336_("message.elsazo.ultima.stash.no_chest"
                                .equals(UltimaManager.stashBlocker(p)), "no Soul Chest: refused");
                l.chests.put(owner,
                        new SoulLedger.ChestLocation(h.m_177100_().m_46472_(), at.m_6630_(3)));
                h.m_246336_("message.elsazo.ultima.stash.not_home"
                                .equals(UltimaManager.stashBlocker(p)), "no zone: refused");
                zm.addZone(zone);
                h.m_246336_("message.elsazo.ultima.stash.no_ward"
                                .equals(UltimaManager.stashBlocker(p)), "no Ward Shell: refused");
                zone.wardTier = 1;
                // A ward with tier 1 and 0 health counts as down. At 500 health it counts as up.
                zone.wardHp = 0;
                h.m_246336_("message.elsazo.ultima.stash.ward_down"
                                .equals(UltimaManager.stashBlocker(p)), "the shell down: refused");
                zone.wardHp = 500;
                h.m_246336_(UltimaManager.stashBlocker(p) == null,
                        "at home, the shell up, a chest placed: allowed");
                h.m_246336_(UltimaManager.storeInSoulChest(p)
                                && l.where == SoulLedger.SoulLocation.CHEST
                                && count(p) == 0, "stashed in the Soul Chest");
            } finally {
                // The zone is not part of the ledger snapshot, so it has to be removed here. The
                // chest entry is dropped as well.
                zm.removeZone(owner);
                l.chests.remove(owner);
            }
        });
    }
}
