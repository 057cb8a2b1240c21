package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.CommonConfig;
import dev.elsazo.boss.ArenaGeometry;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.boss.BossSaveData;
import dev.elsazo.boss.BossTimes;
import dev.elsazo.boss.BossType;
import dev.elsazo.boss.BossEntity;
import dev.elsazo.boss.RealmBlockEntity;
import dev.elsazo.boss.RealmBoss;
import dev.elsazo.boss.RealmEventHandler;
import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// -----------------------------------------------------------------------------
// Tests
// -----------------------------------------------------------------------------

@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class BossTests {

    private BossTests() {
    }

    private static FakePlayer fake(ServerLevel level, String name) {
        return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name));
    }

    // --- health -------------------------------------------------------------

    private static final String EMPTY = "empty";

    /** A god keeps its real HP. The Sun five thousand, the Void ten thousand. */
    @GameTest(m_177046_ = EMPTY)
    public static void healthCapAndRealTrinity(GameTestHelper helper) {
        // Seraphiel is created but never added to the level here; only her health numbers are
        // read.
        SeraphielEntity seraphiel = BossRegistry.seraphielEntity.get().m_20615_(helper.m_177100_());
        helper.m_246336_(seraphiel != null, "Seraphiel");
        seraphiel.setHealthFlagged(2000000.0f, false);
        // Both maximum and current health must read 2,000,000, so the value is neither capped nor
        // left partly filled.
        helper.m_246336_(seraphiel.m_21233_() == 2000000.0f
                && seraphiel.m_21223_() == 2000000.0f, "two million health: " + seraphiel.m_21233_());

        dev.elsazo.stellar.guard.mega.MegaBossEntity sun = dev.elsazo.stellar.guard.GuardRegistry.megaEntity.get().m_20615_(helper.m_177100_());
        helper.m_246336_(sun != null, "a god");
        sun.init(java.util.UUID.randomUUID(), dev.elsazo.stellar.guard.mega.MegaGuardType.SUN);
        // Each god's health is set from its MegaGuardType by init, which gives Sun 5,000 and Void
        // 10,000.
        helper.m_246336_(sun.m_21233_() == 5000.0f && sun.m_21223_() == 5000.0f,
                "the Sun has its real 5,000: " + sun.m_21233_());
        dev.elsazo.stellar.guard.mega.MegaBossEntity voidGod = dev.elsazo.stellar.guard.GuardRegistry.megaEntity.get().m_20615_(helper.m_177100_());
        voidGod.init(java.util.UUID.randomUUID(), dev.elsazo.stellar.guard.mega.MegaGuardType.VOID);
        helper.m_246336_(voidGod.m_21233_() == 10000.0f, "the Void 10,000");
        // A scale of 1.0 means every hit is taken whole, with no reduction.
        helper.m_246336_(sun.getScale() == 1.0f, "every hit taken whole");
        helper.m_177412_();
    }

    // --- calendar -----------------------------------------------------------

    /**
     * The schedule's arithmetic: we set the clock and read what it decides.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void calendar(GameTestHelper helper) {
        BossSaveData save = new BossSaveData();
        // The start is built in BossTimes' own zone, so the day-of-month checks below read in that
        // zone. The 9:00 start differs from the event hour the checks expect.
        long start = ZonedDateTime.of(2026, 10, 1, 9, 0, 0, 0, BossTimes.getZone())
                .toInstant().toEpochMilli();
        BossTimes.initSchedule(save, start);

        // The first Stellarite: ten real days after the clock starts, at the
        // configured hour, in the configured time zone.
        ZonedDateTime firstStellarite = Instant.ofEpochMilli(save.stellariteNext).atZone(BossTimes.getZone());
        ZonedDateTime firstCelestial = Instant.ofEpochMilli(save.celestiumNext).atZone(BossTimes.getZone());
        // The start is 1 October, and ten days on gives day 11. The hour comes from config, not
        // from the start.
        helper.m_246336_(firstStellarite.getDayOfMonth() == 11
                && firstStellarite.getHour() == CommonConfig.bossStartHour.get(),
                "first Stellarite: 10 days on at the hour: " + firstStellarite);
        // Thirty days on from 1 October gives day 31.
        helper.m_246336_(firstCelestial.getDayOfMonth() == 31
                && firstCelestial.getHour() == CommonConfig.bossStartHour.get(),
                "first Celestium: 30 days on: " + firstCelestial);
        // Two reschedules bring the Stellarite onto the Celestium event's day,
        // at its own same-day hour.
        BossTimes.scheduleNext(save, BossType.STELLARITE, save.stellariteNext);
        // The days run 11, then 21, then 31, so each reschedule must add ten days. The second one
        // lands on the Celestium day and switches to the same-day hour.
        BossTimes.scheduleNext(save, BossType.STELLARITE, save.stellariteNext);
        ZonedDateTime sameDay = Instant.ofEpochMilli(save.stellariteNext).atZone(BossTimes.getZone());
        helper.m_246336_(sameDay.getDayOfMonth() == 31
                && sameDay.getHour() == CommonConfig.sameDayStellariteHour.get(),
                "same day as the Celestium event: at " + CommonConfig.sameDayStellariteHour.get() + ", got " + sameDay);

        // Warnings already past count as done. Ninety seconds ahead: only the
        // minute's warning remains.
        helper.m_246336_(BossTimes.warningMask(30_000L) == 0b1111,
                "30 s before: every warning is past (none sent)");
        // At 90 s out, only the bit worth 0b1000 is clear. That bit is the 1-minute warning; the
        // other three are already past.
        helper.m_246336_(BossTimes.warningMask(90_000L) == 0b0111,
                "90 s before: only the 1-minute warning is still to come");

        // Total experience for a level, by vanilla's curve.
        helper.m_246336_(RealmBoss.thresholdFor(150) == 79_095, "vanilla's experience curve");
        // Above level 31 the vanilla total is 4.5·L² − 162.5·L + 2220. For 300 that is 405,000 −
        // 48,750 + 2,220 = 358,470. For 150 it is 101,250 − 24,375 + 2,220 = 79,095.
        helper.m_246336_(RealmBoss.thresholdFor(300) == 358_470, "vanilla's experience curve");
        helper.m_177412_();
    }

    // -------------------------------------------------------------------------
    // The event, start to finish
    // -------------------------------------------------------------------------

    /**
     * The event's loop: WAITING gathers, the first two fight, a latecomer
     * watches, only the fighters build, and a failed wave removes the boss
     * and shuts the portals.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void eventFlow(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel level = server.m_129880_(BossType.STELLARITE.realm);
        helper.m_246336_(level != null, "the Starfall Heavens exist");
        BossSaveData save = BossSaveData.get(server);
        // BossSaveData.get(server) is the server's shared save, so the cap is put back in the
        // finally block.
        int savedCap = save.maxFighters;
        RealmBoss openBoss = null;
        try {
        // A cap of two lets the first two joins fill the fight and leaves the third as a
        // latecomer.
        save.maxFighters = 2;
        // The open is guarded by the finally block below, so a failed check cannot leave an event
        // running.
        openBoss = RealmBoss.open(server, BossType.STELLARITE, System.currentTimeMillis());
        helper.m_246336_(openBoss != null && openBoss.getPhase() == RealmBoss.Phase.WAITING,
                "open: waiting");
        helper.m_246336_(RealmBoss.acceptsPlayers(false) && RealmBoss.acceptsPlayers(true),
                "every gate opens for the Starfall");
        helper.m_246336_(ArenaGeometry.isArenaBlock(level.m_8055_(new BlockPos(0, 199, 20)))
                && level.m_8055_(new BlockPos(3, 199, 20)).m_60713_(BossRegistry.starfallMarble.get()),
                "the arena is built (ring 20)");

        FakePlayer alice = fake(level, "A");
        FakePlayer bob   = fake(level, "B");
        FakePlayer carol = fake(level, "C");

        // Two join with the cap at two: the fight starts at once.
        helper.m_246336_(openBoss.join(alice) == RealmBoss.Role.FIGHTER
                && openBoss.join(bob) == RealmBoss.Role.FIGHTER, "the first two fight");
        // Joining alone does not change the phase. The tick sees the full cap and starts the
        // fight.
        openBoss.tick(server);
        helper.m_246336_(openBoss.getPhase() == RealmBoss.Phase.FIGHT, "the cap is reached: the fight starts at once");
        BossEntity.BossState bossEntity = openBoss.getBoss(level);
        helper.m_246336_(bossEntity instanceof SeraphielEntity
                && bossEntity.getHealth() == CommonConfig.seraphielHealth.get().floatValue(),
                "Seraphiel at full health");
        helper.m_246336_(openBoss.join(carol) == RealmBoss.Role.SPECTATOR, "a latecomer watches");
        helper.m_246336_(openBoss.isActiveFighter(alice.m_20148_())
                && !openBoss.isActiveFighter(carol.m_20148_()), "fighters build, spectators don't");

        // Damage counts only for fighters.
        openBoss.addDamage(alice.m_20148_(), 50_000f);
        // Carol's 50,000 is ignored because she is a spectator, so her total stays at 0.
        openBoss.addDamage(carol.m_20148_(), 50_000f);
        helper.m_246336_(openBoss.getDamage(alice.m_20148_()) == 50_000f
                && openBoss.getDamage(carol.m_20148_()) == 0f, "only fighters' damage counts");

        // A failed wave: the boss is gone, the portals shut until the next wave.
        openBoss.fail(server, level);
        helper.m_246336_(openBoss.getPhase() == RealmBoss.Phase.ENDING
                && openBoss.getBoss(level) == null, "a failed wave: the boss is gone");
        // After fail, even the non-Starfall gate refuses players.
        helper.m_277053_(RealmBoss.acceptsPlayers(false), "and the portals shut until the next wave");
        helper.m_177412_();
        } finally {
            // The event is closed only if it is still the current one. That way an event opened by
            // something else is never shut here.
            if (openBoss != null && RealmBoss.getCurrent() == openBoss) {
                openBoss.close(server, false, null);
            }
            save.maxFighters = savedCap;
            save.m_77762_();
        }
    }

    // -------------------------------------------------------------------------
    // Small rules: the 2 % floor and the arena bounds
    // -------------------------------------------------------------------------

    /** The damage share that earns a reward, and the arena's bounds. */
    @GameTest(m_177046_ = EMPTY)
    public static void rewardsAndBounds(GameTestHelper helper) {
        // Two per cent of two million is forty thousand.
        float max = 2_000_000.0f;
        // The threshold is inclusive: 2 % of 2,000,000 is exactly 40,000, and 39,999 falls short.
        helper.m_246336_(RealmBoss.meetsThreshold(40_000f, max)
                && !RealmBoss.meetsThreshold(39_999f, max), "2 % of 2,000,000 = 40,000");

        // The arena: inside the radius and above the floor - or out.
        helper.m_277053_(ArenaGeometry.isOutsideArena(new Vec3(0.5, 200.0, 20.0)), "on the floor: in");
        // The points cover each way out: radius 70 is past the barrier, y 188 is below the floor,
        // and y 270 is above the top.
        helper.m_246336_(ArenaGeometry.isOutsideArena(new Vec3(70.0, 200.0, 0.0)), "past the barrier: out");
        helper.m_246336_(ArenaGeometry.isOutsideArena(new Vec3(0.0, 188.0, 0.0)), "fallen off: out");
        helper.m_246336_(ArenaGeometry.isOutsideArena(new Vec3(0.0, 270.0, 0.0)), "over the top: out");

        // A spectator may stay on the ring, not walk into the fight.
        helper.m_277053_(ArenaGeometry.isInSpectatorRing(new Vec3(67.5, 204.0, 0.0)),
                "a spectator on the ring: fine");
        // Radius 67.5 is the spectator ring and is allowed. Radius 20 is inside the fight area and
        // sends the spectator back.
        helper.m_246336_(ArenaGeometry.isInSpectatorRing(new Vec3(20.0, 204.0, 0.0)),
                "a spectator walking into the fight: sent back");
        helper.m_177412_();
    }

    // -------------------------------------------------------------------------
    // Death in the realm: nothing is lost
    // -------------------------------------------------------------------------

    /** The whole inventory and the levels are kept on death and come back intact. */
    @GameTest(m_177046_ = EMPTY)
    public static void realmDeathKeepsEverything(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(BossType.STELLARITE.realm);
        helper.m_246336_(level != null, "the realm");
        FakePlayer hero = fake(level, "Fallen");
        // Slot 0, slot 20 and armor slot 2 are filled, plus 30 levels, so every part of the
        // restore can be checked.
        hero.m_150109_().m_6836_(0, new ItemStack(Items.f_42388_));
        hero.m_150109_().m_6836_(20, new ItemStack(Items.f_42436_, 16));
        hero.m_150109_().f_35975_.set(2, new ItemStack(Items.f_42473_));
        hero.f_36078_ = 30;

        // The death handler is called directly with a hand-built event, without killing the
        // player.
        RealmEventHandler.onDeath(new LivingDeathEvent(hero, hero.m_269291_().m_269264_()));
        helper.m_246336_(hero.m_150109_().m_7983_() && hero.f_36078_ == 0,
                "nothing left on the body to drop");

        // The clone gets back what the death kept.
        FakePlayer reborn = fake(level, "Fallen-respawned");
        // The clone starts empty, so anything found later can only have come from the clone
        // handler.
        reborn.m_150109_().m_6211_();
        // The last argument marks this clone as coming from a death.
        RealmEventHandler.onClone(new PlayerEvent.Clone(reborn, hero, true));
        helper.m_246336_(reborn.m_150109_().m_8020_(0).m_150930_(Items.f_42388_), "the sword back in slot 0");
        helper.m_246336_(reborn.m_150109_().m_8020_(20).m_41613_() == 16, "the apples back in slot 20");
        helper.m_246336_(reborn.m_150109_().f_35975_.get(2).m_150930_(Items.f_42473_), "the chestplate worn again");
        helper.m_246336_(reborn.f_36078_ == 30, "the levels kept");
        helper.m_177412_();
    }

    // -------------------------------------------------------------------------
    // Gates: mine, one per zone, upgraded with the Stellarite Heart
    // -------------------------------------------------------------------------

    /**
     * A gate answers to its owner, a second one in the zone is refused, and
     * the Heart turns the first into a Celestial Gate in place and on the
     * books - and is spent doing it.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void gatesAndTheHeart(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        ZoneManager zones = ZoneManager.get(server);
        BossSaveData save = BossSaveData.get(server);

        FakePlayer owner = fake(level, "GateOwner");
        UUID ownerId = PlayerIdentity.getPlayerUuid(owner);
        BlockPos gatePos = helper.m_177449_(new BlockPos(1, 1, 1));

        // The zone is centred three blocks from the gate on each axis with radius 16, which puts
        // the gate well inside.
        ZoneState zone = new ZoneState(ownerId, level.m_46472_(),
                gatePos.m_7918_(3, 0, 3), 16, zones.now(), zones.now() + 100L);
        try {
        zones.addZone(zone);
        helper.m_246336_(zone.isWithinZone(gatePos), "the spot is in the zone");
        helper.m_246336_(save.findConflict(server, zone) == null, "no gate yet");

        helper.m_177245_(new BlockPos(1, 1, 1), BossRegistry.stargate.get());
        // The owner is set only if the placed block carries a RealmBlockEntity.
        if (level.m_7702_(gatePos) instanceof RealmBlockEntity gate) {
            gate.setOwnerId(ownerId);
        }
        save.track(level.m_46472_(), gatePos, ownerId, false);
        // A second gate is refused while findConflict finds this one, so a non-null result here stands
        // for the refusal.
        helper.m_246336_(save.findConflict(server, zone) != null, "one per zone: the next one would be refused");

        // The Heart, used on the gate: a Celestial Gate on both books.
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BossRegistry.stellariteHeart.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(gatePos), Direction.UP, gatePos, false);
        BossRegistry.stellariteHeart.get().m_6225_(new UseOnContext(owner, InteractionHand.MAIN_HAND, hit));

        helper.m_246336_(level.m_8055_(gatePos).m_60713_(BossRegistry.celestialGate.get()),
                "the Heart made a Celestial Gate");
        // The held stack must be empty afterwards, showing the Heart was spent.
        helper.m_246336_(owner.m_21205_().m_41619_(),
                "the Heart is used up");
        helper.m_246336_(level.m_7702_(gatePos) instanceof RealmBlockEntity upgraded
                && ownerId.equals(upgraded.getOwnerId()), "its owner kept");
        // The save record must say Celestial too, not just the block in the world.
        helper.m_246336_(save.findConflict(server, zone) != null && save.findConflict(server, zone).celestial(),
                "recorded as Celestial");
        helper.m_177412_();
        } finally {
            // The zone and the gate record are cleared even when a check throws, so later tests
            // see no gate.
            zones.removeZone(ownerId);
            save.untrack(level.m_46472_(), gatePos);
        }
    }

    // -------------------------------------------------------------------------
    // Seraphiel: only real hits count
    // -------------------------------------------------------------------------

    /**
     * Seraphiel takes plain hits. Stellar weapons hit with their plain damage
     * - no auto-kill - while falls and magic do nothing.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void seraphielTakesPlainHits(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SeraphielEntity seraphiel = BossRegistry.seraphielEntity.get().m_20615_(level);
        helper.m_246336_(seraphiel != null, "Seraphiel");
        seraphiel.setHealthFlagged(100_000f, false);
        seraphiel.m_20219_(helper.m_177449_(new BlockPos(1, 2, 1)).m_252807_());
        level.m_7967_(seraphiel);
        try {

        // A Stellar sword deals its plain damage.
        FakePlayer swordsman = fake(level, "Swordsman");
        swordsman.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.stellariteSword.get()));
        seraphiel.m_6469_(level.m_269111_().m_269075_(swordsman), 300f);
        // 100,000 − 300 = 99,700. The plain 300 is the whole effect, with no instant kill.
        helper.m_246336_(seraphiel.m_21223_() == 99_700f,
                "a Stellar sword's plain 300, no instakill: " + seraphiel.m_21223_());

        float afterSword = seraphiel.m_21223_();
        seraphiel.f_19802_ = 0;
        // The fall and magic hits come after the health is stored. Any change from that value
        // would mean they did damage.
        seraphiel.m_6469_(level.m_269111_().m_268989_(), 500f);
        seraphiel.m_6469_(level.m_269111_().m_269425_(), 500f);
        helper.m_246336_(seraphiel.m_21223_() == afterSword, "falls and magic do nothing to her");

        helper.m_246336_(MegaGuardManager.isMegaDamage(seraphiel.starfallDamage(seraphiel)),
                "her attacks go through Stellar armor");
        helper.m_177412_();
        } finally {
            // This runs even when a check throws, so the Seraphiel added above does not outlive
            // the test.
            seraphiel.m_146870_();
        }
    }
}
