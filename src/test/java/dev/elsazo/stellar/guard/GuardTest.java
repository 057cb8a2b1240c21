/*
 * Exercises the guard and forcefield features end to end on the shared test server. Each test
 * claims a zone for fresh players through zone and places blocks through use. It then drives menus
 * and GuardNetwork packets, advances time with console tick commands, and inspects ArmyData,
 * ForcefieldManager state and the world. Every test puts its core on the same z coordinate Z, with
 * x spaced 4000 apart, and uses its own player names, so zones and armies from different tests
 * stay apart. Messages are checked by capturing printed output and looking for the player's name
 * tag, in its "(action bar)" form or its plain form.
 */
package dev.elsazo.stellar.guard;

import static dev.elsazo.TestHost.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.client.ClientRegistrationEvents;
import dev.elsazo.client.stellar.KeyBindings;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.ContractHandler;
import dev.elsazo.stellar.forcefield.ForcefieldControllerBlockEntity;
import dev.elsazo.stellar.forcefield.ForcefieldControllerMenu;
import dev.elsazo.stellar.forcefield.ForcefieldManager;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.stellar.forcefield.ModRegistry;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/** Forcefields, guard posts, barracks and their guards, mega guards. */
class GuardTest {
    /**
     * Shared z coordinate of every test's core; the tests vary x in steps of 4000, from 1000 up to
     * 41000, so each claimed zone lies far from the others.
     */
    private static final int Z = -100000;

    /** Right-clicks pos with a fresh stack of the item in the main hand, as the server does. */
    private static InteractionResult use(ServerPlayer p, Item item, BlockPos pos) {
        // Builds a new one-item stack on every call, so no stack object is shared between
        // placements.
        return TestHost.use(p, new ItemStack(item), pos);
    }

    /** Places the player's core at pos, claiming a zone around it. */
    private static ZoneState zone(ServerPlayer p, BlockPos pos) {
        // Fails the test at once if the core can't be placed, because every caller assumes the
        // zone exists; the zone is then fetched from ZoneManager for this player.
        assertTrue(TestHost.placeCore(p, pos).m_19077_());
        return ZoneManager.get(TestHost.server()).getZone(p.m_20148_());
    }

    /** A signed contract for amount EMC, signed by the player. */
    private static ItemStack contract(ServerPlayer p, long amount) {
        // The contract must be in the main hand before signing, because signContract is told to
        // work on MAIN_HAND.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.contract.get()));
        // Sets the player's EMC to exactly amount before signing for that amount; for example,
        // contract(p, 1_000_000) sets 1,000,000 EMC and signs for "1000000".
        EmcKnowledgeManager.setEmc(p, BigInteger.valueOf(amount));
        ContractHandler.signContract(p, InteractionHand.MAIN_HAND, Long.toString(amount));
        // Returns the stack now in the main hand, taken through m_41777_, which callers put into a
        // controller's fuel slot.
        return p.m_21205_().m_41777_();
    }

    private static String sendAs(ServerPlayer p, Object message) {
        // Swaps the supplier of SimpleChannel.localPlayer so sendToServer is handled as coming
        // from p, and returns everything printed while it is handled.
        var old = SimpleChannel.localPlayer;
        SimpleChannel.localPlayer = () -> p;
        try {
            return TestHost.printed(() -> GuardNetwork.CHANNEL.sendToServer(message));
        } finally {
            // Restored in finally even if handling throws, so later sends aren't attributed to p.
            SimpleChannel.localPlayer = old;
        }
    }

    @Test
    void forcefieldFillsPanesBetweenEmittersAndGuardsThem() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardD7"), stranger = TestHost.player("GuardD7Stranger");
        BlockPos core = new BlockPos(1000, 70, Z);
        zone(p, core);
        // Emitters a and b sit on the same x line at z offsets 1 and 5, so the field fills the
        // three positions between them, z offsets 2, 3 and 4, as the loop below checks.
        BlockPos a = core.m_7918_(3, 0, 1), b = core.m_7918_(3, 0, 5), ctl = core.m_7918_(-3, 0, 0);
        assertTrue(use(p, ModRegistry.EMITTER_ITEM.get(), a).m_19077_());
        assertTrue(use(p, ModRegistry.EMITTER_ITEM.get(), b).m_19077_());
        assertTrue(use(p, ModRegistry.CONTROLLER_ITEM.get(), ctl).m_19077_());
        ForcefieldControllerBlockEntity controller = (ForcefieldControllerBlockEntity) level.m_7702_(ctl);
        // Fuels the controller through slot 0 with a contract for 1,000,000 EMC, far more than
        // three panes need.
        controller.getInventory().setStackInSlot(0, contract(p, 1_000_000));
        // A redstone block beside the controller powers it.
        level.m_46597_(ctl.m_7494_(), Blocks.f_50330_.m_49966_());
        // Forty ticks give the manager time to see the power and build the panes.
        TestHost.console("tick 40");
        for (int dz = 2; dz <= 4; dz++) assertTrue(ForcefieldPaneBlock.isPane(level.m_8055_(core.m_7918_(3, 0, dz))), "pane " + dz);
        assertTrue(ForcefieldManager.getState(p.m_20148_()).powered());
        // Panes can't be broken, not even by a stranger who walks up to them.
        stranger.m_6021_(core.m_123341_() + 4, 70, core.m_123343_() + 3);
        stranger.f_8941_.m_9280_(core.m_7918_(3, 0, 3));
        assertTrue(ForcefieldPaneBlock.isPane(level.m_8055_(core.m_7918_(3, 0, 3))));
        // Emitters are locked too: to the stranger, and to the owner while the field is up.
        stranger.f_8941_.m_9280_(b);
        // The owner's own attempt on emitter a must fail as well while the field is powered.
        p.f_8941_.m_9280_(a);
        assertEquals(ModRegistry.EMITTER_BLOCK.get(), level.m_8055_(a).m_60734_());
        assertEquals(ModRegistry.EMITTER_BLOCK.get(), level.m_8055_(b).m_60734_());
        // Without power the panes go.
        level.m_46597_(ctl.m_7494_(), Blocks.f_50016_.m_49966_());
        // Another forty ticks so the unpowered state is applied before the panes are checked.
        TestHost.console("tick 40");
        assertFalse(ForcefieldPaneBlock.isPane(level.m_8055_(core.m_7918_(3, 0, 3))));
        assertFalse(ForcefieldManager.getState(p.m_20148_()).powered());
    }

    @Test
    void guardPostIsOwnedItsMarkerSetAndRemovedWithARefund() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardD8"), stranger = TestHost.player("GuardD8Stranger");
        BlockPos core = new BlockPos(5000, 70, Z);
        zone(p, core);
        BlockPos post = core.m_7918_(4, 0, 4);
        assertTrue(use(p, GuardRegistry.guardPostItem.get(), post).m_19077_());
        ArmyData.Army army = ArmyData.get(TestHost.server()).find(p.m_20148_());
        // A marker exists for the post right after placing, keyed by the value of
        // post.m_121878_().
        assertNotNull(army.markers.get(post.m_121878_()));
        // A stranger's click on the post is refused with an action-bar message to the stranger.
        String out = TestHost.printed(() -> click(stranger, post));
        assertTrue(out.contains("[GuardD8Stranger (action bar)]"), out);
        // Two SENTRY_PLUS packets from the owner give a count of 2, so each packet adds exactly
        // one sentry.
        sendAs(p, new GuardActionPacket(post, GuardActionPacket.Action.SENTRY_PLUS));
        sendAs(p, new GuardActionPacket(post, GuardActionPacket.Action.SENTRY_PLUS));
        assertEquals(2, army.markers.get(post.m_121878_()).sentries);
        // REMOVE_ALL clears the block and every marker and returns the post item; the captured
        // output is shown if the inventory check fails.
        out = sendAs(p, new GuardActionPacket(post, GuardActionPacket.Action.REMOVE_ALL));
        assertTrue(level.m_8055_(post).m_60795_());
        assertTrue(army.markers.isEmpty());
        assertTrue(p.m_150109_().m_36063_(new ItemStack(GuardRegistry.guardPostItem.get())), out);
    }

    @Test
    void barracksTakesFuelRaisesGuardsAndRefunds() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardD9");
        BlockPos core = new BlockPos(9000, 70, Z);
        zone(p, core);
        BlockPos pos = core.m_7918_(4, 0, 0);
        assertTrue(use(p, GuardRegistry.barracksItem.get(), pos).m_19077_());
        // Clicking the barracks must open a GuardMenu, which assertInstanceOf checks and returns.
        click(p, pos);
        GuardMenu menu = assertInstanceOf(GuardMenu.class, p.f_36096_);
        // Ten stellarite ingots go into slot 0, the fuel slot the barracks takes its payment from.
        menu.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.stellariteIngot.get(), 10));
        // The button press must report true, meaning the menu accepted the action.
        assertTrue(menu.m_6366_(p, GuardMenu.ACTION_GUARDS_PLUS));
        // Two hundred ticks for the fuel to be taken, the STELLARITE tier paid and the guard
        // raised.
        TestHost.console("tick 200");
        ArmyData.Army army = ArmyData.get(TestHost.server()).find(p.m_20148_());
        assertEquals(1, army.guards);
        assertEquals(ArmyData.GuardTier.STELLARITE, army.paidTier);
        assertFalse(army.roster.isEmpty());
        // At least one roster entry must point at a live SentryGolem in the level, not only at a
        // recorded id.
        assertTrue(army.roster.values().stream().anyMatch(e -> e.guard != null && level.m_8791_(e.guard) instanceof SentryGolem));
        // The screen shows the paid time left: one pay period, in seconds.
        assertTrue(menu.getDueSeconds() > 3500 && menu.getDueSeconds() <= GuardController.PAY_PERIOD_TICKS / 20, "" + menu.getDueSeconds());
        // The refund gives back what was stored and not yet spent.
        long stored = army.stored;
        menu.m_6366_(p, GuardMenu.ACTION_REFUND);
        assertEquals(0, army.stored);
        assertEquals(stored, p.m_150109_().m_18947_(ItemRegistry.stellariteIngot.get()));
    }

    @Test
    void megaGuardsWakeForAnIntruderAndTheSwitchTurnsThemOff() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardD10"), intruder = TestHost.player("GuardD10In");
        BlockPos core = new BlockPos(13000, 70, Z);
        ZoneState zone = zone(p, core);
        // Sets newbieUntil to 0 before the intruder arrives, as both mega-guard tests do.
        zone.newbieUntil = 0;
        BlockPos pos = core.m_7918_(4, 0, 0);
        assertTrue(use(p, GuardRegistry.celestiumBarracksItem.get(), pos).m_19077_());
        click(p, pos);
        GuardMenu menu = assertInstanceOf(GuardMenu.class, p.f_36096_);
        // Three Celestium blocks go into slot 1, the barracks' mega stock.
        menu.m_38853_(1).m_5852_(new ItemStack(ItemRegistry.celestiumBlockItem.get(), 3));
        // The intruder stands at offset (6, 6) from the core, inside the owner's zone.
        intruder.m_6021_(core.m_123341_() + 6, 70, core.m_123343_() + 6);
        TestHost.console("tick 60");
        ArmyData.Army army = ArmyData.get(TestHost.server()).find(p.m_20148_());
        // Three blocks stored and two left after 60 ticks, so waking the mega guards spent one
        // block.
        assertEquals(2, army.megaStored);
        for (var id : army.megaGuards) assertInstanceOf(MegaBossEntity.class, level.m_8791_(id));
        // A Celestium Heart used on the barracks empowers the live guards, once per army.
        ItemStack heart = new ItemStack(BossRegistry.celestiumHeart.get(), 2);
        p.m_21008_(InteractionHand.MAIN_HAND, heart);
        UseOnContext on = new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // The heart is used twice on a stack of two, yet only one is used up: the second use is
        // refused because voidHeart is already set for this army.
        heart.m_41720_().onItemUseFirst(heart, on);
        heart.m_41720_().onItemUseFirst(heart, on);
        assertTrue(army.voidHeart);
        assertEquals(1, heart.m_41613_());
        assertTrue(((MegaBossEntity) level.m_8791_(army.megaGuards[0])).isEmpowered());
        // The intruder is moved far away before the switch, so the guards are turned off by the
        // switch alone.
        intruder.m_6021_(0, 70, 0);
        menu.m_6366_(p, GuardMenu.ACTION_MEGA_SWITCH);
        assertTrue(army.megaOff);
        // Five ticks after the switch, every mega guard slot must be empty.
        TestHost.console("tick 5");
        for (var id : army.megaGuards) assertEquals(null, id);
        // Switched off mid-fight, the switch stays locked for a while.
        String out = TestHost.printed(() -> menu.m_6366_(p, GuardMenu.ACTION_MEGA_SWITCH));
        assertTrue(army.megaOff, out);
        assertTrue(out.contains("[GuardD10] "), out);
    }

    @Test
    void forcefieldRefusesOutsideTheZoneASixthControllerAndStrangers() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardFf"), stranger = TestHost.player("GuardFfStranger");
        BlockPos core = new BlockPos(17000, 70, Z);
        zone(p, core);
        // Five hundred blocks east of the core, outside the claimed zone.
        BlockPos outside = core.m_7918_(500, 0, 0);
        String out = TestHost.printed(() -> assertEquals(InteractionResult.FAIL, use(p, ModRegistry.EMITTER_ITEM.get(), outside)));
        assertTrue(level.m_8055_(outside).m_60795_());
        assertTrue(out.contains("[GuardFf (action bar)]"), out);
        // Five controllers in a column at x-3, z-3 to z+1 all succeed; the sixth, at (-4, 0, 0),
        // must fail and leave its spot empty.
        for (int i = 0; i < 5; i++) assertTrue(use(p, ModRegistry.CONTROLLER_ITEM.get(), core.m_7918_(-3, 0, -3 + i)).m_19077_());
        assertEquals(InteractionResult.FAIL, use(p, ModRegistry.CONTROLLER_ITEM.get(), core.m_7918_(-4, 0, 0)));
        assertTrue(level.m_8055_(core.m_7918_(-4, 0, 0)).m_60795_());
        // The stranger clicks the first controller and must not get its menu.
        click(stranger, core.m_7918_(-3, 0, -3));
        assertFalse(stranger.f_36096_ instanceof ForcefieldControllerMenu);
        // Too little fuel for one cycle of three panes: no field, and the owner is told once.
        use(p, ModRegistry.EMITTER_ITEM.get(), core.m_7918_(3, 0, 1));
        use(p, ModRegistry.EMITTER_ITEM.get(), core.m_7918_(3, 0, 5));
        ((ForcefieldControllerBlockEntity) level.m_7702_(core.m_7918_(-3, 0, -3))).getInventory()
                .setStackInSlot(0, contract(p, 3 * ForcefieldManager.FUEL_PER_BLOCK - 1));
        // A redstone block above the first controller powers it, as in the first test.
        level.m_46597_(core.m_7918_(-3, 1, -3), Blocks.f_50330_.m_49966_());
        out = TestHost.printed(() -> TestHost.console("tick 40"));
        assertFalse(ForcefieldPaneBlock.isPane(level.m_8055_(core.m_7918_(3, 0, 3))));
        assertFalse(ForcefieldManager.getState(p.m_20148_()).powered());
        // The state still records the full cost of one cycle, 3 * FUEL_PER_BLOCK, for the three
        // panes between the emitters at z+1 and z+5, although nothing was built.
        assertEquals(3 * ForcefieldManager.FUEL_PER_BLOCK, ForcefieldManager.getState(p.m_20148_()).cost());
        assertTrue(out.contains("[GuardFf] "), out);
    }

    @Test
    void guardPostNeedsASmartTierForSentriesCapsThemAndIgnoresStrangers() {
        ServerPlayer p = TestHost.player("GuardPost"), stranger = TestHost.player("GuardPostStr");
        BlockPos core = new BlockPos(21000, 70, Z);
        zone(p, core);
        BlockPos post = core.m_7918_(2, 0, 5);
        // The marker is fetched once here, and the asserts below read this same object after each
        // packet, so the packets must change it in place.
        use(p, GuardRegistry.guardPostItem.get(), post);
        ArmyData.Marker marker = ArmyData.get(TestHost.server()).find(p.m_20148_()).markers.get(post.m_121878_());
        // With no barracks paid, TOGGLE_ROLE leaves the post on PATROL and tells the owner on the
        // action bar.
        String out = sendAs(p, new GuardActionPacket(post, GuardActionPacket.Action.TOGGLE_ROLE));
        assertEquals(ArmyData.GuardRole.PATROL, marker.role);
        assertTrue(out.contains("[GuardPost (action bar)]"), out);
        // Seven SENTRY_PLUS presses stop at 5, the cap.
        for (int i = 0; i < 7; i++) sendAs(p, new GuardActionPacket(post, GuardActionPacket.Action.SENTRY_PLUS));
        assertEquals(5, marker.sentries);
        // The stranger stands two blocks from the post, so the refusals below come from ownership,
        // not distance.
        stranger.m_6021_(post.m_123341_(), 70, post.m_123343_() + 2);
        sendAs(stranger, new GuardActionPacket(post, GuardActionPacket.Action.SENTRY_MINUS));
        assertEquals(5, marker.sentries);
        // REMOVE_ALL from the stranger must leave the post block in place.
        sendAs(stranger, new GuardActionPacket(post, GuardActionPacket.Action.REMOVE_ALL));
        assertFalse(TestHost.overworld().m_8055_(post).m_60795_());
    }

    @Test
    void barracksNeedsAZoneIsOnePerZoneOwnerOnlyAndCapsGuards() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardBar"), homeless = TestHost.player("GuardBarNoZone");
        BlockPos core = new BlockPos(25000, 70, Z);
        zone(p, core);
        // The player without a zone stands 600 blocks east, beyond the owner's zone, and tries to
        // place a barracks there.
        homeless.m_6021_(core.m_123341_() + 600, 70, core.m_123343_());
        String out = TestHost.printed(() -> assertEquals(InteractionResult.FAIL,
                use(homeless, GuardRegistry.barracksItem.get(), core.m_7918_(600, 0, 2))));
        assertTrue(out.contains("[GuardBarNoZone (action bar)]"), out);
        BlockPos pos = core.m_7918_(4, 0, 0);
        assertTrue(use(p, GuardRegistry.barracksItem.get(), pos).m_19077_());
        // A second barracks in the same zone fails and leaves its spot empty.
        assertEquals(InteractionResult.FAIL, use(p, GuardRegistry.barracksItem.get(), core.m_7918_(-4, 0, 0)));
        assertTrue(level.m_8055_(core.m_7918_(-4, 0, 0)).m_60795_());
        // A click by a non-owner is refused with an action-bar message to that player.
        out = TestHost.printed(() -> click(homeless, pos));
        assertTrue(out.contains("[GuardBarNoZone (action bar)]"), out);
        click(p, pos);
        GuardMenu menu = assertInstanceOf(GuardMenu.class, p.f_36096_);
        // Three GUARDS_PLUS_10 presses ask for 30 guards; the count must stop at army.capacity(),
        // so the capacity is at most 30 here.
        for (int i = 0; i < 3; i++) menu.m_6366_(p, GuardMenu.ACTION_GUARDS_PLUS_10);
        ArmyData.Army army = ArmyData.get(TestHost.server()).find(p.m_20148_());
        assertEquals(army.capacity(), army.guards);
        // A non-owner pressing a button on the owner's menu gets false.
        assertFalse(menu.m_6366_(homeless, GuardMenu.ACTION_GUARDS_MINUS_10));
        // A Celestium Heart does nothing on a basic barracks.
        ItemStack heart = new ItemStack(BossRegistry.celestiumHeart.get());
        p.m_21008_(InteractionHand.MAIN_HAND, heart);
        heart.m_41720_().onItemUseFirst(heart, new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        assertEquals(1, heart.m_41613_());
        assertFalse(army.voidHeart);
        // Responders need a paid smart tier.
        out = TestHost.printed(() -> menu.m_6366_(p, GuardMenu.ACTION_RESPONDERS_PLUS));
        assertEquals(0, army.responders);
        assertTrue(out.contains("[GuardBar (action bar)]"), out);
    }

    @Test
    void clientRegistrationReachesTheStellarKeysOverlayAndGuardRenderers() {
        // Called only to start the test host before the registration events run.
        TestHost.server();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        ClientRegistrationEvents.onRegisterKeyMappings(keys);
        assertTrue(keys.getKeys().containsAll(List.of(KeyBindings.POWER_KEY, KeyBindings.SETTINGS_KEY, KeyBindings.ART_KEY, KeyBindings.UNDO_KEY)));
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
        ClientRegistrationEvents.onRegisterGuiOverlays(overlays);
        // The overlay must be registered under the key "supernova".
        assertTrue(overlays.getOverlays().containsKey("supernova"));
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        ClientRegistrationEvents.onRegisterRenderers(renderers);
        assertTrue(renderers.getEntityRenderers().keySet().containsAll(List.of(GuardRegistry.guardEntity.get(),
                GuardRegistry.megaEntity.get(), GuardRegistry.eventHorizonEntity.get(), GuardRegistry.chainAnchorEntity.get())));
    }

    @Test
    void jailCellHoldsAShotIntruderShorterInCelestiumAndGroundsOnRelease() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardJailed");
        // The value read back at the end starts at 20, so the final check shows that it dropped.
        p.m_21153_(20f);
        // Puts the player at the centre of the block at x 29000, y 80, z Z, so foot is that block.
        p.m_6021_(29000.5, 80, Z + 0.5);
        // Celestium boots are put on here and taken off at the end, so later tests don't inherit
        // them.
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(ItemRegistry.celestiumBoots.get()));
        BlockPos foot = p.m_20183_();
        // What a Celestium guard's shot does to the intruder it hits.
        GuardJail.jail(p, GuardTier.CELESTIUM);
        assertTrue(GuardJail.isJailed(p.m_20148_()));
        // Jail glass must stand beside the feet and two blocks above them.
        assertEquals(GuardRegistry.jailGlass.get(), level.m_8055_(foot.m_7918_(1, 0, 0)).m_60734_());
        assertEquals(GuardRegistry.jailGlass.get(), level.m_8055_(foot.m_6630_(2)).m_60734_());
        // One tick past CELESTIUM_JAIL_TICKS must release the player and remove the glass.
        TestHost.console("tick " + (GuardJail.CELESTIUM_JAIL_TICKS + 1));
        assertFalse(GuardJail.isJailed(p.m_20148_()));
        assertTrue(level.m_8055_(foot.m_7918_(1, 0, 0)).m_60795_());
        assertTrue(GuardJail.isGrounded(p));
        assertTrue(p.m_21223_() < 20f);
        p.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
    }

    @Test
    void megaGuardsNeedStockToWakeAndSleepOnceLeftAlone() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = TestHost.player("GuardMega"), intruder = TestHost.player("GuardMegaIn");
        BlockPos core = new BlockPos(33000, 70, Z);
        zone(p, core).newbieUntil = 0;
        BlockPos pos = core.m_7918_(4, 0, 0);
        use(p, GuardRegistry.celestiumBarracksItem.get(), pos);
        ArmyData.Army army = ArmyData.get(TestHost.server()).find(p.m_20148_());
        intruder.m_6021_(core.m_123341_() + 6, 70, core.m_123343_() + 6);
        // No Celestium Blocks stored: nobody wakes.
        TestHost.console("tick 40");
        for (var id : army.megaGuards) assertEquals(null, id);
        click(p, pos);
        ((GuardMenu) p.f_36096_).m_38853_(1).m_5852_(new ItemStack(ItemRegistry.celestiumBlockItem.get(), 1));
        TestHost.console("tick 40");
        assertEquals(0, army.megaStored);
        assertNotNull(army.megaGuards[0]);
        // Left alone past the idle limit, the fight ends and the owner is told.
        intruder.m_6021_(0, 70, 0);
        // Ticks SLEEP_HRS plus 300 more with the intruder gone, past the idle limit.
        String out = TestHost.printed(() -> TestHost.console("tick " + (MegaGuardManager.SLEEP_HRS + 300)));
        for (var id : army.megaGuards) assertEquals(null, id);
        assertTrue(out.contains("[GuardMega] "), out);
    }

    @Test
    void paidStellariteGuardsManTheSentryPostThenRespondThenPatrol() {
        ServerPlayer p = TestHost.player("GuardSentry");
        BlockPos core = new BlockPos(37000, 70, Z);
        zone(p, core);
        BlockPos post = core.m_7918_(-5, 0, 5), pos = core.m_7918_(4, 0, 0);
        // Ground for the sentries to stand on around the post.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
            TestHost.overworld().m_7731_(post.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
        use(p, GuardRegistry.guardPostItem.get(), post);
        use(p, GuardRegistry.barracksItem.get(), pos);
        click(p, pos);
        GuardMenu menu = (GuardMenu) p.f_36096_;
        // Twenty ingots are stored before four GUARDS_PLUS presses order four guards.
        menu.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.stellariteIngot.get(), 20));
        for (int i = 0; i < 4; i++) menu.m_6366_(p, GuardMenu.ACTION_GUARDS_PLUS);
        TestHost.console("tick 200");
        // Once paid, TOGGLE_ROLE gives SENTRY, unlike the unpaid post test where it gave PATROL;
        // SENTRY_PLUS then adds one more sentry.
        sendAs(p, new GuardActionPacket(post, GuardActionPacket.Action.TOGGLE_ROLE));
        sendAs(p, new GuardActionPacket(post, GuardActionPacket.Action.SENTRY_PLUS));
        menu.m_6366_(p, GuardMenu.ACTION_RESPONDERS_PLUS);
        TestHost.console("tick 200");
        ArmyData.Army army = ArmyData.get(TestHost.server()).find(p.m_20148_());
        assertEquals(ArmyData.GuardRole.SENTRY, army.markers.get(post.m_121878_()).role);
        // Roster keys are a role letter and an index, and sentry keys also carry the post key:
        // S:<post>:0 and S:<post>:1 for two sentries, R:0 for the one responder and P:0 for the
        // one remaining patroller, four guards in all.
        String s = "S:" + post.m_121878_() + ":";
        assertEquals(Set.of(s + 0, s + 1, "R:0", "P:0"), army.roster.keySet());
        SentryGolem sentry = (SentryGolem) TestHost.overworld().m_8791_(army.roster.get(s + 0).guard);
        // The value from m_123331_ between the sentry's block and the post must stay under 25,
        // which keeps the sentry by its post.
        assertTrue(sentry.m_20183_().m_123331_(post) < 25, sentry.m_20183_().toString());
    }

    @Test
    void aHurtGuardKeepsItsHealthWhenItIsLoadedAgain() {
        ServerLevel level = TestHost.overworld();
        SentryGolem guard = GuardRegistry.guardEntity.get().m_20615_(level);
        // Configured with an owner id, the roster key P:0 and 1, then hurt to 40 against the
        // maximum of 100 checked below.
        guard.configure(TestHost.player("GuardReload").m_20148_(), "P:0", 1);
        guard.m_21153_(40f);
        SentryGolem loaded = GuardRegistry.guardEntity.get().m_20615_(level);
        // Saves the hurt guard to a new tag and loads it into a new entity; the copy must keep
        // both the maximum of 100 and the current 40.
        loaded.m_20258_(guard.m_20240_(new CompoundTag()));
        assertEquals(100f, loaded.m_21233_(), 0.001);
        assertEquals(40f, loaded.m_21223_(), 0.001);
    }

    @Test
    void targetModesAndTheNameListDecideWhomGuardsShoot() {
        ServerPlayer p = TestHost.player("GuardList"), listed = TestHost.player("GuardListed"), other = TestHost.player("GuardNotListed");
        BlockPos core = new BlockPos(41000, 70, Z);
        zone(p, core);
        BlockPos pos = core.m_7918_(4, 0, 0);
        use(p, GuardRegistry.barracksItem.get(), pos);
        click(p, pos);
        GuardMenu menu = (GuardMenu) p.f_36096_;
        var server = TestHost.server();
        // Under the starting mode a stranger is a target and the owner never is.
        assertTrue(GuardController.isTargetPlayer(server, p.m_20148_(), other));
        assertFalse(GuardController.isTargetPlayer(server, p.m_20148_(), p));
        // Two ACTION_MODE presses reach a mode in which the stranger is no longer a target.
        menu.m_6366_(p, GuardMenu.ACTION_MODE);
        menu.m_6366_(p, GuardMenu.ACTION_MODE);
        assertFalse(GuardController.isTargetPlayer(server, p.m_20148_(), other));
        // A third press reaches the mode in which the name list picks the targets, checked below.
        menu.m_6366_(p, GuardMenu.ACTION_MODE);
        // Names are trimmed and lower-cased, so both sends store the single entry "guardlisted";
        // the repeat adds nothing and neither does the blank name.
        sendAs(p, new GuardAccessPacket(pos, true, "  guardlisted "));
        sendAs(p, new GuardAccessPacket(pos, true, "GUARDLISTED"));
        sendAs(p, new GuardAccessPacket(pos, true, ""));
        // A name sent for another position than the open menu's is ignored.
        sendAs(p, new GuardAccessPacket(core, true, "GuardNotListed"));
        ArmyData.Army army = ArmyData.get(server).find(p.m_20148_());
        assertEquals(List.of("guardlisted"), army.names);
        // In this third mode the listed player is a target and the unlisted one is not.
        assertTrue(GuardController.isTargetPlayer(server, p.m_20148_(), listed));
        assertFalse(GuardController.isTargetPlayer(server, p.m_20148_(), other));
        // A fourth press moves on to EVERYONE_NOT_ALLY.
        menu.m_6366_(p, GuardMenu.ACTION_MODE);
        assertEquals(TargetMode.EVERYONE_NOT_ALLY, army.mode);
    }
}
