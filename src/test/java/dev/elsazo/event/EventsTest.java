/*
 * Tests the mod's event handlers by posting Forge events directly, or by running console ticks on
 * the shared TestHost server, and then asserting on cancellation, lists or world state. Zone state
 * lives in ZoneManager and persists across tests. foreignWard() therefore reuses one zone per
 * owner and puts it back to full integrity and not breached before each use. Tests that change
 * global state (time of day, cleaning mode, AutoRestart fields, a ward's breach) restore it before
 * returning, so the tests can run in any order.
 */
package dev.elsazo.event;

import static dev.elsazo.TestHost.breakCancelled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.admin.AutoRestart;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.EntityRegistry;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.registry.RecipeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;

/** Ward protection, unbreakable cores (and the cleaning-mode exceptions) and kept items, Blood Moon, recipes, auto restart, ProjectE attacks. */
class EventsTest {
    private static final BlockPos WARD = new BlockPos(21000, 64, 21000);

    /**
     * Creates the owner's zone only if ZoneManager has none yet, so a second call for the same
     * owner returns the existing zone and ignores at.
     */
    private static ZoneState foreignWard(UUID owner, BlockPos at) {
        ZoneManager zm = ZoneManager.get(TestHost.server());
        ZoneState z = zm.getZone(owner);
        if (z == null) {
            z = new ZoneState(owner, Level.f_46428_, at, 33, zm.now(), zm.now());
            z.wardTier = 1;
            zm.addZone(z);
        }
        // The hp and breach are reset even on a reused zone, because earlier tests, such as the
        // Blood Moon one, lower the hp or breach the ward.
        z.wardHp = WardGuard.getMaxIntegrity(TestHost.server(), z);
        z.wardBreachedUntil = 0;
        return z;
    }

    @Test
    void wardStopsStrangersButNotAlliesOrTheOwner() {
        UUID owner = PlayerIdentity.getPlayerUuid(TestHost.player("EvtOwner"));
        ZoneState ward = foreignWard(owner, WARD);
        ServerPlayer stranger = TestHost.player("EvtStranger");
        // Offset (5, 0, 5) lies within the ward. Offset (40, 0, 0), used below, lies outside it,
        // as the assertion at that position shows.
        BlockPos inside = WARD.m_7918_(5, 0, 5);
        BlockState stone = Blocks.f_50069_.m_49966_();
        // The handler prints a line naming the player when it refuses the break, and the test
        // captures that output to check it.
        String out = TestHost.printed(() -> assertTrue(breakCancelled(stranger, inside, stone)));
        assertTrue(out.contains("[EvtStranger"), out);
        stranger.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41905_));
        PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(stranger, InteractionHand.MAIN_HAND, inside,
                new BlockHitResult(Vec3.m_82512_(inside), Direction.UP, inside, false));
        MinecraftForge.EVENT_BUS.post(click);
        // Using an item on a block inside the ward is denied, not just breaking there.
        assertEquals(Event.Result.DENY, click.getUseItem());

        assertFalse(breakCancelled(stranger, WARD.m_7918_(40, 0, 0), stone));
        assertFalse(breakCancelled(TestHost.player("EvtOwner"), inside, stone));
        ServerPlayer ally = TestHost.player("EvtAlly");
        // Default rights still block breaking (next assert). Only breakAllowed lets the ally
        // break.
        AccessSettings rights = new AccessSettings("EvtAlly");
        ward.allies.put(PlayerIdentity.getPlayerUuid(ally), rights);
        assertTrue(breakCancelled(ally, inside, stone));
        rights.breakAllowed = true;
        assertFalse(breakCancelled(ally, inside, stone));

        // explosions keep every block inside a ward; a ward that is down still stops strangers building
        List<BlockPos> blast = new ArrayList<>(List.of(inside, WARD.m_7918_(40, 0, 0)));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(TestHost.overworld(), new Explosion(), blast, new ArrayList<>()));
        // The handler removes from the blast list only the positions inside a ward. The list is
        // mutable for that reason, and List.of alone would not be.
        assertEquals(List.of(WARD.m_7918_(40, 0, 0)), blast);
        // A breach time in the future counts as the ward being down. Breaking is then allowed, but
        // placing a block is still cancelled.
        ward.wardBreachedUntil = ZoneManager.get(TestHost.server()).now() + 10_000;
        assertFalse(breakCancelled(stranger, inside, stone));
        BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(TestHost.overworld(), inside, Blocks.f_50016_.m_49966_()), stone, stranger);
        MinecraftForge.EVENT_BUS.post(place);
        assertTrue(place.isCanceled());
        // Clears the breach so the shared zone is back up for later use.
        ward.wardBreachedUntil = 0;
    }

    @Test
    void pistonOutsideAWardCannotPushBlocksIntoIt() {
        foreignWard(PlayerIdentity.getPlayerUuid(TestHost.player("EvtOwner")), WARD);
        ServerLevel level = TestHost.overworld();
        // The piston faces east toward the ward with two stone blocks in front. A false result and
        // unmoved stone show the push was refused.
        BlockPos piston = WARD.m_7918_(-19, 0, 0);
        BlockState east = Blocks.f_50039_.m_49966_().m_61124_(PistonBaseBlock.f_52588_, Direction.EAST);
        level.m_7731_(piston, east, 3);
        level.m_7731_(piston.m_122030_(1), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(piston.m_122030_(2), Blocks.f_50069_.m_49966_(), 3);
        assertFalse(Blocks.f_50039_.m_8133_(east, level, piston, 0, 0));
        assertEquals(Blocks.f_50069_, level.m_8055_(piston.m_122030_(2)).m_60734_());
        // Turned away from the ward, the same piston pushes.
        BlockState west = east.m_61124_(PistonBaseBlock.f_52588_, Direction.WEST);
        level.m_7731_(piston, west, 3);
        level.m_7731_(piston.m_122024_(), Blocks.f_50069_.m_49966_(), 3);
        // Turned west, with stone in front on that side, the piston succeeds. Three ticks later
        // the neighbouring cell is air and the stone sits two cells out.
        assertTrue(Blocks.f_50039_.m_8133_(west, level, piston, 0, 0));
        TestHost.console("tick 3");
        assertTrue(level.m_8055_(piston.m_122024_()).m_60795_());
        assertEquals(Blocks.f_50069_, level.m_8055_(piston.m_122025_(2)).m_60734_());
    }

    @Test
    void cleaningModePassesWardsAndWipesAZoneOnlyOnASneakBreakOfItsCore() {
        ServerPlayer admin = TestHost.player("EvtCleaner");
        // The admin is given operator rights and creative mode before "cleaning on", and the
        // finally block undoes all three.
        TestHost.server().m_6846_().m_5749_(admin.m_36316_());
        admin.m_143403_(GameType.CREATIVE);
        TestHost.as("EvtCleaner", "elsazo cleaning on");
        try {
            UUID owner = UUID.randomUUID();
            BlockPos core = new BlockPos(21800, 64, 21800);
            ZoneState zone = foreignWard(owner, core);
            BlockState coreState = BlockRegistry.coreBlock.get().m_49966_();
            // In cleaning mode, a normal block inside someone else's ward breaks freely.
            assertFalse(breakCancelled(admin, core.m_7918_(3, 0, 3), Blocks.f_50069_.m_49966_()));
            // Breaking the core without sneaking is cancelled and leaves the zone's core in place.
            assertTrue(breakCancelled(admin, core, coreState));
            assertTrue(ZoneManager.get(TestHost.server()).hasCore(owner));
            admin.m_20260_(true);
            // While sneaking, the break is still cancelled, but the zone loses its core.
            assertTrue(breakCancelled(admin, core, coreState));
            assertFalse(ZoneManager.get(TestHost.server()).hasCore(owner));
            // A core block one step away from the zone's core is not cancelled, and the audit log
            // records that break with its position.
            assertFalse(breakCancelled(admin, core.m_7918_(0, 0, 1), coreState));
            List<String> log = ZoneManager.get(TestHost.server()).getAuditLog();
            assertTrue(log.get(log.size() - 1).contains("cleaning: EvtCleaner broke elsazo:core at 21800, 64, 21801"), log.get(log.size() - 1));
        } finally {
            admin.m_20260_(false);
            TestHost.as("EvtCleaner", "elsazo cleaning off");
            admin.m_143403_(GameType.SURVIVAL);
        }
    }

    @Test
    void coresAndChestsStandAndCoreItemsAreKeptThroughDeath() {
        ServerPlayer p = TestHost.player("EvtMiner");
        BlockPos at = new BlockPos(21100, 64, 21100);
        // Both breaks are cancelled at a position the test never gives a zone.
        assertTrue(breakCancelled(p, at, BlockRegistry.coreBlock.get().m_49966_()));
        assertTrue(breakCancelled(p, at, BlockRegistry.chestBlocks.get(ChestTier.BASIC).get().m_49966_()));

        ServerLevel level = TestHost.overworld();
        level.m_7731_(at, BlockRegistry.chestBlocks.get(ChestTier.BASIC).get().m_49966_(), 3);
        level.m_7731_(at.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        List<BlockPos> hit = new ArrayList<>(List.of(at, at.m_7494_()));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, new Explosion(), hit, new ArrayList<>()));
        // The chest is dropped from the blast list and the stone above it stays, so explosions
        // spare chests too.
        assertEquals(List.of(at.m_7494_()), hit);

        List<ItemEntity> drops = new ArrayList<>(List.of(
                new ItemEntity(level, 0, 64, 0, new ItemStack(ItemRegistry.coreItem.get())),
                new ItemEntity(level, 0, 64, 0, new ItemStack(Items.f_42416_))));
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(p, new DamageSource(Holder.m_205709_(new DamageType("generic", 0f))), drops, 0, false));
        // Only the core item is taken out of the death drops. The other stack remains.
        assertEquals(1, drops.size());
        p.m_150109_().m_6211_();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
        // The inventory is cleared first, so the core item found after respawn must come from the
        // respawn handler.
        assertTrue(p.m_150109_().m_36063_(new ItemStack(ItemRegistry.coreItem.get())));
    }

    @Test
    void bloodMoonWarnsRisesWeakensWardsAndSetsTheNextDate() {
        ServerLevel over = TestHost.overworld();
        long saved = over.m_46468_();
        // Day index after the current one. Times are set as day*24000 plus an offset within that
        // day.
        long day = saved / 24000L + 1;
        ZoneState ward = foreignWard(PlayerIdentity.getPlayerUuid(TestHost.player("EvtMoonOwner")), new BlockPos(21500, 64, 21500));
        long full = ward.wardHp;
        over.m_8615_(day * 24000L + 11600L);
        // "next 0" makes the coming night a Blood Moon. One tick at offset 11600 should give only
        // the warning, and one at offset 12600 starts it.
        TestHost.console("elsazo bloodmoon next 0");
        String warned = TestHost.console("tick 1");
        assertFalse(BloodMoonEvent.get(TestHost.server()).active);
        over.m_8615_(day * 24000L + 12600L);
        String risen = TestHost.console("tick 1");
        assertTrue(BloodMoonEvent.get(TestHost.server()).active);
        // Ward hp is cut to at most floor(full * wardHpLeft) when the moon rises.
        assertTrue(ward.wardHp <= (long) Math.floor(full * BloodMoonEvent.wardHpLeft), ward.wardHp + " of " + full);
        assertTrue(TestHost.console("elsazo bloodmoon").contains("The Blood Moon is up."));
        // a naturally spawned monster (one that ticks itself away here, so it is not added) gets a twin next to it
        Mob monster = dev.elsazo.boss.BossRegistry.starWardenEntity.get().m_20615_(over);
        monster.m_6034_(21600, 70, 21600);
        MinecraftForge.EVENT_BUS.post(new MobSpawnEvent.FinalizeSpawn(monster, over, MobSpawnType.NATURAL));
        TestHost.console("tick 1");
        // The original monster is never added to the level, so the single mob found in this box is
        // the twin spawned by the handler.
        List<Mob> twins = over.m_6443_(Mob.class, new AABB(21590, 60, 21590, 21610, 80, 21610), e -> e.m_6095_() == monster.m_6095_());
        assertEquals(1, twins.size());
        // The twin is removed so it does not linger in the shared world.
        twins.forEach(Mob::m_146870_);
        over.m_8615_(day * 24000L + 23500L);
        TestHost.console("tick 1");
        assertFalse(BloodMoonEvent.get(TestHost.server()).active);
        // After it ends at offset 23500, the next Blood Moon is rescheduled within [minNights,
        // maxNights] nights.
        long next = BloodMoonEvent.get(TestHost.server()).nightsUntilNext(TestHost.server());
        assertTrue(next >= BloodMoonEvent.minNights && next <= BloodMoonEvent.maxNights, "next " + next);
        // Time is restored before the message asserts, so a failed assert does not leave the world
        // at a changed time.
        over.m_8615_(saved);
        assertTrue(warned.contains(net.minecraft.network.chat.Component.m_237115_("message.elsazo.bloodmoon.warn").getString()), warned);
        assertTrue(risen.contains(net.minecraft.network.chat.Component.m_237115_("message.elsazo.bloodmoon.rise").getString()), risen);
    }

    /** Login grants the mod's crafting recipes; `reload` with a world data pack added grants its elsazo crafting
     *  recipe to every player online, not its recipe of another namespace nor the super crafting recipes. */
    @Test
    void loginAndReloadUnlockTheModsCraftingRecipesOnly() throws Exception {
        ServerPlayer p = TestHost.player("EvtCrafter");
        ServerPlayer other = TestHost.player("EvtCrafter2");
        var manager = TestHost.server().m_129894_();
        var crafting = manager.m_44051_().stream().filter(r -> r.m_6423_().m_135827_().equals("elsazo")
                && r.m_6671_() == net.minecraft.world.item.crafting.RecipeType.f_44107_).toList();
        // Exactly 11 elsazo recipes of the vanilla crafting type. Granting them again returns 0
        // because login already gave them.
        assertEquals(11, crafting.size());
        assertEquals(0, p.m_7281_(crafting));
        var superCrafting = manager.m_44013_(RecipeRegistry.superCraftingType.get());
        // The same shapeless recipe is written under two namespaces in a world data pack, and
        // "reload" loads it.
        Path data = TestHost.server().m_6237_().toPath().resolve("datapacks/evt/data");
        for (String namespace : List.of("elsazo", "evtother")) {
            Files.createDirectories(data.resolve(namespace + "/recipes"));
            Files.writeString(data.resolve(namespace + "/recipes/evt_pack.json"), "{\"type\": \"minecraft:crafting_shapeless\","
                    + " \"ingredients\": [{\"item\": \"minecraft:dirt\"}, {\"item\": \"minecraft:diamond\"}], \"result\": {\"item\": \"minecraft:diamond\"}}");
        }
        TestHost.console("reload");
        var added = List.of(manager.m_44043_(new ResourceLocation("elsazo", "evt_pack")).orElseThrow());
        // The new elsazo recipe was already granted to both online players on reload. The evtother
        // copy was not, so granting it yields 1.
        assertEquals(0, p.m_7281_(added));
        assertEquals(0, other.m_7281_(added));
        assertEquals(1, p.m_7281_(List.of(manager.m_44043_(new ResourceLocation("evtother", "evt_pack")).orElseThrow())));
        // Super crafting recipes were never granted, so all of them are new.
        assertEquals(superCrafting.size(), p.m_7281_(superCrafting));
    }

    @Test
    void autoRestartWarnsBeforeTheWeeklyStop() {
        // The restart is set for five minutes from now, truncated to the minute, on today's
        // weekday. resetSchedule() must run after the fields change so the new time is used.
        LocalDateTime at = LocalDateTime.now().plusMinutes(5);
        AutoRestart.enabled = true;
        AutoRestart.restartDay = at.getDayOfWeek();
        AutoRestart.restartTime = at.toLocalTime().withSecond(0).withNano(0);
        AutoRestart.resetSchedule();
        String out = TestHost.console("tick 20");
        // Defaults are restored and the feature is switched off before asserting, so a failure
        // does not leave a restart scheduled.
        AutoRestart.restartDay = java.time.DayOfWeek.SUNDAY;
        AutoRestart.restartTime = java.time.LocalTime.of(4, 0);
        AutoRestart.resetSchedule();
        AutoRestart.enabled = false;
        assertTrue(out.contains(net.minecraft.network.chat.Component.m_237110_("message.elsazo.restart.warn", 5L).getString()), out);
        assertTrue(TestHost.server().m_130010_());
    }

    @Test
    void projectEPlayerAttacksSpareTheModsOwnMobs() {
        ServerLevel level = TestHost.overworld();
        LivingEntity dummy = EntityRegistry.trainingDummy.get().m_20615_(level);
        DamageSource projectE = new DamageSource(new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("projecte", "player_attack")), new DamageType("player", 0.1f)));
        // The damage type's key namespace is "projecte", so the attack on the mod's training dummy
        // is cancelled.
        LivingAttackEvent hit = new LivingAttackEvent(dummy, projectE, 10f);
        MinecraftForge.EVENT_BUS.post(hit);
        assertTrue(hit.isCanceled());
        DamageSource plain = new DamageSource(new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("minecraft", "player_attack")), new DamageType("player", 0.1f)));
        // Same path and damage type under the "minecraft" namespace: not cancelled, so the handler
        // goes by the key's namespace.
        LivingAttackEvent other = new LivingAttackEvent(dummy, plain, 10f);
        MinecraftForge.EVENT_BUS.post(other);
        assertFalse(other.isCanceled());
    }
}
