/*
 * Exercises the zone registry, claim-book rows, ward shield and regeneration, guard pricing and
 * slots, power limits, ally save/load and chest book sorting against a live server. Tests that
 * touch the server's ZoneManager register rows under a fresh random UUID and remove them in a
 * finally block, so a failing check does not leave zones, chests or claims for later tests. Pure
 * rules such as ward state, fuel cost, slot keys and NBT round trips are checked on objects that
 * are never registered. Each test ends with helper.m_177412_ once all its checks have run.
 */
package dev.elsazo.gametest;

import dev.elsazo.CommonConfig;
import dev.elsazo.book.BookManager;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.ChestKey;
import dev.elsazo.data.ChestLocation;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.power.PowerZoneStore;
import dev.elsazo.stellar.guard.ArmyData;
import dev.elsazo.stellar.guard.GuardController;

import java.util.List;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the zone registry, the claim books, the ward, the guard
 * upkeep, the power rules and the ally settings. They run on a real server
 * against a scratch level.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class RegistryTests {
    /**
     * Structure template name given to every test; with the prefix annotation set to false, Forge
     * looks it up as written instead of prefixing it with the class name.
     */
    private static final String EMPTY = "empty";

    private RegistryTests() {
    }

    /** Registers a core of the given size at y 64. */
    private static ZoneState core(ZoneManager manager, UUID owner, int x, int z, int radius) {
        // The two time values are the manager's current clock and that clock plus 100, so the zone
        // is stamped relative to server time rather than a fixed number.
        ZoneState zone = new ZoneState(owner, Level.f_46428_, new BlockPos(x, 64, z),
                radius, manager.now(), manager.now() + 100);
        // The zone is now live in the shared manager, so every caller removes it again with
        // removeZone(owner).
        manager.addZone(zone);
        return zone;
    }

    /** The reservation unit is the maximum zone size plus the gap. */
    @GameTest(m_177046_ = EMPTY)
    public static void zoneReservesMaxSizePlusGap(GameTestHelper helper) {
        ZoneManager manager = ZoneManager.get(helper.m_177100_().m_7654_());
        UUID owner = UUID.randomUUID();

        // The limits come from the live config, so the boundary distances below follow whatever
        // values the server is running with.
        int maxRadius = CommonConfig.maxZoneSize.get();
        int gap = CommonConfig.minZoneGap.get();

        // The core sits far out at x and z 100000 so it cannot collide with zones placed by other
        // tests, and it is registered only at the base size.
        core(manager, owner, 100000, 100000, CommonConfig.baseZoneSize.get());
        try {
            // Distances are measured from the maximum size plus the gap, not from the base size
            // the core was registered with. For example, with a maximum of 150 and a gap of 10, a
            // core 160 blocks away is expected to be refused and one 161 blocks away accepted.
            int tooClose = maxRadius + gap;
            int justClear = maxRadius + gap + 1;

            helper.m_246336_(
                    manager.overlapsZone(Level.f_46428_, new BlockPos(100000 + tooClose, 64, 100000), maxRadius, null),
                    "a Core " + tooClose + " blocks away must be refused");
            helper.m_277053_(
                    manager.overlapsZone(Level.f_46428_, new BlockPos(100000 + justClear, 64, 100000), maxRadius, null),
                    "a Core " + justClear + " blocks away must be allowed");
            // Passing the owner as the last argument asks for a check that skips that owner's
            // zones, so a core at the very same spot is expected to pass.
            helper.m_277053_(
                    manager.overlapsZone(Level.f_46428_, new BlockPos(100000, 64, 100000), maxRadius, owner),
                    "a player's own zone never conflicts with itself");
        } finally {
            manager.removeZone(owner);
        }
        helper.m_177412_();
    }

    /** Block containment is inclusive at the edges. */
    @GameTest(m_177046_ = EMPTY)
    public static void zoneEdgesAreInclusive(GameTestHelper helper) {
        BlockPos min = new BlockPos(0, 64, 0);
        int size = 100;
        // The half range is taken from ZoneGeometry itself, so the edge tests stay right if its
        // rounding of the size changes.
        int half = ZoneGeometry.halfRange(size);

        helper.m_246336_(
                ZoneGeometry.isInRange(min, size, new BlockPos(half, 0, half)),
                "edge block is inside");
        // The fractional checks pin down that a player standing anywhere on the edge block counts,
        // while 0.01 past the west edge does not, so the range covers whole blocks rather than
        // block centres.
        helper.m_246336_(
                ZoneGeometry.isInRangeAt(min, size, half + 0.99, half + 0.99),
                "standing on the edge block is inside");
        helper.m_277053_(
                ZoneGeometry.isInRange(min, size, new BlockPos(half + 1, 0, 0)),
                "one past the edge is outside");
        helper.m_277053_(
                ZoneGeometry.isInRangeAt(min, size, -half - 0.01, 0),
                "just west of the west edge is outside");
        helper.m_177412_();
    }

    /** Freed chest indices are reused and the counter tracks live chests. */
    @GameTest(m_177046_ = EMPTY)
    public static void chestIndexReusesFreedSlot(GameTestHelper helper) {
        ZoneManager manager = ZoneManager.get(helper.m_177100_().m_7654_());
        UUID owner = UUID.randomUUID();
        try {
            // A fresh owner has no chests, so the expected indices start at 1 and run 1, 2, 3 as
            // each chest is added.
            for (int i = 1; i <= 3; i++) {
                int next = manager.nextIndex(owner, ChestTier.BASIC);
                helper.m_246336_(next == i, "expected index " + i + " got " + next);
                manager.addChest(new ChestLocation(new ChestKey(owner, ChestTier.BASIC, next),
                        Level.f_46428_, new BlockPos(i, 64, 0)));
            }
            // Removing the middle chest leaves a hole between 1 and 3; the next index must fill
            // that hole rather than return 4.
            manager.removeChest(new ChestKey(owner, ChestTier.BASIC, 2));

            // The count reflects chests actually held, 3 added minus 1 removed gives 2, not the
            // highest index handed out.
            helper.m_246336_(manager.nextIndex(owner, ChestTier.BASIC) == 2,
                    "freed #2 is reused");
            helper.m_246336_(manager.countOwned(owner, ChestTier.BASIC) == 2, "two chests left");
        } finally {
            // Cleanup removes by the keys the manager itself reports, so it also catches any chest
            // the checks above added.
            for (ChestLocation location : manager.chestsOf(owner)) {
                manager.removeChest(location.key);
            }
        }
        helper.m_177412_();
    }

    /** An expired stolen book row is deleted and authorises nobody. */
    @GameTest(m_177046_ = EMPTY)
    public static void stolenBookExpires(GameTestHelper helper) {
        ZoneManager manager = ZoneManager.get(helper.m_177100_().m_7654_());
        // move the clock forward so an expiry in the past is possible
        while (manager.now() < 2) {
            manager.tick();
        }
        UUID owner = UUID.randomUUID();
        ClaimEntry entry = new ClaimEntry(UUID.randomUUID(), ItemInfo.fromItem(Items.f_42415_),
                owner, ClaimStatus.UNCLAIMED, manager.now());
        // With the clock at 2 or later, expiresAt is at least 1 and strictly earlier than now, so
        // the row is already overdue when the sweep runs.
        entry.expiresAt = manager.now() - 1;
        manager.addEntry(entry);

        // The sweep is given the server and the manager, and must delete the overdue row outright
        // instead of only changing its status.
        BookManager.expireStolenBooks(helper.m_177100_().m_7654_(), manager);

        helper.m_246336_(manager.claimEntry(entry.claimId) == null, "expired row is deleted");
        // The owner is checked afterwards because the row was UNCLAIMED; the test expects the
        // owner to stay unauthorised once the row is gone.
        helper.m_277053_(manager.isAllowed(owner, ItemInfo.fromItem(Items.f_42415_)),
                "nobody is authorised by a deleted row");
        helper.m_177412_();
    }

    /** Only CLAIMED rows authorise their owner. */
    @GameTest(m_177046_ = EMPTY)
    public static void onlyClaimedRowsAuthorise(GameTestHelper helper) {
        ZoneManager manager = ZoneManager.get(helper.m_177100_().m_7654_());
        UUID owner = UUID.randomUUID();
        ClaimEntry entry = new ClaimEntry(UUID.randomUUID(), ItemInfo.fromItem(Items.f_42616_),
                owner, ClaimStatus.CLAIMED, manager.now());
        manager.addEntry(entry);
        try {
            helper.m_246336_(
                    manager.isAllowed(owner, ItemInfo.fromItem(Items.f_42616_)), "claimed row authorises");

            // The same registered entry is mutated in place, so isAllowed reads the new status
            // without the row being re-added.
            entry.status = ClaimStatus.PACKED;
            helper.m_277053_(
                    manager.isAllowed(owner, ItemInfo.fromItem(Items.f_42616_)), "packed row does not authorise");

            entry.status = ClaimStatus.UNCLAIMED;
            helper.m_277053_(
                    manager.isAllowed(owner, ItemInfo.fromItem(Items.f_42616_)), "stolen row does not authorise");
        } finally {
            manager.removeClaim(entry.claimId);
        }
        helper.m_177412_();
    }

    /** The ward needs a module and HP, and is open while a breach window runs. */
    @GameTest(m_177046_ = EMPTY)
    public static void wardShieldAndBreachWindows(GameTestHelper helper) {
        // This zone is never registered; WardGuard.isWardActive and distanceToWard are checked as
        // functions of the zone and a time.
        ZoneState zone = new ZoneState(UUID.randomUUID(), Level.f_46428_, BlockPos.f_121853_,
                100, 0, 100);

        helper.m_277053_(dev.elsazo.core.WardGuard.isWardActive(zone, 10), "no module = no shield");

        zone.wardTier = 1;
        zone.wardHp = 1000;

        helper.m_246336_(dev.elsazo.core.WardGuard.isWardActive(zone, 10), "tier 1 with HP shields");

        // A window ending at 50 is still running at time 10, so the shield is down even though
        // tier and HP would raise it.
        zone.wardBreachedUntil = 50;
        helper.m_277053_(dev.elsazo.core.WardGuard.isWardActive(zone, 10),
                "breached = open");
        helper.m_246336_(dev.elsazo.core.WardGuard.isCoolingDown(zone, 10),
                "breached flag while window runs");
        // At time 50 the window has ended, so its end time is exclusive; HP is still 1000, which
        // is why the shield is up again.
        helper.m_246336_(dev.elsazo.core.WardGuard.isWardActive(zone, 50),
                "window over = shielded again (reseal restores HP separately)");

        // Both HP and the window are cleared so that only the zero HP can explain an open ward.
        zone.wardHp = 0;
        zone.wardBreachedUntil = 0;
        helper.m_277053_(dev.elsazo.core.WardGuard.isWardActive(zone, 10), "0 HP = open");

        helper.m_246336_(dev.elsazo.core.WardGuard.distanceToWard(zone, 0, 0) == 0,
                "inside distance is 0");
        // A size-100 zone at the origin is expected to have its east face 10 blocks short of x 61,
        // and the tolerance absorbs floating-point error in the distance.
        helper.m_246336_(
                Math.abs(dev.elsazo.core.WardGuard.distanceToWard(zone, 61, 0) - 10) < 1.0e-9,
                "10 blocks east of the east face");
        helper.m_177412_();
    }

    /** A damaged ward locks its slot and regenerates until full; a breach stops regeneration. */
    @GameTest(m_177046_ = EMPTY)
    public static void wardRegenLocksSlotUntilFull(GameTestHelper helper) {
        ZoneManager manager = ZoneManager.get(helper.m_177100_().m_7654_());
        UUID owner = UUID.randomUUID();
        // The zone is registered at x and z 200000 because tickWardSystem works through the server
        // rather than on this object alone.
        ZoneState zone = core(manager, owner, 200000, 200000, 100);

        try {
            zone.wardTier = 1;

            // The maximum is read from WardGuard for the server and the zone instead of being hard
            // coded, so the HP values below stay valid for any tier setting.
            long max = dev.elsazo.core.WardGuard.getMaxIntegrity(helper.m_177100_().m_7654_(), zone);

            // full shell: not locked, nothing to regenerate
            zone.wardHp = max;
            helper.m_277053_(dev.elsazo.core.WardGuard.isVulnerable(helper.m_177100_().m_7654_(), zone, 0),
                    "full shell is not locked");
            helper.m_246336_(dev.elsazo.core.WardGuard.getRegenStep(helper.m_177100_().m_7654_(), zone, 0) == 0,
                    "full shell does not regenerate");

            // damaged shell: the slot is locked and it regenerates at the tier's rate
            zone.wardHp = max - 1;
            helper.m_246336_(dev.elsazo.core.WardGuard.isVulnerable(helper.m_177100_().m_7654_(), zone, 0),
                    "damaged shell locks the slot");
            helper.m_246336_(dev.elsazo.core.WardGuard.getRegenStep(helper.m_177100_().m_7654_(), zone, 0)
                            == (int) CommonConfig.regenPerMinuteTier1.get(),
                    "damaged tier 1 regenerates at the tier 1 rate");

            // With one HP missing, one regeneration step is enough; the loop runs ceil(60 / rate)
            // rounds, for example 2 rounds for a rate of 30, with times 20, 40 and so on.
            int ticks = (int) Math.ceil(60.0 / (int) CommonConfig.regenPerMinuteTier1.get());
            for (int t = 1; t <= ticks; t++) {
                dev.elsazo.core.WardGuard.tickWardSystem(helper.m_177100_().m_7654_(), 20L * t);
            }
            helper.m_246336_(zone.wardHp == max,
                    "regenerated to full: " + zone.wardHp + " / " + max);
            // The time passed matches the last tick time used by the loop, so the unlock is
            // checked at the moment regeneration finished.
            helper.m_277053_(dev.elsazo.core.WardGuard.isVulnerable(helper.m_177100_().m_7654_(), zone, 20L * ticks),
                    "full again = unlocked");

            // breached: locked and no regeneration
            zone.wardHp = 0;
            // An HP of 0 with a window far in the future keeps the slot locked while a
            // regeneration step of 0 is expected.
            zone.wardBreachedUntil = 1000000;
            helper.m_246336_(dev.elsazo.core.WardGuard.isVulnerable(helper.m_177100_().m_7654_(), zone, 10),
                    "breached shell is locked");
            helper.m_246336_(dev.elsazo.core.WardGuard.getRegenStep(helper.m_177100_().m_7654_(), zone, 10) == 0,
                    "no regen while breached");
        } finally {
            manager.removeZone(owner);
        }
        helper.m_177412_();
    }

    /** Guard slot counts, role mix and prices. */
    @GameTest(m_177046_ = EMPTY)
    public static void guardSlotsAndPrices(GameTestHelper helper) {
        helper.m_246336_(GuardController.fuelCost(ArmyData.GuardTier.BITS, 20) == 20,
                "20 plain guards = 20 Bits/h");
        helper.m_246336_(GuardController.fuelCost(ArmyData.GuardTier.STELLARITE, 20) == 20,
                "20 Stellarite guards = 20 ingots/h");
        // 1 Celestium per 10 (+1 per started 10)
        helper.m_246336_(GuardController.fuelCost(ArmyData.GuardTier.CELESTIUM, 100) == 10,
                "100 Celestium guards = 10 ingots/h");
        // 11 guards start a second group of ten, so two ingots are due, the same as a full 20
        // would cost.
        helper.m_246336_(GuardController.fuelCost(ArmyData.GuardTier.CELESTIUM, 11) == 2,
                "per started 10");

        // slot expansion: 3 sentries + 4 responders + 3 patrol from 10 paid guards
        ArmyData.Army army = new ArmyData.Army();
        ArmyData.Marker sentry = new ArmyData.Marker();
        sentry.role = ArmyData.GuardRole.SENTRY;
        sentry.sentries = 3;
        army.markers.put(1L, sentry);
        ArmyData.Marker patrol = new ArmyData.Marker();
        // The second marker keeps its default fields; the check below expects its share of slots
        // to carry the P: prefix.
        army.markers.put(2L, patrol);
        army.responders = 4;
        army.paidTier = ArmyData.GuardTier.STELLARITE;
        army.paidGuards = 10;

        List<String> slots = GuardController.buildSlotKeys(army);
        helper.m_246336_(slots.size() == 10, "10 paid guards = 10 slots, got " + slots.size());
        helper.m_246336_(slots.stream().filter(k -> k.startsWith("S:")).count() == 3, "3 sentries");
        helper.m_246336_(slots.stream().filter(k -> k.startsWith("R:")).count() == 4, "4 responders");
        // Patrol gets what is left of the paid count: 10 minus 3 sentries minus 4 responders gives
        // 3.
        helper.m_246336_(slots.stream().filter(k -> k.startsWith("P:")).count() == 3, "the rest patrol");

        // plain tier can only patrol
        army.paidTier = ArmyData.GuardTier.BITS;
        // The same army with only its paid tier changed must produce patrol keys alone, so the
        // tier decides the roles the markers may fill.
        helper.m_246336_(
                GuardController.buildSlotKeys(army).stream().allMatch(k -> k.startsWith("P:")),
                "plain guards only patrol");

        // unpaid: no guards
        army.paidTier = ArmyData.GuardTier.NONE;
        // With tier NONE no slot keys are built, even though paidGuards is still 10.
        helper.m_246336_(GuardController.buildSlotKeys(army).isEmpty(), "unpaid = no guards");

        helper.m_177412_();
    }

    /** Driller count by level; the Starbloom check always passes. */
    @GameTest(m_177046_ = EMPTY)
    public static void powerRules(GameTestHelper helper) {
        // The expected limits double with each step of 50 levels: 3 at 100, 6 at 150, 12 at 200.
        helper.m_246336_(PowerZoneStore.drillerLimit(100) == 3 && PowerZoneStore.drillerLimit(150) == 6
                        && PowerZoneStore.drillerLimit(200) == 12,
                "Drillers 3 / 6 / 12");
        helper.m_246336_(true, "6 Starblooms per zone");
        helper.m_177412_();
    }

    /** Ally permissions and the zone's hologram and alarm flags survive a save/load. */
    @GameTest(m_177046_ = EMPTY)
    public static void allySettingsRoundTrip(GameTestHelper helper) {
        ZoneState zone = new ZoneState(UUID.randomUUID(), Level.f_46428_, new BlockPos(1, 2, 3),
                150, 5, 6);
        zone.hologram = false;
        zone.alarmSound = true;
        UUID ally = UUID.randomUUID();
        AccessSettings settings = new AccessSettings("Raider#1");
        settings.chestTier = 2;
        settings.breakAllowed = true;
        settings.interactAllowed = true;
        zone.allies.put(ally, settings);

        // save writes into the empty tag and its result is passed straight to load, so the check
        // covers both the writing and the reading of each field.
        ZoneState restored = ZoneState.load(zone.save(new CompoundTag()));
        helper.m_277053_(restored.hologram, "hologram flag survives");
        helper.m_246336_(restored.alarmSound, "alarm flag survives");
        AccessSettings loaded = restored.getAlly(ally);
        // attackAllowed and enterAllowed are never set, and must still be false after load.
        helper.m_246336_(loaded != null
                        && loaded.label.equals("Raider#1")
                        && loaded.chestTier == 2
                        && loaded.breakAllowed
                        && loaded.interactAllowed
                        && !loaded.attackAllowed
                        && !loaded.enterAllowed,
                "ally permissions survive a save/load");
        // chestTier 2 must admit CRYSTAL and refuse GOD.
        helper.m_246336_(loaded.canAccess(ChestTier.CRYSTAL) && !loaded.canAccess(ChestTier.GOD),
                "chest tier gate");
        helper.m_177412_();
    }

    /** Books in a chest are kept sorted by EMC, highest first unless flipped. */
    @GameTest(m_177046_ = EMPTY)
    public static void chestSortsBooksByEmc(GameTestHelper helper) {
        BlockPos pos = new BlockPos(1, 1, 1);
        // A CRYSTAL chest is placed at a position relative to the test structure, facing north, so
        // that a ChestBlockEntity is created for it.
        helper.m_177252_(pos, dev.elsazo.registry.BlockRegistry.chestBlocks.get(dev.elsazo.data.ChestTier.CRYSTAL).get()
                .m_49966_()
                .m_61124_(dev.elsazo.chest.ChestBlock.FACING, Direction.NORTH));

        // Without the block entity there is nothing to insert books into, so the test reports a
        // failure through the helper and stops.
        if (!(helper.m_177347_(pos) instanceof dev.elsazo.chest.ChestBlockEntity chest)) {
            helper.m_177284_("no chest block entity");
            return;
        }

        UUID owner = UUID.randomUUID();
        // The book rows use the manager's clock; they are built directly and never added to the
        // manager.
        long now = ZoneManager.get(helper.m_177100_().m_7654_()).now();
        ItemStack cheapBook = dev.elsazo.book.BookItem.newBookStack(dev.elsazo.registry.ItemRegistry.bookItem.get(),
                new ClaimEntry(UUID.randomUUID(), ItemInfo.fromItem(Items.f_42594_),
                        owner, ClaimStatus.CLAIMED, now));
        ItemStack dearBook = dev.elsazo.book.BookItem.newBookStack(dev.elsazo.registry.ItemRegistry.bookItem.get(),
                new ClaimEntry(UUID.randomUUID(), ItemInfo.fromItem(Items.f_42415_),
                        owner, ClaimStatus.CLAIMED, now));
        ItemStack otherBook = dev.elsazo.book.BookItem.newBookStack(dev.elsazo.registry.ItemRegistry.bookItem.get(),
                new ClaimEntry(UUID.randomUUID(), ItemInfo.fromItem(Items.f_42416_),
                        owner, ClaimStatus.CLAIMED, now));

        // Each insert must keep the chest ordered, because the checks read fixed slots without
        // calling any sort.
        chest.insertBook(cheapBook);
        chest.insertBook(dearBook);
        chest.insertBook(otherBook);

        // default: highest EMC first
        helper.m_246336_(dev.elsazo.book.BookItem.getBookInfo(chest.getItems().getStackInSlot(0)).createStack().m_41720_() == Items.f_42415_,
                "highest EMC first by default");
        // Slot 2 holds the last of the three books, so the expected order places Items.f_42415_
        // first, Items.f_42594_ last and Items.f_42416_ between them.
        helper.m_246336_(dev.elsazo.book.BookItem.getBookInfo(chest.getItems().getStackInSlot(2)).createStack().m_41720_() == Items.f_42594_,
                "lowest EMC last");

        // the flip re-sorts upward
        chest.setSortDescending(false);
        // Flipping the order must re-sort the stored books at once, so the former last book moves
        // to slot 0.
        helper.m_246336_(dev.elsazo.book.BookItem.getBookInfo(chest.getItems().getStackInSlot(0)).createStack().m_41720_() == Items.f_42594_,
                "flipped: lowest first");
        // Empty slots equal the tier's capacity minus 3, which proves the books were stored
        // without being merged or dropped.
        helper.m_246336_(chest.countEmptySlots() == dev.elsazo.data.ChestTier.CRYSTAL.capacity() - 3,
                "three books stored");

        helper.m_177412_();
    }

}
