package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.CommonConfig;
import dev.elsazo.core.AlarmTracker;
import dev.elsazo.core.CoreBlockEntity;
import dev.elsazo.core.NewbieShields;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.PlayerProgress;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.IndestructibleItems;
import dev.elsazo.stellar.guard.GuardTier;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

import java.util.List;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for alarms, indestructible stellar items, Book lookups, guard-jail rules,
 * Trinity auto-wake, the offline damage window, ward-list scoping, the new-player shield
 * and the Core's public update payload.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class D37Tests {

    private static final String EMPTY = "empty";

    private D37Tests() {}

    /**
     * Each call gets a fresh random UUID, so two mocks never share an identity, even with the same
     * name; every check below goes by that UUID.
     */
    private static ServerPlayer mock(GameTestHelper helper, String name) {
        return new ServerPlayer(helper.m_177100_().m_7654_(),
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
    }

    /** The alarm ignores the owner and allies, but rings for a stranger. */
    @GameTest(m_177046_ = EMPTY)
    public static void alarmIgnoresAllies(GameTestHelper helper) {
        ServerPlayer owner = mock(helper, "alarm-owner");
        ServerPlayer friend = mock(helper, "alarm-friend");
        ServerPlayer stranger = mock(helper, "alarm-stranger");
        ZoneState zone = new ZoneState(owner.m_20148_(), Level.f_46428_,
                new BlockPos(0, 64, 0), 100, 0L, 100L);
        zone.alarmTier = 2;
        zone.allies.put(friend.m_20148_(), new AccessSettings("Friend"));

        // The three calls use one zone and differ only in the player, so only the ally map and
        // owner id can separate the stranger's result from the others.
        helper.m_277053_(AlarmTracker.shouldAlert(zone, owner), "the owner never sets off their own alarm");
        helper.m_277053_(AlarmTracker.shouldAlert(zone, friend), "an ally doesn't either");
        helper.m_246336_(AlarmTracker.shouldAlert(zone, stranger), "a stranger does");
        helper.m_177412_();
    }

    /** Stellar items survive fire, blasts and cactus, but not /kill. */
    @GameTest(m_177046_ = EMPTY)
    public static void stellarItemsSurvive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (Item item : new Item[]{
                ItemRegistry.stellariteBit.get(), ItemRegistry.stellariteIngot.get(),
                ItemRegistry.celestiumBlockItem.get(), ItemRegistry.stellariteSword.get(),
                ItemRegistry.astralDrillerItem.get(), ItemRegistry.stellaritePlating.get()}) {
            helper.m_246336_(IndestructibleItems.isIndestructible(new ItemStack(item)),
                    item + " should be indestructible");
        }
        // Celestium is fire-immune; dirt is not.
        ItemEntity celestium = new ItemEntity(level, 0, 100, 0,
                new ItemStack(ItemRegistry.celestiumIngot.get()));
        ItemEntity dirt = new ItemEntity(level, 0, 100, 0, new ItemStack(Items.f_42329_));
        helper.m_246336_(celestium.m_5825_() && !dirt.m_5825_(),
                "Celestium doesn't burn (and floats up out of lava); dirt does burn");
        // An explosion leaves the ingot but destroys the dirt.
        celestium.m_6469_(level.m_269111_().m_269036_(null, null), 100F);
        dirt.m_6469_(level.m_269111_().m_269036_(null, null), 100F);
        helper.m_246336_(celestium.m_6084_() && !dirt.m_6084_(),
                "a blast leaves the ingot and destroys the dirt");

        // The same celestium entity is reused, so every later step relies on the earlier ones
        // having left it alive. The /kill step has to stay last.
        celestium.m_6469_(level.m_269111_().m_269325_(), 100F);
        helper.m_246336_(celestium.m_6084_(), "cactus does nothing to it");
        // /kill still clears the item.
        celestium.m_6469_(level.m_269111_().m_287172_(), 100F);
        helper.m_277053_(celestium.m_6084_(), "/kill still removes it");
        helper.m_177412_();
    }

    /** Book lookup stays correct across write, transfer, unclaiming and deletion. */
    @GameTest(m_177046_ = EMPTY)
    public static void bookLookupStaysRight(GameTestHelper helper) {
        // This manager is shared across the server and outlives the test, which is why the claim
        // is removed in the finally block.
        ZoneManager zones = ZoneManager.get(helper.m_177100_().m_7654_());
        UUID player = UUID.randomUUID();
        UUID thief = UUID.randomUUID();
        ClaimEntry claim = new ClaimEntry(UUID.randomUUID(), ItemInfo.fromItem(Items.f_41854_),
                player, ClaimStatus.CLAIMED, zones.now());
        zones.addEntry(claim);
        try {
            // A new ItemInfo is built for every lookup, so the manager has to match by value, not
            // by the instance that was stored.
            helper.m_246336_(zones.isAllowed(player, ItemInfo.fromItem(Items.f_41854_)),
                    "the owner may craft it");
            helper.m_277053_(zones.isAllowed(thief, ItemInfo.fromItem(Items.f_41854_)),
                    "nobody else");
            helper.m_246336_(zones.claimsOf(player).contains(claim),
                    "it is in the owner's list");

            // An unclaimed Book authorises no one.
            claim.status = ClaimStatus.UNCLAIMED;
            helper.m_277053_(zones.isAllowed(player, ItemInfo.fromItem(Items.f_41854_)),
                    "stolen: not any more");

            // Transferring the Book moves the lookup with it.
            zones.reassign(claim, thief);
            // Reset to CLAIMED so the thief check tests the transfer and not the unclaimed status.
            claim.status = ClaimStatus.CLAIMED;
            helper.m_246336_(zones.isAllowed(thief, ItemInfo.fromItem(Items.f_41854_)),
                    "deposited by the thief: theirs now");
            helper.m_277053_(zones.isAllowed(player, ItemInfo.fromItem(Items.f_41854_)),
                    "not the old owner's");
            helper.m_246336_(zones.claimsOf(thief).contains(claim)
                    && !zones.claimsOf(player).contains(claim), "the lists moved too");

            // A deleted Book drops its lookup record.
            zones.removeClaim(claim.claimId);
            helper.m_277053_(zones.isAllowed(thief, ItemInfo.fromItem(Items.f_41854_)),
                    "a deleted Book authorises nobody");
            helper.m_177412_();
        } finally {
            // This runs again on the success path after the removal above, so removing an absent
            // claim must be harmless. It also runs when an assertion throws early.
            zones.removeClaim(claim.claimId);
        }
    }

    /**
     * The Guard jail: only a Stellarite-or-better cell takes the owner's hearts,
     * and only a Celestium cell grounds the owner afterwards.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void jailCellRules(GameTestHelper helper) {
        // A Plain cell never takes hearts.
        helper.m_277053_(dev.elsazo.stellar.guard.GuardJail.isGuardTier(GuardTier.PLAIN),
                "a plain guard's cell only stings");
        // Stellarite and Celestium cells do.
        helper.m_246336_(dev.elsazo.stellar.guard.GuardJail.isGuardTier(GuardTier.STELLARITE),
                "a Stellarite guard's cell takes hearts (Regeneration can't beat it)");
        helper.m_246336_(dev.elsazo.stellar.guard.GuardJail.isGuardTier(GuardTier.CELESTIUM),
                "and a Celestium one");
        // Only Celestium grounds you afterwards.
        helper.m_246336_(dev.elsazo.stellar.guard.GuardJail.isCelestium(GuardTier.CELESTIUM)
                        && !dev.elsazo.stellar.guard.GuardJail.isCelestium(GuardTier.STELLARITE),
                "only a Celestium cell grounds you afterwards");
        helper.m_177412_();
    }

    /**
     * The Trinity auto-wake/sleep decision: no raider means no wake and no fee;
     * a paid-up hour wakes without a new Block; an unpaid wake charges one; a patrol
     * sleeps after 2 min of quiet; mid-patrol the next Block is due at the hour;
     * out of Blocks means they leave.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void trinityAutoWake(GameTestHelper helper) {
        long now = 100_000L;
        // At 20 ticks per second, 72,000 ticks is 3,600 s, one hour. 2,400 ticks is 120 s.
        long wakeCost = 72_000L; // 1h
        long patrolCost = 2_400L; // 2 min

        // Asleep, no raider: stays asleep without charging anything.
        helper.m_246336_(MegaGuardManager.decidePhase(false, false, false, 0L, 5L, 0L, now)
                == MegaGuardManager.Phase.SLEEP_ON, "nobody there: asleep, free");
        // Asleep, raider, nothing paid: wake and charge a Block.
        helper.m_246336_(MegaGuardManager.decidePhase(false, true, false, 0L, 5L, 0L, now)
                == MegaGuardManager.Phase.WAKE_AND_PAY, "a raider walks in: wake, 1 Block");
        // Asleep, raider, an hour still paid for: wake, don't charge again.
        helper.m_246336_(MegaGuardManager.decidePhase(false, true, false, 0L, 5L, now + 600L, now)
                == MegaGuardManager.Phase.WAKE, "an hour still paid for: wake without a new Block");
        // Asleep, raider, a wake that can't be paid: do nothing.
        helper.m_246336_(MegaGuardManager.decidePhase(false, true, false, 0L, 0L, 0L, now)
                == MegaGuardManager.Phase.SLEEP_ON, "no Blocks: they can't wake");

        // Active, fighting, hour still paid for: stay.
        helper.m_246336_(MegaGuardManager.decidePhase(true, true, true, 0L, 5L, now + wakeCost, now)
                == MegaGuardManager.Phase.STAY, "fighting: stay");
        // Active, raider gone, under 2 min quiet: wait it out.
        helper.m_246336_(MegaGuardManager.decidePhase(true, false, false, patrolCost - 1, 5L, now + wakeCost, now)
                == MegaGuardManager.Phase.STAY, "just gone: wait");
        // Active, raider gone, 2 min quiet: go to sleep.
        helper.m_246336_(MegaGuardManager.decidePhase(true, false, false, patrolCost + 1, 5L, now + wakeCost, now)
                == MegaGuardManager.Phase.SLEEP, "2 min quiet: sleep");
        // Mid-patrol at the hour with a raider still there: charge the next Block.
        helper.m_246336_(MegaGuardManager.decidePhase(true, true, true, 0L, 5L, now, now)
                == MegaGuardManager.Phase.PAY, "the hour is up mid-fight: next Block");
        // Mid-patrol at the hour with no Blocks left: they leave.
        helper.m_246336_(MegaGuardManager.decidePhase(true, true, true, 0L, 0L, now, now)
                == MegaGuardManager.Phase.SLEEP, "out of Blocks: they leave");
        helper.m_177412_();
    }

    /**
     * Past the configured offline window with nobody home, a zone is protected,
     * and a charge does the configured share of its damage.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void offlineHalfDamage(GameTestHelper helper) {
        ZoneState zone = new ZoneState(UUID.randomUUID(), Level.f_46428_, BlockPos.f_121853_,
                100, 0L, 100L);
        // Minutes times 60 seconds times 20 ticks. For example, 10 minutes gives 12,000 ticks.
        long window = CommonConfig.offlineMinutes.get() * 60L * 20L;
        zone.homeSeen = 1_000L;

        // The window - 1 and window values pin the boundary. Protection starts exactly when the
        // window has passed, not one tick later.
        helper.m_277053_(WardGuard.isOwnerOffline(zone, 1_000L + window - 1),
                "not 10 minutes yet: full damage (no logging off mid-raid)");
        helper.m_246336_(WardGuard.isOwnerOffline(zone, 1_000L + window),
                "10 minutes with nobody home: protected");
        // With long arithmetic the product is taken before dividing, and the result rounds down.
        // For example, 7 damage at 50 gives 3.
        helper.m_246336_(WardGuard.getSiegeDamage(true) == WardGuard.getSiegeDamage(false)
                * CommonConfig.offlineDamagePercent.get() / 100L,
                "and a charge does half");
        helper.m_177412_();
    }

    /**
     * The ward list is scoped by proximity: a player near a zone is told about it,
     * a player far away isn't.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void wardListOnlyNearby(GameTestHelper helper) {
        ZoneState zone = new ZoneState(UUID.randomUUID(), Level.f_46428_,
                new BlockPos(1_000, 64, 1_000), 100, 0L, 100L);
        ServerPlayer player = mock(helper, "wards-near");
        // The zone is centred at x 1,000 with a value of 100 in the radius position. This spot is
        // 250 blocks from that centre, and the next is 450.
        player.m_7678_(1_250, 64, 1_000, 0, 0); // 200 blocks from the wall
        helper.m_246336_(WardGuard.isPlayerNear(zone, player), "200 blocks from the wall: told");

        player.m_7678_(1_450, 64, 1_000, 0, 0); // 400 blocks away
        helper.m_277053_(WardGuard.isPlayerNear(zone, player), "400 blocks away: not told");
        helper.m_177412_();
    }

    /**
     * The new-player shield: only a player who never picked up or placed a Core, and
     * whose Core carries no packed base, starts it; it shields the zone until it expires;
     * and hitting someone who never hit you counts as attacking.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void newPlayerShield(GameTestHelper helper) {
        ZoneManager zones = ZoneManager.get(helper.m_177100_().m_7654_());
        UUID player = UUID.randomUUID();
        PlayerProgress progress = new PlayerProgress();
        // A null tag means the Core carries no packed base.
        helper.m_246336_(NewbieShields.canBeUnclaimed(zones, player, progress, null),
                "a brand-new player's first Core starts it");
        CompoundTag packed = new CompoundTag();
        // An empty list is enough here. The key being present rules the shield out, whatever the
        // list holds.
        packed.m_128365_("PackedChests", new ListTag());
        helper.m_277053_(NewbieShields.canBeUnclaimed(zones, player, progress, packed),
                "a Core carrying a packed base doesn't (moving house)");

        progress.pickupLockedUntil = 5L;
        helper.m_277053_(NewbieShields.canBeUnclaimed(zones, player, progress, null),
                "nor for anyone who ever picked one up");

        // Pickups are reset so that only the placed-Core flag is being tested.
        progress.pickupLockedUntil = 0L;
        progress.everPlaced = true;
        helper.m_277053_(NewbieShields.canBeUnclaimed(zones, player, progress, null),
                "nor for anyone who ever placed one");

        ZoneState zone = new ZoneState(player, Level.f_46428_, BlockPos.f_121853_,
                100, 0L, 100L);
        long now = 5_000L;
        // The expiry tick is exclusive: the zone is shielded before now + 100 and open at it.
        zone.newbieUntil = now + 100L; // expires at now + 100

        helper.m_246336_(WardGuard.isWardActive(zone, now), "shielded without a Ward Shell while it lasts");
        helper.m_277053_(WardGuard.isWardActive(zone, now + 100L), "and open once it's over");
        // Two fresh random ids have no attack history between them.
        helper.m_277053_(NewbieShields.recentlyAttacked(UUID.randomUUID(), UUID.randomUUID(), 100),
                "hitting someone who never hit you is attacking");
        helper.m_177412_();
    }

    /**
     * Switching the shield off keeps its clock running and switching it back on resumes
     * the same expiry; attacking while it's off ends it for good. Only a stranger inside
     * the zone counts as an outsider.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void newPlayerShieldSwitch(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ZoneManager zones = ZoneManager.get(server);
        UUID player = UUID.randomUUID();
        long now = zones.now();
        ZoneState zone = new ZoneState(player, helper.m_177100_().m_46472_(),
                new BlockPos(40_000, 64, 40_000), 100, now, now + 100L);
        // 72,000 ticks is three 24,000-tick in-game days.
        zone.newbieUntil = now + 72_000L; // 3 in-game days
        try {
            // The zone is registered because endNewbieEarly only receives the player id and has to
            // find the zone through the manager.
            zones.addZone(zone);
            helper.m_246336_(WardGuard.isWardActive(zone, now), "on: shielded");

            // Switching off keeps the clock running.
            NewbieShields.toggleNewbieShield(server, zone, now);
            helper.m_246336_(zone.newbieOff, "switched off");
            helper.m_277053_(WardGuard.isWardActive(zone, now), "off: open to anyone");
            // The expiry stays at now + 72,000 while the shield is off, so the off time is not
            // added back.
            helper.m_246336_(NewbieShields.isNewbieActive(zone, now)
                    && zone.newbieUntil == now + 72_000L,
                    "the 3 days keep counting");

            // Only a stranger inside the zone is an outsider.
            ServerPlayer raider = new ServerPlayer(
                    server, helper.m_177100_(), new GameProfile(UUID.randomUUID(), "Raider"));
            // This spot is 10 blocks off the centre on x and z, well inside the 100 radius.
            raider.m_7678_(40_010, 64, 40_010, 0, 0);
            helper.m_246336_(NewbieShields.isOutsiderInside(zone, List.of(raider)),
                    "a stranger in the zone is an outsider");
            ServerPlayer ownerHome = new ServerPlayer(
                    server, helper.m_177100_(), new GameProfile(player, "Owner"));
            ownerHome.m_7678_(40_010, 64, 40_010, 0, 0);
            helper.m_277053_(NewbieShields.isOutsiderInside(zone, List.of(ownerHome)),
                    "the owner isn't");
            // This spot is 200 off the centre on each axis, outside the 100 radius.
            raider.m_7678_(40_200, 64, 40_200, 0, 0); // out of the radius entirely
            helper.m_277053_(NewbieShields.isOutsiderInside(zone, List.of(raider)),
                    "nor anyone outside the zone");

            // And back on resumes the same clock.
            NewbieShields.toggleNewbieShield(server, zone, now);
            helper.m_246336_(NewbieShields.isNewbieProtecting(zone, now)
                    && WardGuard.isWardActive(zone, now), "switched back on");

            // Attacking while it's off still ends it for good.
            NewbieShields.toggleNewbieShield(server, zone, now);   // off again
            NewbieShields.endNewbieEarly(server, player);          // now they attack
            // Ending early clears both the expiry and the off flag, so a later toggle has no clock
            // to resume.
            helper.m_246336_(zone.newbieUntil == 0L && !zone.newbieOff,
                    "attacking while it's off still ends it for good");
            NewbieShields.toggleNewbieShield(server, zone, now);   // attempt to re-enable
            helper.m_277053_(NewbieShields.isNewbieProtecting(zone, now),
                    "and it can't be switched back on");
            helper.m_177412_();
        } finally {
            // This clears the shared manager even if an assertion above throws.
            zones.removeZone(player);
        }
    }

    /** The Core's update payload reaches every client, so it carries only the owner id. */
    @GameTest(m_177046_ = EMPTY)
    public static void coreSendsNoNumbersToEveryone(GameTestHelper helper) {
        // The block entity is built without a level, so the payload comes from a freshly made
        // Core.
        CompoundTag update = new CoreBlockEntity(
                BlockPos.f_121853_,
                BlockRegistry.coreBlock.get().m_49966_()).m_5995_();
        helper.m_277053_(update.m_128441_("Holo"), "the Core's public update carries no hologram readout");
        // Nothing but the owner id may be in the payload.
        helper.m_246336_(update.m_128431_().stream().allMatch(k -> k.equals("Owner")),
                "only the owner id: " + update.m_128431_());
        helper.m_177412_();
    }
}
