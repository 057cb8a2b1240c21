/*
 * Tests the pickup tool, the siege charge, the special map, the guide book and the mixins on the
 * host's own classes by calling them as the server would. Zones and wards are added through
 * ZoneManager, items are used with TestHost.use or direct item calls, and time is moved with
 * console tick commands. Each test works at its own z offset from ZONE, so its zones, blocks and
 * entities stay apart from the other tests'. Changes to the shared server are undone where a later
 * test could feel them: the piston listener is unregistered and the leggings are taken off.
 */
package dev.elsazo.item;

import static dev.elsazo.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import dev.elsazo.CommonConfig;
import dev.elsazo.TestHost;
import dev.elsazo.chest.ChestBlockEntity;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** The pickup tool, the siege charge, the special map and the guide book, used as the server uses them; the mixins (indestructible item entities, max-health ceiling, lava walk, portal guard, pistons). */
class ItemsTest {
    /**
     * The base all tests offset from: the chest sits at +3 on x, and the other tests sit at +300,
     * +600, +900, +1200 and +1500 on z.
     */
    private static final BlockPos ZONE = new BlockPos(27_000, 64, 0);

    /**
     * Builds a click on the top face at the centre of pos, the shape the placement and use calls
     * expect.
     */
    private static BlockHitResult on(BlockPos pos) {
        return new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
    }


    @Test
    void pickupToolPacksOnlyTheOwnersChest() {
        ServerPlayer owner = TestHost.player("ItemChestOwner");
        // The zone is owned by the owner's UUID from PlayerIdentity, which is what lets the owner,
        // and not the thief, pack the chest.
        ZoneManager.get(TestHost.server()).addZone(new ZoneState(PlayerIdentity.getPlayerUuid(owner), Level.f_46428_, ZONE, 32, 0, 0));
        BlockPos pos = ZONE.m_7918_(3, 0, 0);
        owner.m_6034_(pos.m_123341_() + 1, 64, pos.m_123343_());
        use(owner, new ItemStack(ItemRegistry.chestItems.get(ChestTier.BASIC).get()), pos);
        assertInstanceOf(ChestBlockEntity.class, TestHost.overworld().m_7702_(pos));

        ServerPlayer thief = TestHost.player("ItemChestThief");
        // The thief's attempt returns FAIL and a message; the chest's block stays in place.
        String said = TestHost.printed(() -> assertEquals(InteractionResult.FAIL, use(thief, new ItemStack(ItemRegistry.pickupTool.get()), pos)));
        assertTrue(said.contains("[ItemChestThief"), said);
        assertFalse(TestHost.overworld().m_8055_(pos).m_60795_());

        // The owner's inventory is emptied first, so the chest item found at the end can only come
        // from the pickup.
        owner.m_150109_().m_6211_();
        said = TestHost.printed(() -> assertEquals(InteractionResult.CONSUME, use(owner, new ItemStack(ItemRegistry.pickupTool.get()), pos)));
        assertTrue(said.contains("[ItemChestOwner"), said);
        assertTrue(TestHost.overworld().m_8055_(pos).m_60795_());
        assertTrue(owner.m_150109_().m_36063_(new ItemStack(ItemRegistry.chestItems.get(ChestTier.BASIC).get())));
    }

    @Test
    void siegeChargeNeedsAWardInReachThenArmsAndHitsIt() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer raider = TestHost.player("ItemRaider");
        ZoneManager zm = ZoneManager.get(TestHost.server());
        // The ward belongs to a random UUID, so the raider has no rights in it; the tier is set
        // before the maximum integrity is read so that value belongs to tier 1.
        ZoneState ward = new ZoneState(UUID.randomUUID(), Level.f_46428_, ZONE.m_7918_(0, 0, 300), 33, 0, 0);
        ward.wardTier = 1;
        zm.addZone(ward);
        ward.wardHp = WardGuard.getMaxIntegrity(TestHost.server(), ward);
        long full = ward.wardHp;

        // far is 300 blocks past the ward's centre on z, out of reach: placement fails and no
        // block appears.
        BlockPos far = ZONE.m_7918_(0, 0, 600);
        ItemStack charge = new ItemStack(ItemRegistry.siegeCharge.get(), 2);
        raider.m_21008_(InteractionHand.MAIN_HAND, charge);
        assertEquals(InteractionResult.FAIL, ItemRegistry.siegeCharge.get().m_40576_(new BlockPlaceContext(raider, InteractionHand.MAIN_HAND, charge, on(far))));
        assertTrue(level.m_8055_(far).m_60795_());

        // near is 20 blocks off the ward's centre on x, in reach, so placement succeeds and arms a
        // SiegeBlockEntity.
        BlockPos near = ZONE.m_7918_(20, 0, 300);
        assertTrue(ItemRegistry.siegeCharge.get().m_40576_(new BlockPlaceContext(raider, InteractionHand.MAIN_HAND, charge, on(near))).m_19077_());
        SiegeBlockEntity armed = assertInstanceOf(SiegeBlockEntity.class, level.m_7702_(near));
        assertEquals(CommonConfig.siegeChargeFuseTicks.get(), armed.getFuseTicks());
        // One tick past the configured fuse guarantees the charge has gone off before the ward's
        // integrity is compared to its full value.
        TestHost.console("tick " + (CommonConfig.siegeChargeFuseTicks.get() + 1));
        assertTrue(ward.wardHp < full, ward.wardHp + " of " + full);
    }

    @Test
    void specialMapWearsOutWhileHeldAndGuideBookOpensOnlyOnTheClient() {
        ServerPlayer p = TestHost.player("ItemMapper");
        ItemStack map = new ItemStack(ItemRegistry.specialMap.get(), 2);
        p.m_21008_(InteractionHand.MAIN_HAND, map);
        TestHost.console("tick 20");
        // Twenty ticks held give a used-ticks count of exactly 20, one per tick.
        assertEquals(20, map.m_41783_().m_128451_(SpecialMapItem.USED_TICKS_KEY));
        // Carried but not held, it does not wear.
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The map moves to inventory slot 1, out of the hand, and the count stays at 20 over the
        // next 20 ticks.
        p.m_150109_().f_35974_.set(1, map);
        TestHost.console("tick 20");
        assertEquals(20, map.m_41783_().m_128451_(SpecialMapItem.USED_TICKS_KEY));
        // Setting the count to the durability minus 20 means 20 more held ticks use one map up, so
        // a stack of 2 drops to 1.
        map.m_41783_().m_128405_(SpecialMapItem.USED_TICKS_KEY, CommonConfig.mapDurabilityTicks.get() - 20);
        p.m_21008_(InteractionHand.MAIN_HAND, map);
        TestHost.console("tick 20");
        assertEquals(1, map.m_41613_());

        ItemStack guide = new ItemStack(ItemRegistry.guideBook.get());
        p.m_21008_(InteractionHand.MAIN_HAND, guide);
        // On the server the guide book only hands back the same stack with CONSUME; the opening
        // happens on the client.
        var held = guide.m_41720_().m_7203_(TestHost.overworld(), p, InteractionHand.MAIN_HAND);
        assertEquals(guide, held.m_19095_());
        assertEquals(InteractionResult.CONSUME, held.m_19089_());
    }

    /** The mixins applied to the host's classes: indestructible item entities, the max-health ceiling. */
    @Test
    void mixinsKeepStellarItemsAndRaiseTheHealthCeiling() {
        ServerLevel level = TestHost.overworld();
        ItemEntity ingot = new ItemEntity(level, 0, 64, 0, new ItemStack(ItemRegistry.stellariteIngot.get()));
        ItemEntity iron = new ItemEntity(level, 0, 64, 0, new ItemStack(Items.f_42416_));
        // The stellarite ingot's item entity answers true where a plain iron one answers false.
        assertTrue(ingot.m_5825_());
        assertFalse(iron.m_5825_());
        // A damage type named inFire is built in place to hit both entities with 8 points.
        DamageSource fire = new DamageSource(Holder.m_205709_(new DamageType("inFire", 0f)));
        // The ingot refuses the damage and stays in the world; the iron takes it and is removed.
        assertFalse(ingot.m_6469_(fire, 8f));
        assertFalse(ingot.m_213877_());
        assertTrue(iron.m_6469_(fire, 8f));
        assertTrue(iron.m_213877_());
        // A value of 5000 passes through the max-health attribute unchanged, so the ceiling is at
        // least 5000.
        assertEquals(5000.0, ((RangedAttribute) Attributes.f_22276_).m_6740_(5000.0));
    }

    /** Celestium leggings let a player stand on lava, and on nothing else. */
    @Test
    void lavaWalkNeedsCelestiumLeggingsAndLava() {
        ServerPlayer p = TestHost.player("ItemLavaWalker");
        BlockPos lava = ZONE.m_7918_(0, -1, 900);
        // Lava is placed one block below the offset position so its fluid state can be read back.
        TestHost.overworld().m_7731_(lava, Blocks.LAVA.m_49966_(), 3);
        FluidState fluid = TestHost.overworld().m_8055_(lava).m_60819_();
        assertFalse(p.canStandOnFluid(fluid));
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(ItemRegistry.celestiumLeggings.get()));
        assertTrue(p.canStandOnFluid(fluid));
        // The block above the lava holds no lava, so even with the leggings its fluid cannot be
        // stood on.
        assertFalse(p.canStandOnFluid(TestHost.overworld().m_8055_(lava.m_7494_()).m_60819_()));
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
    }

    /** No portal is built inside a ward its traveller is not trusted in; elsewhere it is. */
    @Test
    void portalGuardKeepsNewPortalsOutOfWards() {
        ServerLevel level = TestHost.overworld();
        ZoneState ward = new ZoneState(UUID.randomUUID(), Level.f_46428_, ZONE.m_7918_(0, 0, 1200), 33, 0, 0);
        ward.wardTier = 1;
        ZoneManager.get(TestHost.server()).addZone(ward);
        ward.wardHp = WardGuard.getMaxIntegrity(TestHost.server(), ward);
        // inside is 2 blocks from the ward's centre on x and z; outside is 100 blocks off on x.
        BlockPos inside = ward.pos.m_7918_(2, 0, 2), outside = ward.pos.m_7918_(100, 0, 0);
        // No portal is returned inside the ward and no block is left there; outside, a portal is
        // built and its block is a nether portal.
        assertTrue(new PortalForcer(level).createPortal(inside, Direction.Axis.X).isEmpty());
        assertTrue(level.m_8055_(inside).m_60795_());
        assertTrue(new PortalForcer(level).createPortal(outside, Direction.Axis.X).isPresent());
        assertEquals(Blocks.NETHER_PORTAL, level.m_8055_(outside).m_60734_());
    }

    /**
     * The two piston mixins: a block changed after the piston read its line moves as it is now (here
     * the drop of the ladder the push breaks changes it), and a block landing where it cannot stay (a
     * carpet over air) is shown to the players near before it breaks.
     */
    @Test
    void pistonsMoveTheBlockThereAndShowWhatLandsAndBreaks() {
        ServerLevel level = TestHost.overworld();
        // A piston state facing east, so it pushes first and then ladder, which sit in a row east
        // of it.
        BlockState east = Blocks.f_50039_.m_49966_().m_61124_(PistonBaseBlock.f_52588_, Direction.EAST);
        BlockPos piston = ZONE.m_7918_(0, 0, 1500), first = piston.m_122029_(), ladder = first.m_122029_();
        level.m_7731_(first, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(ladder, Blocks.f_50155_.m_49966_(), 3);
        // When the push breaks the ladder, its drop joining the level fires this listener, which
        // replaces the block at first after the piston has already read its line.
        Consumer<EntityJoinLevelEvent> change = e -> level.m_7731_(first, Blocks.f_50493_.m_49966_(), 18);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class, change);
        try {
            assertTrue(Blocks.f_50039_.m_8133_(east, level, piston, 0, 0));
        } finally {
            // Unregistering in finally keeps the listener from changing blocks when entities join
            // in later tests, even if the assertion fails.
            MinecraftForge.EVENT_BUS.unregister(change);
        }
        // The moving block at the ladder's spot carries the block the listener put there, not the
        // one the piston first read, and first is left empty.
        assertEquals(Blocks.f_50493_, ((PistonMovingBlockEntity) level.m_7702_(ladder)).m_60400_().m_60734_());
        assertTrue(level.m_8055_(first).m_60795_());

        // The second piston sits 10 blocks further on z; the carpet stands on a block in front of
        // it, and gap, with nothing under it, is where the carpet lands.
        BlockPos pusher = piston.m_7918_(0, 0, 10), carpet = pusher.m_122029_(), gap = carpet.m_122029_();
        level.m_7731_(carpet.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(carpet, Blocks.f_50336_.m_49966_(), 3);
        ServerPlayer watcher = TestHost.player("ItemPistonWatcher");
        watcher.m_6021_(gap.m_123341_(), gap.m_123342_(), gap.m_123343_());
        // Packets sent to the watcher at the gap are recorded from here on, so the updates caused
        // by the push can be read back.
        List<Packet<?>> sent = TestHost.sentTo(watcher);
        assertTrue(Blocks.f_50039_.m_8133_(east, level, pusher, 0, 0));
        // Three ticks let the move finish, so the carpet has landed and broken before the packets
        // are read.
        TestHost.console("tick 3");
        // Exactly two block updates for gap reach the watcher, in this order: the carpet first,
        // then air, so the landed carpet is shown before it breaks.
        assertEquals(List.of(Blocks.f_50336_.m_49966_(), Blocks.f_50016_.m_49966_()), sent.stream()
                .filter(s -> s instanceof ClientboundBlockUpdatePacket update && update.m_131749_().equals(gap))
                .map(s -> ((ClientboundBlockUpdatePacket) s).m_131746_()).toList());
        assertTrue(level.m_8055_(gap).m_60795_());
    }
}
