package dev.elsazo.ultima;

import static dev.elsazo.TestHost.noUltima;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.client.ultima.UltimaEvents;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.UltimaModePacket;
import dev.elsazo.ultima.rift.RiftActionPacket;
import dev.elsazo.ultima.rift.RiftData;
import dev.elsazo.ultima.rift.RiftEntity;
import dev.elsazo.ultima.rift.RiftManager;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.BlockEvent;

/** The one Ultima, its souls and Soul Chest, the obelisk, its strikes, the rift, /ultima and the mode packet. */
class UltimaTest {
    private static final BlockPos BASE = new BlockPos(30_000, 64, 0);

    /** The player picks up a blank Ultima in mode m; its first inventory tick forges it. */
    private static ItemStack wield(ServerPlayer p, int mode) {
        ItemStack stack = new ItemStack(ModItems.ULTIMA_ITEM.get());
        stack.m_41784_().m_128405_("UltimaMode", mode);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_6883_(stack, p.m_9236_(), p, 0, true);
        return stack;
    }

    private static ServerPlayer at(String name, BlockPos pos) {
        ServerPlayer p = TestHost.player(name);
        p.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        p.m_21153_(p.m_21233_());
        return p;
    }


    /** A Soul Chest placed by the player inside a zone of their own. */
    private static BlockPos soulChest(ServerPlayer p, BlockPos core) {
        ZoneManager.get(TestHost.server()).addZone(new ZoneState(PlayerIdentity.getPlayerUuid(p), Level.f_46428_, core, 32, 0, 0));
        BlockPos pos = core.m_7918_(1, 0, 1);
        ItemStack stack = new ItemStack(ModItems.SOUL_CHEST_ITEM.get());
        p.m_21008_(InteractionHand.OFF_HAND, stack);
        stack.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.OFF_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        return pos;
    }

    @Test
    void oneUltimaACopyDiesAndTheKillerTakesIt() {
        noUltima(() -> {
            ServerPlayer a = at("UltHolder", BASE);
            ServerPlayer b = at("UltRival", BASE.m_7918_(2, 0, 0));
            ItemStack held = wield(a, 0);
            SoulLedger l = SoulLedger.load(TestHost.server());
            assertTrue(l.active && UltimaManager.isGenuineHeld(a, held));
            assertFalse(UltimaManager.isAvailable(TestHost.server()));
            // a second one, or a copy of the first, dies on its first tick
            ItemStack second = wield(b, 0);
            assertTrue(second.m_41619_());
            ItemStack copy = held.m_41777_();
            copy.m_41720_().m_6883_(copy, b.m_9236_(), b, 1, false);
            assertTrue(copy.m_41619_());
            // it can't be dropped
            assertFalse(held.m_41720_().onDroppedByPlayer(held, a));
            // killed by b, the holder loses it and b holds the one genuine copy
            a.m_6469_(a.m_269291_().m_269075_(b), 1000f);
            assertEquals(PlayerIdentity.getPlayerUuid(b), l.holder);
            assertTrue(b.m_150109_().f_35974_.stream().anyMatch(s -> UltimaManager.isGenuineHeld(b, s)));
            assertFalse(a.m_150109_().f_35974_.stream().anyMatch(UltimaManager::isUltima));
        });
    }

    @Test
    void soulChestReapingAndFreeing() {
        noUltima(() -> {
            ServerPlayer reaper = at("UltReaper", BASE.m_7918_(200, 0, 0));
            ServerPlayer victim = at("UltVictim", BASE.m_7918_(202, 0, 0));
            ServerPlayer other = at("UltOther", BASE.m_7918_(204, 0, 0));
            BlockPos chest = soulChest(reaper, BASE.m_7918_(200, 0, 40));
            SoulLedger l = SoulLedger.load(TestHost.server());
            assertEquals(chest, l.chests.get(PlayerIdentity.getPlayerUuid(reaper)).pos());
            // only its owner may break the chest
            assertTrue(TestHost.breakCancelled(other, chest, TestHost.overworld().m_8055_(chest)));

            // a kill with the scythe reaps the victim's soul
            wield(reaper, 1);
            victim.m_6469_(victim.m_269291_().m_269075_(reaper), 1000f);
            assertTrue(l.hasVictim(PlayerIdentity.getPlayerUuid(victim)));
            UUID soul = l.souls.keySet().iterator().next();

            // carried by another, the soul can't be freed by them; handed to its victim, it is
            UltimaManager.claimFreeSoul(other, soul);
            ItemStack item = other.m_150109_().f_35974_.stream().filter(UltimaManager::isSoul).findFirst().orElseThrow();
            item.m_41720_().m_7203_(other.m_9236_(), other, InteractionHand.MAIN_HAND);
            assertTrue(l.hasVictim(PlayerIdentity.getPlayerUuid(victim)));
            UltimaManager.handSoulTo(other, victim, item);
            ItemStack own = victim.m_150109_().f_35974_.stream().filter(UltimaManager::isSoul).findFirst().orElseThrow();
            victim.m_21008_(InteractionHand.MAIN_HAND, own);
            own.m_41720_().m_7203_(victim.m_9236_(), victim, InteractionHand.MAIN_HAND);
            assertFalse(l.hasVictim(PlayerIdentity.getPlayerUuid(victim)));
        });
    }

    @Test
    void obeliskShowsTheHolder() {
        noUltima(() -> {
            ServerPlayer p = at("UltObelisk", BASE.m_7918_(400, 0, 0));
            wield(p, 0);
            BlockPos pos = BASE.m_7918_(400, 0, 5);
            TestHost.overworld().m_46597_(pos, ModItems.OBELISK.get().m_49966_());
            // The hall takes the new holder on its once-a-second check; then every obelisk refreshes within 100 ticks.
            TestHost.console("tick 20");
            TestHost.console("tick 100");
            String[] lines = ((ObeliskBlock.ObeliskBlockEntity) TestHost.overworld().m_7702_(pos)).getLines();
            assertEquals("ULTIMA", lines[0]);
            assertTrue(lines[1].contains("UltObelisk"), lines[1]);
        });
    }

    @Test
    void swordStrikeTakesAllHealthOncePerSecond() {
        noUltima(() -> {
            ServerPlayer p = at("UltStriker", BASE.m_7918_(600, 0, 0));
            ServerPlayer t = at("UltTarget", BASE.m_7918_(601, 0, 0));
            ServerPlayer u = at("UltTarget2", BASE.m_7918_(601, 0, 1));
            wield(p, 0);
            AttackEntityEvent hit = new AttackEntityEvent(p, t);
            MinecraftForge.EVENT_BUS.post(hit);
            assertTrue(hit.isCanceled());
            assertTrue(t.m_21224_());
            // a second swing within a second does nothing
            MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, u));
            assertEquals(u.m_21233_(), u.m_21223_());
            // in bow mode a short draw looses a homing bolt, which strikes the target ahead
            ServerPlayer ahead = at("UltTarget3", BASE.m_7918_(600, 0, 6));
            ItemStack bow = p.m_21205_();
            bow.m_41784_().m_128405_("UltimaMode", 2);
            bow.m_41720_().m_5551_(bow, p.m_9236_(), p, 72_000 - 5);
            assertFalse(p.m_284548_().m_45976_(SoulProjectile.class, new AABB(p.m_20183_()).m_82400_(3)).isEmpty());
            TestHost.console("tick 2");
            assertTrue(ahead.m_21223_() < ahead.m_21233_());
        });
    }

    @Test
    void scytheSoulBurnCallsWraithsThenCoolsDown() {
        noUltima(() -> {
            ServerPlayer p = at("UltScythe", BASE.m_7918_(700, 0, 0));
            soulChest(p, BASE.m_7918_(700, 0, 40));
            ItemStack scythe = wield(p, 1);
            SoulLedger l = SoulLedger.load(TestHost.server());
            l.scytheCooldown = 0;
            // too few free souls: refused at the start of the charge
            assertTrue(TestHost.printed(() -> scythe.m_41720_().m_5929_(p.m_9236_(), p, scythe, 72_000)).contains("This needs 5 free souls; you have 0."));
            for (int i = 0; i < 5; i++) l.addSoul(new SoulLedger.SoulEntry(UUID.randomUUID(), UUID.randomUUID(), "Lost" + i, "UltScythe", 0));
            scythe.m_41720_().m_5929_(p.m_9236_(), p, scythe, 72_000);
            scythe.m_41720_().m_5929_(p.m_9236_(), p, scythe, 72_000 - UltimaScythe.SOUL_BURN_TICKS);
            assertEquals(5, p.m_284548_().m_45976_(SoulWisp.class, new AABB(p.m_20183_()).m_82400_(5)).size());
            assertTrue(l.souls.values().stream().noneMatch(SoulLedger.SoulEntry::isFree));
            assertTrue(TestHost.printed(() -> scythe.m_41720_().m_5929_(p.m_9236_(), p, scythe, 72_000)).contains("The Scythe is ready again in"));
            UltimaScythe.releaseWraiths(TestHost.server(), p.m_20148_());
        });
    }

    @Test
    void theReaperScaresThoseAroundHalvingTheirReach() {
        noUltima(() -> {
            ServerPlayer p = at("UltReaperMode", BASE.m_7918_(900, 0, 0));
            ServerPlayer near = at("UltScared", BASE.m_7918_(905, 0, 0));
            soulChest(p, BASE.m_7918_(900, 0, 40));
            ItemStack scythe = wield(p, 1);
            SoulLedger l = SoulLedger.load(TestHost.server());
            l.scytheCooldown = 0;
            for (int i = 0; i < UltimaScythe.reaperSoulCost; i++) l.addSoul(new SoulLedger.SoulEntry(UUID.randomUUID(), UUID.randomUUID(), "Lost" + i, "UltReaperMode", 0));
            double reach = near.m_21133_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get());
            p.m_20260_(true);
            scythe.m_41720_().m_5929_(p.m_9236_(), p, scythe, 72_000);
            scythe.m_41720_().m_5929_(p.m_9236_(), p, scythe, 72_000 - UltimaScythe.REAPER_TICKS);
            p.m_20260_(false);
            assertTrue(UltimaScythe.isReaper(p));
            assertTrue(TestHost.printed(() -> TestHost.console("tick 10")).contains("You are Scared."));
            assertTrue(UltimaScythe.isScared(near));
            assertEquals(reach / 2, near.m_21133_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get()), 1e-9);
            // when the Reaper ends the fear lapses and the reach comes back
            TestHost.console("tick " + (UltimaScythe.reaperDurationTicks + 40));
            assertFalse(UltimaScythe.isScared(near));
            assertEquals(reach, near.m_21133_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get()), 1e-9);
        });
    }

    @Test
    void titanChargeOpensARiftAndTheCooldownHolds() {
        noUltima(() -> {
            ServerPlayer p = at("UltTitan", BASE.m_7918_(800, 0, 0));
            soulChest(p, BASE.m_7918_(800, 0, 40));
            ItemStack sword = wield(p, 0);
            RiftData.get(TestHost.server()).cooldownUntil = 0;
            sword.m_41720_().m_5929_(p.m_9236_(), p, sword, 72_000);
            sword.m_41720_().m_5929_(p.m_9236_(), p, sword, 72_000 - 100);
            assertTrue(RiftManager.hasTitan(p));
            RiftManager.openRift(p);
            assertFalse(RiftManager.hasTitan(p));
            ServerLevel level = p.m_284548_();
            assertFalse(level.m_45976_(RiftEntity.class, new AABB(p.m_20183_()).m_82400_(4)).isEmpty());
            // the shared cooldown now refuses a second charge, and says so
            assertTrue(TestHost.printed(() -> assertFalse(RiftManager.canEnterRift(p))).contains("The rift reopens in"));
            // the rift's room: nobody but members may break blocks there
            ServerLevel rift = RiftManager.getRiftLevel(TestHost.server());
            assertNotNull(rift);
            BlockPos inRoom = new BlockPos(RiftManager.ROOM_MIN_X + 5, RiftManager.FLOOR_Y + 1, RiftManager.ROOM_MIN_Z + 5);
            ServerPlayer stranger = at("UltStranger", BASE.m_7918_(810, 0, 0));
            BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(rift, inRoom, rift.m_8055_(inRoom), stranger);
            MinecraftForge.EVENT_BUS.post(breaking);
            assertTrue(breaking.isCanceled());

            // the owner steps through: the Ultima waits in the Soul Chest, and comes back on return
            RiftEntity gate = level.m_45976_(RiftEntity.class, new AABB(p.m_20183_()).m_82400_(4)).get(0);
            // the room follows the Ultima's holder (checked once a second)
            TestHost.console("tick 20");
            RiftManager.enterRift(p, gate);
            assertTrue(RiftManager.isInRift(p));
            assertEquals(SoulLedger.SoulLocation.CHEST, SoulLedger.load(TestHost.server()).where);
            // from the panel the owner adds a member by name (a wrong name is answered) and lets them build
            assertTrue(TestHost.printed(() -> TestHost.send(p, new RiftActionPacket(RiftActionPacket.Action.ADD, new UUID(0, 0), false, "NoSuchUlt")))
                    .contains("No player named NoSuchUlt is online."));
            TestHost.client(p, () -> {
                TestHost.click(p, RiftManager.CORE_POS);
                TestHost.type("UltStranger");
                TestHost.press("Add");
                TestHost.press("Build");
            });
            BlockEvent.BreakEvent member = new BlockEvent.BreakEvent(rift, inRoom, rift.m_8055_(inRoom), stranger);
            MinecraftForge.EVENT_BUS.post(member);
            assertFalse(member.isCanceled());
            RiftManager.returnFromRift(p);
            // checked every 10 ticks per player
            TestHost.console("tick 10");
            assertFalse(RiftManager.isInRift(p));
            assertTrue(p.m_150109_().f_35974_.stream().anyMatch(s -> UltimaManager.isGenuineHeld(p, s)));
        });
    }

    @Test
    void aStashStackTossedInTheRiftThatOnlyPartlyFitsBackDropsWhole() {
        ServerPlayer p = TestHost.player("UltToss");
        ServerLevel rift = RiftManager.getRiftLevel(TestHost.server());
        p.m_8999_(rift, RiftManager.ROOM_MIN_X + 5, RiftManager.FLOOR_Y + 1, RiftManager.ROOM_MIN_Z + 5, 0f, 0f);
        try {
            // Room for four more gems, on the stack of sixty.
            for (int i = 1; i < 36; i++) p.m_150109_().m_6836_(i, new ItemStack(dev.elsazo.registry.ItemRegistry.storageGemBlock.get(), 64));
            p.m_150109_().m_6836_(0, new ItemStack(dev.elsazo.registry.ItemRegistry.storageGem.get(), 60));
            ItemStack gems = new ItemStack(dev.elsazo.registry.ItemRegistry.storageGem.get(), 16);
            var toss = new net.minecraftforge.event.entity.item.ItemTossEvent(
                    new net.minecraft.world.entity.item.ItemEntity(rift, p.m_20185_(), p.m_20186_(), p.m_20189_(), gems), p);
            MinecraftForge.EVENT_BUS.post(toss);
            // The sixteen drop, and none of them is copied into the inventory as well.
            assertFalse(toss.isCanceled());
            assertEquals(16, toss.getEntity().m_32055_().m_41613_());
            assertEquals(60, p.m_150109_().m_8020_(0).m_41613_());
        } finally {
            p.m_150109_().m_6211_();
            p.m_8999_(TestHost.overworld(), BASE.m_123341_(), BASE.m_123342_(), BASE.m_123343_(), 0f, 0f);
        }
    }

    @Test
    void hallNamesTheHolder() {
        noUltima(() -> {
            assertTrue(TestHost.console("ultima 100").contains("Ultima Hall"));
            ServerPlayer p = at("UltFamous", BASE.m_7918_(1000, 0, 0));
            wield(p, 0);
            // the hall looks at the holder once a second
            TestHost.console("tick 21");
            assertTrue(TestHost.console("ultima").contains("Now: UltFamous"));
        });
    }

    @Test
    void modePacketAndScreen() {
        noUltima(() -> {
            ServerPlayer p = at("UltModes", BASE.m_7918_(1200, 0, 0));
            ItemStack held = wield(p, 0);
            // the settings key (registered with the mod's keys) opens the mode screen on the holder's client; Bow is pressed there
            net.minecraftforge.client.event.RegisterKeyMappingsEvent keys = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
            dev.elsazo.client.ClientRegistrationEvents.onRegisterKeyMappings(keys);
            assertTrue(keys.getKeys().contains(dev.elsazo.client.stellar.KeyBindings.SETTINGS_KEY));
            var bus = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
            bus.register(dev.elsazo.client.stellar.KeyBindings.class);
            assertInstanceOf(UltimaEvents.UltimaScreen.class, TestHost.client(p, () -> {
                bus.post(new net.minecraftforge.client.event.InputEvent.Key(org.lwjgl.glfw.GLFW.GLFW_KEY_G, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0));
                TestHost.press("Bow");
                // in bow mode (the server's Ultima, which it keeps in hotbar slot 3, reaching the client with its next tick,
                // and picked there) the client marks the creature in front, and the client's glow mixin outlines it;
                // the client's player is where the server's walked to (200 east), facing as it turned (west)
                var mc = Minecraft.m_91087_();
                p.m_7678_(p.m_20185_() + 200, p.m_20186_(), p.m_20189_(), 90f, 0f);
                TestHost.console("tick 1");
                mc.f_91074_.m_150109_().f_35977_ = 2;
                var mob = new net.minecraft.world.entity.EntityType<>(net.minecraft.world.entity.monster.Slime::new,
                        net.minecraft.world.entity.MobCategory.MONSTER, 1f, 1f, false).m_20615_(mc.f_91073_);
                mob.m_6034_(p.m_20185_() - 6, p.m_20186_() + 1, p.m_20189_());
                mc.f_91073_.m_7967_(mob);
                bus.register(UltimaEvents.class);
                bus.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.END));
                assertTrue(mc.shouldEntityAppearGlowing(mob));
            }));
            assertEquals(UltimaItem.Mode.BOW, UltimaItem.getMode(held));
            // an out-of-range mode is clamped
            TestHost.send(p, new UltimaModePacket(9));
            assertEquals(2, SoulLedger.load(TestHost.server()).mode);
            // a copy that is not the genuine one changes nothing
            ItemStack fake = new ItemStack(ModItems.ULTIMA_ITEM.get());
            ServerPlayer q = at("UltModes2", BASE.m_7918_(1202, 0, 0));
            q.m_21008_(InteractionHand.MAIN_HAND, fake);
            TestHost.send(q, new UltimaModePacket(1));
            assertEquals(2, SoulLedger.load(TestHost.server()).mode);

        });
    }

    @Test
    void soulChestPlacementReapingNeedsAChestAndTheRecipeWaits() {
        noUltima(() -> {
            ServerPlayer p = at("UltRules", BASE.m_7918_(1400, 0, 0));
            ServerPlayer v = at("UltRulesVictim", BASE.m_7918_(1401, 0, 0));
            // a Soul Chest outside one's zone is refused; a second one too
            ItemStack chest = new ItemStack(ModItems.SOUL_CHEST_ITEM.get());
            p.m_21008_(InteractionHand.OFF_HAND, chest);
            BlockPos out = BASE.m_7918_(1400, 0, 100);
            assertTrue(TestHost.printed(() -> chest.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.OFF_HAND,
                    new BlockHitResult(Vec3.m_82512_(out), Direction.UP, out, false)))).contains("only be placed inside your own zone"));
            // reaping without a chest takes no soul
            wield(p, 1);
            assertTrue(TestHost.printed(() -> v.m_6469_(v.m_269291_().m_269075_(p), 1000f)).contains("you have no Soul Chest in your zone"));
            assertFalse(SoulLedger.load(TestHost.server()).hasVictim(PlayerIdentity.getPlayerUuid(v)));
            BlockPos core = BASE.m_7918_(1400, 0, 40);
            soulChest(p, core);
            assertTrue(TestHost.printed(() -> soulChest(p, core)).contains("You already have a Soul Chest placed"));

            // while the Ultima exists the super crafting table withholds its recipe
            BlockPos table = BASE.m_7918_(1400, 0, -5);
            TestHost.overworld().m_46597_(table, dev.elsazo.registry.BlockRegistry.superCraftingTableBlock.get().m_49966_());
            p.m_6034_(table.m_123341_() + 1, 64, table.m_123343_());
            TestHost.click(p, table);
            var menu = (dev.elsazo.crafting.CraftingMenu) p.f_36096_;
            String[] rows = {"BBB", "BCB", "BSB"};
            for (int y = 0; y < 3; y++)
                for (int x = 0; x < 3; x++) {
                    char c = rows[y].charAt(x);
                    String id = c == 'B' ? "celestium_block" : c == 'C' ? "celestium_heart" : "stellarite_heart";
                    menu.m_38853_(1 + y * 8 + x).m_5852_(new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("elsazo", id))));
                }
            assertTrue(menu.m_38853_(0).m_7993_().m_41619_());
            // once there is none, the same grid makes it
            UltimaManager.removeByAdmin(TestHost.server(), "test");
            menu.m_38853_(1).m_5852_(menu.m_38853_(1).m_7993_());
            assertTrue(UltimaManager.isUltima(menu.m_38853_(0).m_7993_()));
        });
    }
}
