package dev.elsazo.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** The boss clock and commands, waves, gates, leaving, realm rules, both fights, effects. */
class BossTest {
    /** Uses the item in the player's hand on the top of the block at pos, as the server does on a right-click. */
    private static InteractionResult use(ServerPlayer p, Item item, BlockPos pos) {
        return TestHost.use(p, new ItemStack(item), pos);
    }

    /** A player with a zone of its own at x, and a Stargate placed in it; returns the gate's position. */
    private static BlockPos gateOwner(ServerPlayer p, int x) {
        BlockPos core = new BlockPos(x, 70, -70000);
        p.m_6021_(x + 2.5, 70, -70000 + 2.5);
        assertTrue(use(p, ItemRegistry.coreItem.get(), core).m_19077_());
        BlockPos gate = core.m_7918_(4, 0, 0);
        assertTrue(use(p, BossRegistry.stargateItem.get(), gate).m_19077_());
        return gate;
    }

    /** Opens an event of the realm for one fighter at a time and runs its first ticks; the event. */
    private static RealmBoss open(String realm) {
        TestHost.console("elsazo boss maxplayers 1");
        TestHost.console("elsazo boss start " + realm + " 0");
        TestHost.console("tick 30");
        return RealmBoss.getCurrent();
    }

    /** Steps into the portal column above the gate, as the server calls the block on contact. */
    private static void stepIn(ServerPlayer p, BlockPos gate) {
        ServerLevel level = TestHost.overworld();
        BlockPos portal = gate.m_7494_();
        assertEquals(BossRegistry.realmPortal.get(), level.m_8055_(portal).m_60734_());
        level.m_8055_(portal).m_60734_().m_7892_(level.m_8055_(portal), level, portal, p);
    }

    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_150930_(item)) n += p.m_150109_().m_8020_(i).m_41613_();
        }
        return n;
    }

    /** A block placed in the realm as the server does: set, then the place event; true when it was refused. */
    private static boolean place(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.Block block, ServerPlayer p) {
        var snapshot = net.minecraftforge.common.util.BlockSnapshot.create(level.m_46472_(), level, pos);
        level.m_7731_(pos, block.m_49966_(), 3);
        var event = new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, block.m_49966_(), p);
        return net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
    }

    /** The fighter keeps striking, as the fight allows (a shield or a phase change holds hits off), until the boss falls. */
    private static void strikeDown(RealmBoss ev, net.minecraft.world.entity.LivingEntity boss, ServerPlayer p) {
        for (int i = 0; i < 60 && ev.getPhase() == RealmBoss.Phase.FIGHT; i++) {
            p.m_21153_(p.m_21233_());
            p.m_7911_(1_000_000f);
            TestHost.console("tick 10");
            boss.f_19802_ = 0;
            boss.m_6469_(boss.m_269291_().m_269075_(p), boss.m_21233_());
        }
        assertEquals(RealmBoss.Phase.HEART, ev.getPhase());
    }

    private static void op(ServerPlayer p) {
        TestHost.server().m_6846_().m_5749_(p.m_36316_());
    }

    @BeforeEach
    @AfterEach
    void noEventRunning() {
        if (RealmBoss.getCurrent() != null) TestHost.console("elsazo boss stop");
        // A fresh schedule: no date left due from an earlier test, none written before the first clock tick.
        TestHost.console("elsazo boss schedule reset");
        TestHost.console("elsazo boss maxplayers 0");
        TestHost.console("elsazo boss minplayers 0");
    }

    @Test
    void clockAndBossCommands() {
        var server = TestHost.server();
        BossSaveData data = BossSaveData.get(server);
        assertTrue(TestHost.console("elsazo boss status").contains("no event running"));
        assertTrue(TestHost.console("elsazo boss maxplayers 5").contains("Fighters per wave: 5"));
        assertTrue(TestHost.console("elsazo boss minplayers 2").contains("Minimum fighters: 2"));
        assertEquals(5, RealmBoss.getMaxFighters(server));
        long before = System.currentTimeMillis();
        TestHost.console("elsazo boss next celestium 90");
        assertTrue(Math.abs(data.celestiumNext - before - 90 * 60_000L) < 5_000, "next moved 90 minutes on");
        // 90 minutes away: the 24h warning counts as sent, the 1h one is still to come.
        assertEquals(1, data.getWarnings(BossType.CELESTIUM));
        long moved = data.celestiumNext;
        TestHost.console("elsazo boss schedule reset");
        assertTrue(data.initialized);
        assertTrue(data.celestiumNext != moved && data.celestiumNext > before, "a fresh schedule in days");
        // A hand start opens the realm on the next clock tick and sends the warnings the countdown passes.
        String out = TestHost.console("elsazo boss start stellarite 30");
        assertTrue(out.contains("opens in 30 s"), out);
        assertEquals(0b1111, data.getWarnings(BossType.STELLARITE));
        TestHost.console("tick 20");
        assertNull(RealmBoss.getCurrent());
        // The clock reads the wall time: thirty seconds on, the date is due.
        data.setNextTime(BossType.STELLARITE, System.currentTimeMillis() - 1);
        TestHost.console("tick 20");
        assertNotNull(RealmBoss.getCurrent());
        assertEquals(RealmBoss.Phase.WAITING, RealmBoss.getCurrent().getPhase());
        assertTrue(TestHost.console("elsazo boss start celestium 0").contains("already running"));
        assertTrue(TestHost.console("elsazo boss status").contains("RUNNING: stellarite wave 1, WAITING"));
        assertTrue(TestHost.console("elsazo boss stop").contains("Event stopped"));
        // Stopped, it stays shut until its next date, days on.
        TestHost.console("tick 40");
        assertNull(RealmBoss.getCurrent());
        assertTrue(data.stellariteNext > System.currentTimeMillis() + BossTimes.HOUR_MILLIS);
        assertTrue(TestHost.console("elsazo boss stop").contains("No realm event is running."));
    }

    @Test
    void playersNeedOperatorAndTheDevTreeIsOff() {
        ServerPlayer p = TestHost.player("BossC1");
        String out = TestHost.as("BossC1", "elsazo boss start stellarite 0");
        assertFalse(out.contains("opens in"), out);
        assertFalse(TestHost.as("BossC1", "elsazo boss status").contains("Realm bosses"), "the elsazo root needs a GM level");
        op(p);
        assertTrue(TestHost.as("BossC1", "elsazo boss maxplayers 3").contains("Fighters per wave: 3"));
        // A production build has no join verb, and an out-of-range count is refused by the parser.
        assertTrue(TestHost.as("BossC1", "elsazo boss join").contains("Incorrect argument"));
        assertTrue(TestHost.as("BossC1", "elsazo boss maxplayers 201").contains("must not be more than 200"));
        assertEquals(3, BossSaveData.get(TestHost.server()).maxFighters);
    }

    @Test
    void stellariteWaveThroughTheGateIsWon() {
        ServerPlayer f = TestHost.player("BossF");
        ServerPlayer s = TestHost.player("BossS");
        BlockPos gate = gateOwner(f, -70000);
        assertEquals(BossRegistry.stargate.get(), TestHost.overworld().m_8055_(gate).m_60734_());
        assertEquals(f.m_20148_(), BossSaveData.get(TestHost.server()).gates.values().stream()
                .filter(g -> g.pos().equals(gate)).findFirst().orElseThrow().owner());
        RealmBoss ev = open("stellarite");
        assertNotNull(ev);
        stepIn(f, gate);
        assertEquals(BossType.STELLARITE.realm, f.m_9236_().m_46472_());
        assertTrue(ev.isFighter(f.m_20148_()));
        s.m_6021_(gate.m_123341_() + 0.5, 71, gate.m_123343_() + 0.5);
        stepIn(s, gate);
        assertTrue(ev.isSpectator(s.m_20148_()), "the wave is full: the second player watches");
        TestHost.console("tick 2");
        assertEquals(RealmBoss.Phase.FIGHT, ev.getPhase());
        ServerLevel realm = RealmTeleport.getRealmLevel(TestHost.server(), BossType.STELLARITE);
        BossEntity.BossState boss = ev.getBoss(realm);
        assertNotNull(boss, "Seraphiel is spawned");
        var seraphiel = (net.minecraft.world.entity.LivingEntity) boss;
        // Realm rules: no PvP, spectators take no damage and cannot hurt the boss.
        float health = s.m_21223_();
        assertFalse(s.m_6469_(s.m_269291_().m_269075_(f), 5));
        assertEquals(health, s.m_21223_());
        assertFalse(seraphiel.m_6469_(seraphiel.m_269291_().m_269075_(s), 1000));
        assertEquals(boss.getMaxHealth(), boss.getHealth());
        // Only fighters build, and only with vanilla blocks; what they place is theirs to clear.
        BlockPos spot = f.m_20183_().m_7494_();
        assertFalse(place(realm, spot, net.minecraft.world.level.block.Blocks.f_50069_, f));
        assertTrue(ev.isClaimed(spot));
        assertTrue(place(realm, spot.m_122029_(), BossRegistry.starfallCloud.get(), f));
        assertTrue(place(realm, spot.m_122012_(), net.minecraft.world.level.block.Blocks.f_50069_, s));
        // The fighter's hits count, and a third of the health gone opens phase 2.
        String out = TestHost.printed(() -> seraphiel.m_6469_(seraphiel.m_269291_().m_269075_(f), boss.getMaxHealth() * 0.4f));
        assertEquals(2, boss.getStage());
        assertTrue(out.contains("Seraphiel grows stronger!"), out);
        strikeDown(ev, seraphiel, f);
        assertEquals(32, count(f, ItemRegistry.stellariteBlockItem.get()), "the fighter is rewarded");
        assertEquals(150, f.f_36078_, "experience worth 150 levels from level 0");
        // Nobody takes the Heart: when its time is up it goes to the top fighter and everyone goes home.
        TestHost.console("tick 1201");
        assertNull(RealmBoss.getCurrent());
        assertEquals(1, count(f, BossRegistry.stellariteHeart.get()));
        assertEquals(net.minecraft.world.level.Level.f_46428_, f.m_9236_().m_46472_());
        assertEquals(net.minecraft.world.level.Level.f_46428_, s.m_9236_().m_46472_());
        assertTrue(f.m_20182_().m_82554_(Vec3.m_82512_(gate)) < 4, "back beside the gate");
        assertTrue(realm.m_8055_(spot).m_60795_(), "the fighter's block is cleared with the arena");
    }

    @Test
    void leavingByCommandOrButtonEmptiesTheWaveWhichFailsAndReopens() {
        ServerPlayer p = TestHost.player("BossL");
        BlockPos gate = gateOwner(p, -68000);
        RealmBoss ev = open("stellarite");
        stepIn(p, gate);
        TestHost.console("tick 2");
        assertEquals(RealmBoss.Phase.FIGHT, ev.getPhase());
        // Leaving right after coming in is refused with the wait left.
        assertTrue(TestHost.as("BossL", "arena leave").contains("Wait 5 seconds before leaving."));
        assertEquals(BossType.STELLARITE.realm, p.m_9236_().m_46472_());
        // Seraphiel's first attacks land in these 5 s (a random pick, up to half the health in trials):
        // a strong absorption shield (as from a potion) keeps the fighter standing to leave.
        p.m_7911_(1_000_000f);
        TestHost.console("tick 100");
        // The Leave button on the pause screen sends the leave request through the mod's channel.
        String left = TestHost.send(p, new BossStatePacket());
        assertTrue(left.contains("You left the realm."), left);
        assertEquals(net.minecraft.world.level.Level.f_46428_, p.m_9236_().m_46472_());
        assertFalse(ev.isFighter(p.m_20148_()));
        // With no fighter left the wave is lost, everyone is sent out, and the next wave opens.
        String out = TestHost.console("tick 2");
        assertEquals(RealmBoss.Phase.ENDING, ev.getPhase());
        assertTrue(out.contains("Wave 1 has fallen."), out);
        TestHost.console("tick 200");
        assertEquals(RealmBoss.Phase.REOPENING, ev.getPhase());
        out = TestHost.console("tick 100");
        assertEquals(RealmBoss.Phase.WAITING, ev.getPhase());
        assertEquals(2, ev.getWave());
        assertTrue(out.contains("The realm reopens in 3 minutes"), out);
        // A gate may not stand outside one's own zone, nor a second one in it.
        BlockPos outside = gate.m_7918_(0, 0, 5000);
        out = TestHost.printed(() -> assertEquals(InteractionResult.FAIL, use(p, BossRegistry.stargateItem.get(), outside)));
        assertTrue(out.contains("Place the gate inside your own zone."), out);
        out = TestHost.printed(() -> assertEquals(InteractionResult.FAIL, use(p, BossRegistry.stargateItem.get(), gate.m_7918_(0, 0, 2))));
        assertTrue(out.contains("Your zone already has a gate."), out);
    }

    @Test
    void forgedCelestialGateLeadsToSolvane() {
        ServerPlayer p = TestHost.player("BossC");
        BlockPos gate = gateOwner(p, -66000);
        String out = TestHost.printed(() -> use(p, BossRegistry.stellariteHeart.get(), gate));
        assertTrue(out.contains("BossC forged a Celestial Gate!"), out);
        assertEquals(BossRegistry.celestialGate.get(), TestHost.overworld().m_8055_(gate).m_60734_());
        assertTrue(BossSaveData.get(TestHost.server()).isStellariteCleared());
        RealmBoss ev = open("celestium");
        assertEquals(BossType.CELESTIUM, ev.realm);
        stepIn(p, gate);
        assertEquals(BossType.CELESTIUM.realm, p.m_9236_().m_46472_());
        TestHost.console("tick 2");
        var solvane = (dev.elsazo.boss.solvane.SolvaneEntity) ev.getBoss(
                RealmTeleport.getRealmLevel(TestHost.server(), BossType.CELESTIUM));
        assertNotNull(solvane);
        // She kneels through her intro and takes no hits, then rises.
        assertFalse(solvane.m_6469_(solvane.m_269291_().m_269075_(p), 1000));
        TestHost.console("tick 125");
        assertTrue(solvane.m_6469_(solvane.m_269291_().m_269075_(p), solvane.m_21233_() * 0.4f));
        assertEquals(2, solvane.getStage());
        strikeDown(ev, solvane, p);
        assertEquals(4, count(p, ItemRegistry.celestiumIngot.get()));
        // The fighter walks onto the dropped Heart: the pickup, as the server fires it, ends the event.
        ServerLevel realm = RealmTeleport.getRealmLevel(TestHost.server(), BossType.CELESTIUM);
        var heart = (net.minecraft.world.entity.item.ItemEntity) java.util.stream.StreamSupport.stream(realm.m_8583_().spliterator(), false)
                .filter(ev::isHeart).findFirst().orElseThrow();
        var bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        ServerPlayer outsider = TestHost.player("BossCWatcher");
        outsider.m_8999_(realm, 0, 200, 0, 0, 0);
        assertTrue(bus.post(new net.minecraftforge.event.entity.player.EntityItemPickupEvent(outsider, heart)),
                "only a fighter may take the Heart");
        outsider.m_8999_(TestHost.overworld(), gate.m_123341_(), 71, gate.m_123343_() + 3, 0, 0);
        assertFalse(bus.post(new net.minecraftforge.event.entity.player.EntityItemPickupEvent(p, heart)));
        p.m_150109_().m_36054_(heart.m_32055_().m_41777_());
        out = TestHost.printed(() -> bus.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemPickupEvent(p, heart, heart.m_32055_())));
        assertTrue(out.contains("BossC struck the Heart!"), out);
        assertNull(RealmBoss.getCurrent());
        assertEquals(1, count(p, BossRegistry.celestiumHeart.get()));
        assertEquals(net.minecraft.world.level.Level.f_46428_, p.m_9236_().m_46472_());
    }

    @Test
    void effectsGoThroughTheChannelToTheClientRenderer() {
        ServerPlayer p = TestHost.player("BossFx");
        BlockPos gate = gateOwner(p, -60000);
        RealmBoss ev = open("stellarite");
        java.util.List<Integer> fills = new java.util.ArrayList<>();
        net.minecraft.client.gui.GuiGraphics screen = new net.minecraft.client.gui.GuiGraphics() {
            @Override public void m_280509_(int x0, int y0, int x1, int y1, int color) { fills.add(color); }
        };
        var bus = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
        bus.register(dev.elsazo.client.boss.BossEffectRenderer.class);
        bus.register(dev.elsazo.client.ScreenShake.class);
        Runnable draw = () -> {
            fills.clear();
            bus.post(new net.minecraftforge.client.event.RenderGuiEvent.Post(screen, 0f));
        };
        TestHost.client(p, () -> {
            // the client follows its player into the realm
            stepIn(p, gate);
            TestHost.console("tick 2");
            assertEquals(BossType.STELLARITE.realm, net.minecraft.client.Minecraft.m_91087_().f_91073_.m_46472_());
            p.m_7911_(1_000_000f);
            // Seraphiel's supernova, called as the dev verb calls it: the screen darkens while she channels
            assertTrue(ev.getBoss(RealmTeleport.getRealmLevel(TestHost.server(), BossType.STELLARITE)).hasAbility("supernova"));
            TestHost.console("tick 100");
            draw.run();
            assertTrue(fills.stream().anyMatch(c -> (c & 0xFFFFFF) == 0 && (c >>> 24) > 0x60), fills.toString());
            // the blast flashes the screen in its colour (the flash ends the tint) and shakes the camera
            TestHost.console("tick 30");
            draw.run();
            assertTrue(fills.stream().anyMatch(c -> (c & 0xFFFFFF) == 0xFFF8E8 && (c >>> 24) > 0x40), fills.toString());
            assertFalse(fills.stream().anyMatch(c -> (c & 0xFFFFFF) == 0), fills.toString());
            var angles = new net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles(null, 0.5, 0f, 0f, 0f);
            bus.post(angles);
            assertTrue(angles.getYaw() != 0f || angles.getPitch() != 0f);
            // once its lifetime has passed on the client's clock the flash is gone
            TestHost.console("tick 35");
            draw.run();
            assertTrue(fills.isEmpty(), fills.toString());
        });
    }

    @Test
    void devVerbsDriveAFight() {
        // The dev verbs come from the same tree built with its testing flag; production never registers them.
        var dispatcher = new com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack>();
        dispatcher.register(BossCommands.tree(true));
        ServerPlayer p = TestHost.player("BossDev");
        op(p);
        var src = net.minecraft.commands.CommandSourceStack.of(p);
        java.util.function.Function<String, String> run = line -> TestHost.printed(() -> {
            try {
                dispatcher.execute(line, src);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(run.apply("boss join").contains("No event is letting people in right now."));
        open("stellarite");
        run.apply("boss join");
        TestHost.console("tick 2");
        RealmBoss ev = RealmBoss.getCurrent();
        assertEquals(RealmBoss.Phase.FIGHT, ev.getPhase());
        assertTrue(run.apply("boss hurt 50").contains("Boss at 1,000,000 / 2,000,000."));
        BossEntity.BossState boss = ev.getBoss(RealmTeleport.getRealmLevel(TestHost.server(), BossType.STELLARITE));
        assertEquals(2, boss.getStage());
        run.apply("boss phase 3");
        assertEquals(3, boss.getStage());
        assertTrue(run.apply("boss attack nope").contains("Unknown attack. Try: "));
        run.apply("boss kill");
        assertEquals(RealmBoss.Phase.HEART, ev.getPhase());
        // The hurt and the health left at the kill count as the admin's damage; setting the phase does not.
        assertEquals(1_600_000f, ev.getDamage(p.m_20148_()), 1f);
    }

    @Test
    void deathInStarfallKeepsEverythingAndRespawnsAtHome() {
        ServerPlayer p = TestHost.player("BossD");
        BlockPos gate = gateOwner(p, -64000);
        RealmBoss ev = open("stellarite");
        stepIn(p, gate);
        TestHost.console("tick 2");
        p.m_150109_().m_6211_();
        p.m_150109_().m_6836_(2, new ItemStack(ItemRegistry.stellariteIngot.get(), 5));
        p.f_36078_ = 7;
        var seraphiel = (dev.elsazo.boss.seraphiel.SeraphielEntity) ev.getBoss(
                RealmTeleport.getRealmLevel(TestHost.server(), BossType.STELLARITE));
        seraphiel.hurtPlayer(p, 10_000f);
        assertFalse(p.m_6084_());
        assertFalse(ev.isFighter(p.m_20148_()), "a dead fighter leaves the wave");
        assertTrue(p.m_150109_().m_7983_(), "the inventory is put aside, nothing drops");
        ServerPlayer back = TestHost.server().m_6846_().m_11236_(p, false);
        assertEquals(5, back.m_150109_().m_8020_(2).m_41613_());
        assertEquals(7, back.f_36078_);
        // With a return point on record the respawn goes to the player's own zone.
        assertEquals(net.minecraft.world.level.Level.f_46428_, back.m_9236_().m_46472_());
        assertTrue(back.m_20182_().m_82554_(Vec3.m_82512_(gate)) < 8, "respawned at home");
        assertFalse(BossSaveData.get(TestHost.server()).returnPoints.containsKey(back.m_20148_()));
    }

    @Test
    void breakingTheMiddleOfAStackLeavesTheBlocksAroundItClaimed() {
        ServerPlayer p = TestHost.player("BossStack");
        BlockPos gate = gateOwner(p, -58000);
        RealmBoss ev = open("stellarite");
        stepIn(p, gate);
        TestHost.console("tick 2");
        ServerLevel realm = RealmTeleport.getRealmLevel(TestHost.server(), BossType.STELLARITE);
        BlockPos low = p.m_20183_().m_7918_(2, 0, 0);
        for (int i = 0; i < 3; i++) assertFalse(place(realm, low.m_6630_(i), net.minecraft.world.level.block.Blocks.f_50069_, p));
        var breaking = new net.minecraftforge.event.level.BlockEvent.BreakEvent(realm, low.m_7494_(), realm.m_8055_(low.m_7494_()), p);
        assertFalse(net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(breaking));
        assertFalse(ev.isClaimed(low.m_7494_()));
        // The blocks above and below are separate blocks: still the fighter's to break, and cleared with the arena.
        assertTrue(ev.isClaimed(low));
        assertTrue(ev.isClaimed(low.m_6630_(2)));
    }

    @Test
    void theLastMinuteEnragesAndTheTimeoutLosesTheWave() {
        ServerPlayer p = TestHost.player("BossE");
        BlockPos gate = gateOwner(p, -62000);
        long fight = dev.elsazo.CommonConfig.fightMinutes.get();
        dev.elsazo.CommonConfig.fightMinutes.set(1);
        try {
            RealmBoss ev = open("stellarite");
            stepIn(p, gate);
            String out = TestHost.console("tick 2");
            assertTrue(ev.isEnraged(), "a one-minute fight is all last minute");
            assertTrue(out.contains("Seraphiel is enraged!"), out);
            BossEntity.BossState boss = ev.getBoss(RealmTeleport.getRealmLevel(TestHost.server(), BossType.STELLARITE));
            assertTrue(((dev.elsazo.boss.seraphiel.SeraphielEntity) boss).isEnraged());
            for (int i = 0; i < 12 && ev.getPhase() == RealmBoss.Phase.FIGHT; i++) {
                // A strong absorption shield (as from a potion) keeps the fighter standing through the attacks.
                p.m_21153_(p.m_21233_());
                p.m_7911_(1_000_000f);
                TestHost.console("tick 100");
            }
            assertTrue(ev.isFighter(p.m_20148_()), "the fighter stood to the end");
            assertEquals(RealmBoss.Phase.ENDING, ev.getPhase());
        } finally {
            dev.elsazo.CommonConfig.fightMinutes.set((int) fight);
        }
    }
}
