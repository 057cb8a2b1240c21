/*
 * Exercises the core block and its zone on the test server. placeCore puts a core down, after
 * which ZoneManager holds a ZoneState for the owner. The tests read that state and edit its
 * timestamps (nextLogAt, newbieUntil, placedAt, starveAt, wardBreachedUntil, wardHp) directly to
 * skip the waiting. open right-clicks the core and returns its ShieldModuleMenu, install drops a
 * module on one of the menu's module slots, and tick runs server ticks through the console so
 * fuel, ward, alarm and camouflage logic runs. Screens are driven through TestHost.client with
 * buttons pressed by label, and every test uses its own players and coordinates.
 */
package dev.elsazo.core;

import static dev.elsazo.TestHost.placeCore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.client.ClientRegistrationEvents;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.CoreSettingsPacket;
import dev.elsazo.network.CoreUpdatePacket;
import dev.elsazo.network.RaidLogResponsePacket;
import dev.elsazo.registry.BlockEntityRegistry;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Cores, their menu and settings, modules, alarms, raid log, wards, stash, camouflage. */
class CoreTest {
    private static ZoneState zone(ServerPlayer p) {
        // Looks the zone up by the same player id the tests compare against
        // CoreBlockEntity.getOwner.
        return ZoneManager.get(TestHost.server()).getZone(p.m_20148_());
    }

    private static long now() {
        // The ZoneManager clock that ZoneState times (nextLogAt, newbieUntil, pickupLockedUntil
        // and the like) are compared against.
        return ZoneManager.get(TestHost.server()).now();
    }

    /** Right-clicks the core block, as the server does, and returns the menu that opened. */
    private static ShieldModuleMenu open(ServerPlayer p, BlockPos pos) {
        TestHost.click(p, pos);
        // Fails the test if the click opened anything other than the core menu, and returns it
        // already cast.
        return assertInstanceOf(ShieldModuleMenu.class, p.f_36096_);
    }

    /** Carries the module onto the menu's module slot (0 ward, 1 alarm, 2 zone, 3 reinforce, 4 camo) as a click does. */
    private static void install(ServerPlayer p, ShieldModuleMenu menu, int slot, Item module) {
        menu.m_142503_(new ItemStack(module));
        // The module index is added to getModuleOffset to reach the menu slot. A hijack view
        // reports -1 there, so install is only meaningful on an owner's menu.
        menu.m_150399_(menu.getModuleOffset() + slot, 0, ClickType.PICKUP, p);
    }

    private static void tick(int n) {
        TestHost.console("tick " + n);
    }

    @Test
    void placingACoreClaimsAZone() {
        ServerPlayer p = TestHost.player("CoreB1");
        BlockPos pos = new BlockPos(36000, 70, 40000);
        // Placement must succeed, and the owner is told in chat that the core was placed.
        String out = TestHost.printed(() -> assertTrue(placeCore(p, pos).m_19077_()));
        assertEquals(BlockRegistry.coreBlock.get(), TestHost.overworld().m_8055_(pos).m_60734_());
        assertEquals(pos, zone(p).pos);
        assertEquals(p.m_20148_(), ((CoreBlockEntity) TestHost.overworld().m_7702_(pos)).getOwner());
        assertTrue(out.contains("[CoreB1] Core placed"), out);
    }

    @Test
    void placementRulesRefuseASecondCoreAnOverlapAndSpawn() {
        ServerPlayer a = TestHost.player("CoreRuleA"), b = TestHost.player("CoreRuleB");
        assertTrue(placeCore(a, new BlockPos(44000, 70, 40000)).m_19077_());
        // A second core from the same owner fails, and the reason goes to his action bar.
        String out = TestHost.printed(() -> assertEquals(InteractionResult.FAIL, placeCore(a, new BlockPos(46000, 70, 40000))));
        assertTrue(out.contains("[CoreRuleA (action bar)]"), out);
        // Another player's core too close to A's zone, then one at world spawn.
        assertEquals(InteractionResult.FAIL, placeCore(b, new BlockPos(44060, 70, 40000)));
        // A spot near the world origin is refused too.
        assertEquals(InteractionResult.FAIL, placeCore(b, new BlockPos(10, 70, 10)));
        // Cores go in the overworld only.
        var nether = TestHost.server().m_129880_(Level.f_46429_);
        // B is moved into the nether to try the core item there.
        b.m_8999_(nether, 44000, 70, 50000, 0f, 0f);
        BlockPos there = new BlockPos(44000, 70, 50000);
        assertEquals(InteractionResult.FAIL, TestHost.use(b, new ItemStack(ItemRegistry.coreItem.get()), there));
        b.m_8999_(TestHost.overworld(), 0, 70, 0, 0f, 0f);
        // None of B's three attempts left a zone behind, and the refused spot near A holds no
        // block.
        assertNull(zone(b));
        assertTrue(TestHost.overworld().m_8055_(new BlockPos(44060, 70, 40000)).m_60795_());
    }

    @Test
    void coreBurnsFuelStarvesAndIsWiped() {
        ServerPlayer p = TestHost.player("CoreB2");
        BlockPos pos = new BlockPos(48000, 70, 40000);
        placeCore(p, pos);
        CoreBlockEntity core = (CoreBlockEntity) TestHost.overworld().m_7702_(pos);
        // Birch logs serve as the core's fuel in this test.
        Item log = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "birch_log"));
        // A hopper may feed only fuel, and take nothing out.
        var hopper = core.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER, Direction.UP)
                .resolve().orElseThrow();
        // The other item comes back whole (count 1), so the hopper face inserted none of it.
        assertEquals(1, hopper.insertItem(0, new ItemStack(net.minecraft.world.item.Items.f_42594_), false).m_41613_());
        // All five logs are taken, while extracting from the same face yields nothing.
        assertTrue(hopper.insertItem(0, new ItemStack(log, 5), false).m_41619_());
        assertTrue(hopper.extractItem(0, 1, false).m_41619_());
        ZoneState zone = zone(p);
        // nextLogAt = 0 makes a log due on the next tick: 5 logs become 4, and nextLogAt moves
        // past now().
        zone.nextLogAt = 0;
        tick(1);
        assertEquals(4, core.countFuel());
        assertFalse(zone.isStarving());
        assertTrue(zone.nextLogAt > now());
        long chunk = new ChunkPos(pos).m_45588_();
        // The core's chunk is in the level's set checked here, the same set compared after the
        // reload below.
        assertTrue(TestHost.overworld().m_8902_().contains(chunk));
        // The mod's ticket check on a restart: the saved ticket, read back by a level loaded as the host does, is kept
        // where the saved core stands again and dropped where none does (a level whose saved blocks are not loaded).
        TestHost.server().m_195514_(true, true, true);
        ServerLevel reloaded = new ServerLevel(TestHost.server(), Level.f_46428_), bare = new ServerLevel(TestHost.server(), Level.f_46428_);
        reloaded.loadBlocks();
        ForgeChunkManager.validateTickets(reloaded);
        ForgeChunkManager.validateTickets(bare);
        assertTrue(reloaded.m_8902_().contains(chunk));
        assertEquals(4, ((CoreBlockEntity) reloaded.m_7702_(pos)).countFuel());
        assertFalse(bare.m_8902_().contains(chunk));
        // No fuel left when the next log is due: starving, then wiped when the grace runs out.
        core.getFuelHandler().setStackInSlot(0, ItemStack.f_41583_);
        zone.nextLogAt = 0;
        // The owner is warned in chat when the core starts starving.
        String out = TestHost.printed(() -> tick(1));
        assertTrue(zone.isStarving(), out);
        assertTrue(out.contains("[CoreB2] "), out);
        // Fuel that arrives in the grace ends the starving; without it the core is wiped.
        core.getFuelHandler().setStackInSlot(0, new ItemStack(log, 1));
        tick(1);
        assertFalse(zone.isStarving());
        // Making another log due consumes that only log, so the zone starves again.
        zone.nextLogAt = 0;
        tick(1);
        assertTrue(zone.isStarving());
        // Setting starveAt to 1 puts the end of the grace in the past, so the next tick wipes the
        // zone.
        zone.starveAt = 1;
        tick(1);
        assertNull(zone(p));
        // The right-click that opens the menu is tested in b3.
    }

    @Test
    void menuInstallsModulesPicksUpRestoresAndHijacks() {
        ServerPlayer p = TestHost.player("CoreB3"), raider = TestHost.player("CoreB3Raider");
        BlockPos pos = new BlockPos(52000, 70, 40000);
        placeCore(p, pos);
        ShieldModuleMenu menu = open(p, pos);
        install(p, menu, 0, ItemRegistry.wardShell1.get());
        assertEquals(1, zone(p).wardTier);
        // Pickup is refused during the cooldown after placing, then done once it has passed.
        String out = TestHost.printed(() -> menu.m_6366_(p, ShieldModuleMenu.BUTTON_ACTIVATE));
        assertTrue(out.contains("[CoreB3 (action bar)]"), out);
        assertNotNull(zone(p));
        // Moving placedAt far into the past lets the cooldown pass without waiting.
        zone(p).placedAt = -10_000_000L;
        // on the owner's client, the core's screen has the Pick up button
        assertInstanceOf(dev.elsazo.client.CoreScreen.class, TestHost.client(p, () -> {
            open(p, pos);
            TestHost.press("Pick up");
        }));
        assertNull(zone(p));
        assertTrue(TestHost.overworld().m_8055_(pos).m_60795_());
        // The picked-up core returns as exactly one core item in the owner's inventory.
        assertEquals(1, p.m_150109_().m_18947_(ItemRegistry.coreItem.get()));
        // Picking up also sets a lock in the player's progress that runs past now().
        assertTrue(ZoneManager.get(TestHost.server()).progressOf(p.m_20148_()).pickupLockedUntil > now());
        // Moving Day: the packed core goes down again with its ward shell and without a second new-player shield.
        ItemStack packed = ItemStack.f_41583_;
        // Finds the core stack in the inventory; if there were several, the last one would be
        // kept.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_150930_(ItemRegistry.coreItem.get())) packed = p.m_150109_().m_8020_(i);
        }
        BlockPos again = pos.m_7918_(0, 0, 20);
        // The packed core is placed again 20 blocks along z from where it stood.
        TestHost.use(p, packed, again);
        assertEquals(again, zone(p).pos);
        // The ward tier carried in the packed item survives the move, and the new-player shield
        // does not start again.
        assertEquals(1, zone(p).wardTier);
        assertFalse(NewbieShields.isNewbieActive(zone(p), now()));
        // A raider opens another core in hijack view; without the glint tool nothing happens.
        ServerPlayer q = TestHost.player("CoreB3Other");
        BlockPos other = new BlockPos(54000, 70, 40000);
        placeCore(q, other);
        ShieldModuleMenu hijack = open(raider, other);
        // An offset of -1 means the hijack view has no module slots.
        assertEquals(-1, hijack.getModuleOffset());
        // Hijacking without the tool only sends a warning to the raider's action bar, and q's zone
        // survives.
        out = TestHost.printed(() -> hijack.hijack(raider));
        assertTrue(out.contains("[CoreB3Raider (action bar)]"), out);
        assertNotNull(zone(q));
        // With the tool, and a core of the raider's own, the hijack takes the core once the shield is off.
        placeCore(raider, new BlockPos(56000, 70, 44000));
        // newbieUntil = 0 ends q's new-player shield, which the hijack waits for.
        zone(q).newbieUntil = 0;
        ShieldModuleMenu again2 = open(raider, other);
        // The hijack tool goes into slot 0 of the hijack menu.
        again2.f_38839_.get(0).m_5852_(new ItemStack(ItemRegistry.hijackTool.get()));
        again2.hijack(raider);
        // The hijack removes q's zone and the block at its core position.
        assertNull(zone(q));
        assertTrue(TestHost.overworld().m_8055_(other).m_60795_());
    }

    @Test
    void hologramStatusIsKeptForTheOwnerAndItsRendererRegistered() {
        ServerPlayer p = TestHost.player("CoreB4");
        BlockPos pos = new BlockPos(56000, 70, 40000);
        placeCore(p, pos);
        // With the hologram switched on, 20 ticks fill the core's status so that it reports
        // enabled.
        zone(p).hologram = true;
        tick(20);
        CoreBlockEntity core = (CoreBlockEntity) TestHost.overworld().m_7702_(pos);
        assertTrue(core.status.enabled);
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        // Registering the client renderers must include one for the core block entity.
        ClientRegistrationEvents.onRegisterRenderers(renderers);
        assertNotNull(renderers.getBlockEntityRenderers().get(BlockEntityRegistry.coreBlockEntity.get()));
    }

    @Test
    void settingsToggleAndAllies() {
        ServerPlayer p = TestHost.player("CoreB5"), friend = TestHost.player("CoreB5Friend");
        BlockPos pos = new BlockPos(60000, 70, 40000);
        placeCore(p, pos);
        // on the owner's client, the core screen's Settings button opens the settings screen and its toggles act
        assertInstanceOf(dev.elsazo.client.settings.ShieldSettingsScreen.class, TestHost.client(p, () -> {
            open(p, pos);
            TestHost.press("Settings");
            TestHost.press("Fuel alerts: On");
            TestHost.press("Hologram: On");
        }));
        assertFalse(zone(p).fuelAlerts);
        assertFalse(zone(p).hologram);
        // Allies need a ward; then an unknown name is refused and a known one added.
        TestHost.send(p, CoreUpdatePacket.addAlly(pos, "CoreB5Friend"));
        assertTrue(zone(p).allies.isEmpty());
        install(p, open(p, pos), 0, ItemRegistry.wardShell1.get());
        // Once the ward is in, an unknown name still adds nobody.
        TestHost.send(p, CoreUpdatePacket.addAlly(pos, "NoSuchPlayerB5"));
        assertTrue(zone(p).allies.isEmpty());
        String out = TestHost.send(p, CoreUpdatePacket.addAlly(pos, "CoreB5Friend"));
        assertTrue(zone(p).allies.containsKey(friend.m_20148_()));
        // The new ally is told in chat that he was added.
        assertTrue(out.contains("[CoreB5Friend]"), out);
        // Field 0 set to 7 reads back as chestTier 3.
        TestHost.send(p, CoreUpdatePacket.setAlly(pos, friend.m_20148_(), 0, 7));
        assertEquals(3, zone(p).allies.get(friend.m_20148_()).chestTier);
        // The ally's break right in the shielded ward follows the setting.
        BlockPos block = pos.m_7918_(6, 0, 6);
        friend.m_6021_(block.m_123341_(), block.m_123342_(), block.m_123343_() + 2);
        // The friend stands 2 blocks from a spot 6 blocks out on x and z, and may not break there
        // by default.
        assertFalse(WardGuard.canBreakAt(friend, block));
        // Field 2 set to 1 lets the friend break in the ward, while placing stays refused.
        TestHost.send(p, CoreUpdatePacket.setAlly(pos, friend.m_20148_(), 2, 1));
        assertTrue(WardGuard.canBreakAt(friend, block));
        assertFalse(WardGuard.canPlaceAt(friend, block));
        // The ward tick pushes an ally out unless the ally may enter.
        ZoneManager zones = ZoneManager.get(TestHost.server());
        tick(20);
        // After the ward tick the friend is no longer in any zone, so he was pushed out.
        assertNull(zones.getZoneAt(Level.f_46428_, friend.m_20183_()));
        // With field 1 set to 1 the friend, moved back in, is still inside the zone after the
        // tick.
        TestHost.send(p, CoreUpdatePacket.setAlly(pos, friend.m_20148_(), 1, 1));
        friend.m_6021_(block.m_123341_(), block.m_123342_(), block.m_123343_() + 2);
        tick(20);
        assertEquals(zone(p), zones.getZoneAt(Level.f_46428_, friend.m_20183_()));
        // Someone else's settings request is refused.
        out = TestHost.send(friend, new CoreSettingsPacket(pos));
        assertTrue(out.contains("[CoreB5Friend (action bar)]"), out);
    }

    @Test
    void settingsKeepATypedAllyNameUntilItIsAdded() {
        ServerPlayer p = TestHost.player("CoreB5Typist");
        TestHost.player("CoreB5Typed");
        BlockPos pos = new BlockPos(104000, 70, 40000);
        placeCore(p, pos);
        install(p, open(p, pos), 0, ItemRegistry.wardShell1.get());
        // Reads the text of the first EditBox on the open screen, which holds the ally name being
        // typed.
        java.util.function.Supplier<String> typed = () -> net.minecraft.client.Minecraft.m_91087_().f_91080_.m_6702_().stream()
                .filter(w -> w instanceof net.minecraft.client.gui.components.EditBox)
                .map(w -> ((net.minecraft.client.gui.components.EditBox) w).m_94155_()).findFirst().orElseThrow();
        TestHost.client(p, () -> {
            open(p, pos);
            TestHost.press("Settings");
            TestHost.type("CoreB5Typed");
            // a toggle's answer, before any message, keeps the name being typed; an add empties the box
            TestHost.press("Hologram: On");
            assertEquals("CoreB5Typed", typed.get());
            TestHost.press("Add");
            assertEquals("", typed.get());
        });
        // Only one ally results: "Add" was pressed once, and the toggle press before it added
        // nobody.
        assertEquals(1, zone(p).allies.size());
    }

    @Test
    void modulesChangeTheZoneAndGoInTheirOwnSlotOnly() {
        ServerPlayer p = TestHost.player("CoreB6");
        BlockPos pos = new BlockPos(64000, 70, 40000);
        placeCore(p, pos);
        ShieldModuleMenu menu = open(p, pos);
        int size = zone(p).zoneSize;
        // A zone deed in the ward slot (0) is refused with an action-bar message, and wardTier
        // stays 0.
        String out = TestHost.printed(() -> install(p, menu, 0, ItemRegistry.zoneDeedExpanded.get()));
        assertTrue(out.contains("[CoreB6 (action bar)]"), out);
        assertEquals(0, zone(p).wardTier);
        // The same deed in slot 2 enlarges zoneSize.
        install(p, menu, 2, ItemRegistry.zoneDeedExpanded.get());
        assertTrue(zone(p).zoneSize > size);
        // Self-defense in slot 4 is refused while there is no ward; after the ward shell goes in,
        // the same install turns defense on.
        install(p, menu, 4, ItemRegistry.selfDefense.get());
        assertFalse(zone(p).defense);
        install(p, menu, 0, ItemRegistry.wardShell1.get());
        install(p, menu, 4, ItemRegistry.selfDefense.get());
        assertTrue(zone(p).defense);
        // A tripline in the alarm slot (1) sets alarmTier to 1.
        install(p, menu, 1, ItemRegistry.tripline.get());
        assertEquals(1, zone(p).alarmTier);
    }

    @Test
    void alarmTellsTheOwnerAndFuelAlertsFollowTheSetting() {
        ServerPlayer p = TestHost.player("CoreB7"), intruder = TestHost.player("CoreB7Intruder");
        BlockPos pos = new BlockPos(68000, 70, 40000);
        placeCore(p, pos);
        install(p, open(p, pos), 1, ItemRegistry.tripline.get());
        // Ends the new-player shield, as in other tests that need it off.
        zone(p).newbieUntil = 0;
        // The intruder stands 5 blocks out on x and z, inside the zone, and the 20-tick run tells
        // the owner.
        intruder.m_6021_(pos.m_123341_() + 5, pos.m_123342_(), pos.m_123343_() + 5);
        String out = TestHost.printed(() -> tick(20));
        assertTrue(out.contains("[CoreB7] "), out);
        intruder.m_6021_(0, 70, 0);
        var msg = net.minecraft.network.chat.Component.m_237113_("low");
        // sendFuelMessage returns whether the message went out, which follows the zone's
        // fuelAlerts setting.
        assertTrue(FuelMessages.sendFuelMessage(TestHost.server(), p.m_20148_(), msg));
        zone(p).fuelAlerts = false;
        assertFalse(FuelMessages.sendFuelMessage(TestHost.server(), p.m_20148_(), msg));
    }

    @Test
    void siegeHitsAreLoggedAndViewedAndWardRegeneratesBreachesAndReseals() {
        ServerPlayer p = TestHost.player("CoreB8"), raider = TestHost.player("CoreB8Raider");
        BlockPos pos = new BlockPos(72000, 70, 40000);
        placeCore(p, pos);
        install(p, open(p, pos), 0, ItemRegistry.wardShell1.get());
        ZoneState zone = zone(p);
        // Under the new-player shield a siege does no harm.
        long hp = zone.wardHp;
        BlockPos at = pos.m_7918_(3, 0, 3);
        // Under the shield a siege hit still returns a result, but wardHp is unchanged.
        assertNotNull(WardGuard.siegeHit(TestHost.overworld(), at, raider.m_20148_(), raider));
        assertEquals(hp, zone.wardHp);
        zone.newbieUntil = 0;
        WardGuard.siegeHit(TestHost.overworld(), at, raider.m_20148_(), raider);
        // With the shield gone the same hit lowers wardHp.
        assertTrue(zone.wardHp < hp);
        var events = RaidLog.get(TestHost.server()).getEvents(p.m_20148_());
        // The newest event is first: here the HIT, and after the breach below it is BREACH.
        assertEquals(RaidLog.EventType.HIT, events.get(0).type());
        assertEquals("CoreB8Raider", events.get(0).subject());
        // A stranger lingering just outside the ward is recorded too.
        raider.m_6021_(pos.m_123341_() + 53.5, pos.m_123342_(), pos.m_123343_());
        tick(20);
        raider.m_6021_(0, 70, 0);
        assertTrue(RaidLog.get(TestHost.server()).getEvents(p.m_20148_()).stream()
                .anyMatch(e -> e.type() == RaidLog.EventType.NEAR && e.subject().equals("CoreB8Raider")));
        // The core screen's raid log request opens the raid log screen with the reply.
        assertInstanceOf(dev.elsazo.client.RaidLogScreen.class,
                TestHost.client(p, () -> TestHost.send(p, new RaidLogResponsePacket.RaidLogRequest(pos))));
        // The ward tick regenerates integrity.
        long damaged = zone.wardHp;
        // 200 ticks of the ward tick raise integrity above its damaged value.
        tick(200);
        assertTrue(zone.wardHp > damaged);
        // A hit that takes the last point breaches the ward; once the cooldown ends it reseals at full.
        zone.wardHp = 1;
        WardGuard.siegeHit(TestHost.overworld(), at, raider.m_20148_(), raider);
        assertFalse(WardGuard.isWardActive(zone, now()));
        assertEquals(RaidLog.EventType.BREACH, RaidLog.get(TestHost.server()).getEvents(p.m_20148_()).get(0).type());
        // The breach cooldown is set to end one unit after now, so the next ticks reseal the ward
        // at full integrity.
        zone.wardBreachedUntil = now() + 1;
        tick(20);
        assertTrue(WardGuard.isWardActive(zone, now()));
        assertEquals(WardGuard.getMaxIntegrity(TestHost.server(), zone), zone.wardHp);
    }

    @Test
    void newPlayerShieldTogglesOffAndNotBackWithAnOutsiderInside() {
        ServerPlayer p = TestHost.player("CoreB9"), outsider = TestHost.player("CoreB9Out");
        BlockPos pos = new BlockPos(76000, 70, 40000);
        placeCore(p, pos);
        ShieldModuleMenu menu = open(p, pos);
        // A freshly placed core starts under the new-player shield.
        assertTrue(NewbieShields.isNewbieProtecting(zone(p), now()));
        // BUTTON_SETTINGS toggles newbieOff here. The second press, made while an outsider stands
        // 3 blocks from the core, leaves it on; the third, after he leaves, clears it.
        menu.m_6366_(p, ShieldModuleMenu.BUTTON_SETTINGS);
        assertTrue(zone(p).newbieOff);
        outsider.m_6021_(pos.m_123341_() + 3, pos.m_123342_(), pos.m_123343_());
        menu.m_6366_(p, ShieldModuleMenu.BUTTON_SETTINGS);
        assertTrue(zone(p).newbieOff);
        outsider.m_6021_(0, 70, 0);
        menu.m_6366_(p, ShieldModuleMenu.BUTTON_SETTINGS);
        assertFalse(zone(p).newbieOff);
        // The shield runs out on the ward tick and the owner is told.
        zone(p).newbieUntil = now() + 1;
        String out = TestHost.printed(() -> tick(20));
        assertEquals(0, zone(p).newbieUntil);
        assertTrue(out.contains("[CoreB9] "), out);
    }

    @Test
    void portalGuardStopsOutsidersInAShieldedWard() {
        ServerPlayer p = TestHost.player("CoreB10"), outsider = TestHost.player("CoreB10Out");
        BlockPos pos = new BlockPos(80000, 70, 40000);
        placeCore(p, pos);
        install(p, open(p, pos), 0, ItemRegistry.wardShell1.get());
        BlockPos portal = pos.m_7918_(4, 0, 4);
        // canEnterPortal takes only a level and a position, so the entity it judges comes from the
        // last posted travel event: false for the outsider inside the ward, and true after the
        // owner's event.
        MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(outsider, Level.f_46429_));
        // 400 blocks out on x is outside the ward, so entry there is allowed.
        assertTrue(WardPortalGuard.canEnterPortal(TestHost.overworld(), pos.m_7918_(400, 0, 0)));
        // Building a portal inside the ward prints a refusal to the outsider's action bar.
        String out = TestHost.printed(() -> new PortalForcer(TestHost.overworld()).createPortal(portal, Direction.Axis.X));
        assertTrue(out.contains("[CoreB10Out (action bar)]"), out);
        assertFalse(WardPortalGuard.canEnterPortal(TestHost.overworld(), portal));
        MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(p, Level.f_46429_));
        assertTrue(WardPortalGuard.canEnterPortal(TestHost.overworld(), portal));
    }

    @Test
    void zoneOverlayListsTheZones() {
        // /elsazo zones is in the dev-only subtree (elsazo_build.properties dev=false), so this
        // drives the two calls that command makes.
        ServerPlayer p = TestHost.player("CoreB11");
        placeCore(p, new BlockPos(84000, 70, 40000));
        // setMapView returns the state just set: true when turned on, false when turned off.
        assertTrue(ZoneMapSync.setMapView(p, true));
        // One line of the description names the owner and his core's x coordinate, 84000.
        assertTrue(ZoneMapSync.describeZones(p).stream().anyMatch(line -> line.contains("CoreB11") && line.contains("84000")),
                ZoneMapSync.describeZones(p).toString());
        assertFalse(ZoneMapSync.setMapView(p, false));
    }

    @Test
    void stashItemsStayInZones() {
        ServerPlayer p = TestHost.player("CoreB12");
        BlockPos pos = new BlockPos(88000, 70, 40000);
        placeCore(p, pos);
        ItemStack ingot = new ItemStack(ItemRegistry.stellariteIngot.get());
        // Tossing the stash ingot is cancelled, and the ingot stays in the inventory.
        var toss = new ItemTossEvent(new ItemEntity(TestHost.overworld(), 0, 70, 0, ingot), p);
        MinecraftForge.EVENT_BUS.post(toss);
        assertTrue(toss.isCanceled());
        assertTrue(p.m_150109_().m_36063_(ingot));
        var block = BlockRegistry.stellariteBlock.get().m_49966_();
        // outside lies 3000 blocks along z from the core, while inside is 5 blocks out on x and z.
        BlockPos outside = new BlockPos(88000, 70, 43000), inside = pos.m_7918_(5, 0, 5);
        TestHost.overworld().m_7731_(outside, block, 3);
        TestHost.overworld().m_7731_(inside, block, 3);
        var out = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(TestHost.overworld(), outside, block), block, p);
        MinecraftForge.EVENT_BUS.post(out);
        // Placing the stash block outside the zone is cancelled, and placing it inside is allowed.
        assertTrue(out.isCanceled());
        var in = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(TestHost.overworld(), inside, block), block, p);
        MinecraftForge.EVENT_BUS.post(in);
        assertFalse(in.isCanceled());
    }

    @Test
    void camouflageHidesTheZoneFromOutsidersOnly() {
        ServerPlayer p = TestHost.player("CoreB13"), outsider = TestHost.player("CoreB13Out");
        BlockPos pos = new BlockPos(92000, 70, 40000);
        placeCore(p, pos);
        // The outsider watches from beside the zone; what he is sent is kept.
        java.util.List<Packet<?>> sent = TestHost.sentTo(outsider);
        // The outsider watches from 60 blocks along x from the core.
        outsider.m_6021_(pos.m_123341_() + 60, pos.m_123342_(), pos.m_123343_());
        tick(1);
        ZoneState zone = zone(p);
        ShieldModuleMenu menu = open(p, pos);
        // The three shells go in one after another, bringing wardTier to 3 before the camouflage
        // is installed.
        install(p, menu, 0, ItemRegistry.wardShell1.get());
        install(p, menu, 0, ItemRegistry.wardShell2.get());
        install(p, menu, 0, ItemRegistry.wardShell3.get());
        install(p, menu, 4, ItemRegistry.camouflage.get());
        assertEquals(3, zone.wardTier);
        assertTrue(zone.camo);
        // Polls at most 100 rounds, each 20 ticks plus a 50 ms sleep, and stops once camouflage is
        // in effect; the assertion after the loop fails if it never is.
        for (int i = 0; i < 100 && !ClaimCache.isCamouflagedAt(zone, now()); i++) {
            tick(20);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(ClaimCache.isCamouflagedAt(zone, now()));
        // He is sent the core's chunk with the core hidden, and the owner standing in the zone leaves his view.
        tick(10);
        // A chunk packet for the core's chunk was sent to the outsider with the core block hidden
        // at its position.
        assertTrue(sent.stream().anyMatch(s -> s instanceof ClientboundLevelChunkWithLightPacket c && c.chunk().m_7697_().equals(new ChunkPos(pos))
                && !c.chunk().m_8055_(pos).m_60713_(BlockRegistry.coreBlock.get())));
        // The outsider was also sent a removal that includes the owner's entity id.
        assertTrue(sent.stream().anyMatch(s -> s instanceof ClientboundRemoveEntitiesPacket r && r.m_182730_().contains(p.m_19879_())));
        // The camo mixins ask the claim snapshot which zone hides a spot from a player: outsiders only.
        assertEquals(zone, ClaimCache.findClaimAt(outsider, Level.f_46428_, pos.m_123341_() + 3, pos.m_123343_() + 3));
        assertNull(ClaimCache.findClaimAt(p, Level.f_46428_, pos.m_123341_() + 3, pos.m_123343_() + 3));
        // Walking in from 400 blocks out, a newcomer is sent the core's chunk once, disguised; the owner and an ally the real one.
        ServerPlayer walker = TestHost.player("CoreB13Walker"), ally = TestHost.player("CoreB13Ally");
        TestHost.send(p, CoreUpdatePacket.addAlly(pos, "CoreB13Ally"));
        // The walk is repeated for the newcomer, the owner and the ally, each starting 400 blocks
        // along x from the core.
        for (ServerPlayer w : java.util.List.of(walker, p, ally)) {
            w.m_6021_(pos.m_123341_() + 400, pos.m_123342_(), pos.m_123343_());
            tick(1);
            java.util.List<Packet<?>> got = TestHost.sentTo(w);
            // x runs 400, 384, ... down to 64, in 22 steps of 16 blocks; the next value, 48, is
            // below 60, so the walk stops there.
            for (int x = 400; x >= 60; x -= 16) {
                w.m_6021_(pos.m_123341_() + x, pos.m_123342_(), pos.m_123343_());
                tick(1);
            }
            // Exactly one packet for the core's chunk must arrive during each walk. Its core block
            // is present for the owner and the ally and hidden for the walker.
            assertEquals(java.util.List.of(w != walker), got.stream().filter(s -> s instanceof ClientboundLevelChunkWithLightPacket c
                    && c.chunk().m_7697_().equals(new ChunkPos(pos))).map(s -> ((ClientboundLevelChunkWithLightPacket) s).chunk().m_8055_(pos)
                    .m_60713_(BlockRegistry.coreBlock.get())).toList(), w.m_36316_().getName());
        }
    }

    @Test
    void wardRepelsOutsidersAndSelfDefenseStrikesPaidViewersOutside() {
        ServerPlayer p = TestHost.player("CoreB10Def"), intruder = TestHost.player("CoreB10Intruder"),
                inside = TestHost.player("CoreB10Inside");
        BlockPos pos = new BlockPos(100000, 70, 40000);
        placeCore(p, pos);
        ShieldModuleMenu menu = open(p, pos);
        install(p, menu, 0, ItemRegistry.wardShell1.get());
        install(p, menu, 4, ItemRegistry.selfDefense.get());
        zone(p).newbieUntil = 0;
        // The ward tick pushes an outsider out of the shielded zone.
        inside.m_6021_(pos.m_123341_() + 10, pos.m_123342_(), pos.m_123343_());
        tick(20);
        assertNull(ZoneManager.get(TestHost.server()).getZoneAt(Level.f_46428_, inside.m_20183_()), inside.m_20182_().toString());
        // A provoker standing just outside is struck, and each strike is paid from the owner's EMC.
        dev.elsazo.projecte.EmcKnowledgeManager.setEmc(p, java.math.BigInteger.valueOf(1_000_000));
        intruder.m_6021_(pos.m_123341_() + 60, pos.m_123342_(), pos.m_123343_());
        // addViewer lists the intruder, standing 60 blocks out on x, as a viewer of this owner's
        // zone.
        WardDefense.addViewer(TestHost.server(), p.m_20148_(), intruder);
        tick(1);
        assertTrue(WardDefense.isOnCooldown(intruder));
        // One strike costs EMC_COST_BY_TIER[1], the entry matching the tier-1 shell installed,
        // which leaves 1,000,000 minus that cost.
        assertEquals(java.math.BigInteger.valueOf(1_000_000 - WardDefense.EMC_COST_BY_TIER[1]),
                dev.elsazo.projecte.EmcKnowledgeManager.getEmcOf(TestHost.server(), p.m_20148_()));
        intruder.m_6021_(0, 70, 0);
    }

    @Test
    void hudStateIsBuiltPerPlayerAndTheHudOverlaysAreRegistered() {
        ServerPlayer p = TestHost.player("CoreB18"), guest = TestHost.player("CoreB18Guest");
        BlockPos pos = new BlockPos(96000, 70, 40000);
        placeCore(p, pos);
        tick(20);
        guest.m_6021_(pos.m_123341_() + 6, pos.m_123342_(), pos.m_123343_());
        // HudService.build works per player: the owner gets the OWN layout, with the low bit of
        // its rank set.
        var own = HudService.build(TestHost.server(), p);
        assertEquals(HudService.OWN, own.index());
        assertEquals(1, own.rank() & 1);
        // The guest, 6 blocks from the core, gets the OTHER layout titled with the owner's name.
        var other = HudService.build(TestHost.server(), guest);
        assertEquals(HudService.OTHER, other.index());
        assertEquals("CoreB18", other.title());
        guest.m_6021_(0, 70, 0);
        var overlays = new net.minecraftforge.client.event.RegisterGuiOverlaysEvent();
        ClientRegistrationEvents.onRegisterGuiOverlays(overlays);
        // All three GUI overlays must be among those registered.
        assertTrue(overlays.getOverlays().keySet().containsAll(java.util.List.of("special_map", "zone_hud", "scout_drone")));
        var keys = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
        dev.elsazo.client.drone.DroneControl.registerRecallKey(keys);
        // The drone recall key is the one and only key mapping registered.
        assertEquals(1, keys.getKeys().size());
    }
}
