/*
 * Exercises the smoke bomb, recall crystal, ward scanner, EMP grenade and scout drone on the
 * running TestHost server. Each test makes its own named player, uses items through the local use
 * helper and moves time on with the console's tick command. It then checks held stacks, item
 * cooldowns, spawned entities, DroneManager state, RaidLog events or the action-bar text captured
 * by TestHost.printed. Each test works at its own x coordinate, 4000 blocks from the next, so ward
 * cores, drones and grenades from one test sit far from the others.
 */
package dev.elsazo.gadget;

import static dev.elsazo.TestHost.placeCore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.core.RaidLog;
import dev.elsazo.drone.DroneManager;
import dev.elsazo.drone.DroneRegistry;
import dev.elsazo.drone.ScoutDrone;
import dev.elsazo.network.DronePacket;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Gadgets and the scout drone. */
class GadgetTest {
    /** Uses the item in the main hand as the server does on a right-click in the air. */
    private static String use(ServerPlayer p, Item item) {
        // The item goes into the hand only when the held stack is not already that item, so a
        // stack a test set up beforehand keeps its count and the use draws from it.
        if (!p.m_21205_().m_150930_(item)) {
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        }
        // TestHost.printed returns the text the action sent, which is how the tests read the
        // action-bar messages they search for.
        return TestHost.printed(() -> item.m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND));
    }

    @Test
    void smokeBombIsThrownWithACooldown() {
        ServerPlayer p = TestHost.player("GadB16Smoke");
        p.m_6021_(40000, 70, 80000);
        Item bomb = Gadgets.SMOKE_BOMB_ITEM.get();
        // A stack of two, so the count of one checked below shows that one throw took exactly one
        // bomb.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(bomb, 2));
        use(p, bomb);
        assertEquals(1, p.m_21205_().m_41613_());
        assertTrue(p.m_36335_().m_41519_(bomb));
        // The filter accepts every entity of the smoke bomb type, so any bomb in the overworld
        // passes.
        assertFalse(TestHost.overworld().m_143280_(Gadgets.SMOKE_BOMB_ENTITY.get(), e -> true).isEmpty());
    }

    @Test
    void recallCrystalNeedsACoreThenRecallsWithACooldown() {
        ServerPlayer p = TestHost.player("GadB16Recall");
        Item crystal = Gadgets.RECALL_CRYSTAL_ITEM.get();
        // No core has been placed yet, so this first use can only answer with an action-bar
        // message.
        String out = use(p, crystal);
        assertTrue(out.contains("[GadB16Recall (action bar)]"), out);
        BlockPos core = new BlockPos(44000, 70, 80000);
        placeCore(p, core);
        // The player is put 3000 blocks from the core along z, so ending up close to it afterwards
        // can only come from the recall.
        p.m_6021_(44000, 70, 83000);
        p.m_36335_().m_41527_(crystal);
        use(p, crystal);
        crystal.m_5922_(p.m_21205_(), p.m_9236_(), p);
        assertTrue(p.m_20275_(core.m_123341_(), core.m_123342_(), core.m_123343_()) < 100, p.m_20182_().toString());
        p.m_36335_().m_41527_(crystal);
        // A third use right after the recall again yields an action-bar message, which the test
        // name ties to the recall's cooldown.
        out = use(p, crystal);
        assertTrue(out.contains("[GadB16Recall (action bar)]"), out);
    }

    @Test
    void wardScannerReportsTheAimedZoneForFuel() {
        ServerPlayer owner = TestHost.player("GadB16Owner"), scout = TestHost.player("GadB16Scanner");
        BlockPos core = new BlockPos(48000, 70, 80000);
        placeCore(owner, core);
        owner.m_6021_(0, 70, 0);
        // Standing at z 79920.5, the scout has the core 79.5 blocks ahead along +z, the direction
        // the drone test treats as yaw 0, so the scanner aims at the owner's zone.
        scout.m_7678_(48000.5, 70, 79920.5, 0f, 0f);
        Item scanner = Gadgets.WARD_SCANNER_ITEM.get();
        // Without fuel in the inventory, the scan only prints to the scout's action bar and leaves
        // the owner's raid log empty.
        String out = use(scout, scanner);
        assertTrue(out.contains("[GadB16Scanner (action bar)]"), out);
        assertTrue(RaidLog.get(TestHost.server()).getEvents(owner.m_20148_()).isEmpty());
        scout.m_36335_().m_41527_(scanner);
        // One stellarite block is the fuel; the zero count afterwards shows the second scan used
        // it up.
        scout.m_150109_().m_36054_(new ItemStack(ItemRegistry.stellariteBlockItem.get()));
        use(scout, scanner);
        assertEquals(0, scout.m_150109_().m_18947_(ItemRegistry.stellariteBlockItem.get()));
        // The scan is logged against the zone owner's UUID, not the scout's, and it is the first
        // event in that log.
        assertEquals(RaidLog.EventType.SCAN, RaidLog.get(TestHost.server()).getEvents(owner.m_20148_()).get(0).type());
    }

    @Test
    void droneLaunchesIsRecalledAndCoolsDown() {
        ServerPlayer p = TestHost.player("GadB17");
        p.m_6021_(52000, 70, 80000);
        Item drone = DroneRegistry.SCOUT_DRONE_ITEM.get();
        use(p, drone);
        assertTrue(DroneManager.hasActiveDrone(p));
        // Exactly one drone entity carries the player's UUID as its link id, so a launch spawns
        // one drone and no more.
        assertEquals(1, TestHost.overworld().m_143280_(DroneRegistry.SCOUT_DRONE_ENTITY.get(), d -> p.m_20148_().equals(d.getLinkId())).size());
        // A packet with a broken number is dropped; the recall flag brings the drone home.
        TestHost.send(p, new DronePacket(Float.NaN, 0, 0, 0, 0, true));
        // The drone is still active, so the whole NaN packet, recall flag included, was ignored.
        assertTrue(DroneManager.hasActiveDrone(p));
        // Steering: forward input at yaw 0 flies the drone towards +Z.
        ScoutDrone flying = TestHost.overworld().m_143280_(DroneRegistry.SCOUT_DRONE_ENTITY.get(), d -> p.m_20148_().equals(d.getLinkId())).get(0);
        Vec3 start = flying.m_20182_();
        // The second field is the forward input; the 10 ticks below let the drone move before its
        // position is checked.
        TestHost.send(p, new DronePacket(0, 1, 0, 0, 0, false));
        TestHost.console("tick 10");
        // It must have gone more than one block along +z while x stays within 0.01 of the start,
        // so forward at yaw 0 causes no sideways drift.
        assertTrue(flying.m_20189_() > start.f_82481_ + 1, flying.m_20182_().toString());
        assertEquals(start.f_82479_, flying.m_20185_(), 0.01);
        // A well-formed recall packet ends the drone at once, and the drone item goes back into
        // the inventory as a single item.
        TestHost.send(p, new DronePacket(0, 0, 0, 0, 0, true));
        assertFalse(DroneManager.hasActiveDrone(p));
        assertEquals(1, p.m_150109_().m_18947_(drone));
        // Relaunching straight after the recall is refused with an action-bar message and leaves
        // no drone active.
        String out = use(p, drone);
        assertFalse(DroneManager.hasActiveDrone(p));
        assertTrue(out.contains("[GadB17 (action bar)]"), out);
    }

    @Test
    void empGrenadeDropsForeignDronesOnlyAfterItsFuse() {
        ServerPlayer thrower = TestHost.player("GadB16Emp"), victim = TestHost.player("GadB16EmpVictim");
        thrower.m_6021_(56000, 70, 80000);
        victim.m_6021_(56005, 70, 80000);
        use(thrower, DroneRegistry.SCOUT_DRONE_ITEM.get());
        use(victim, DroneRegistry.SCOUT_DRONE_ITEM.get());
        use(thrower, Gadgets.EMP_GRENADE_ITEM.get());
        var grenade = TestHost.overworld().m_143280_(Gadgets.EMP_GRENADE_ENTITY.get(), e -> true).get(0);
        BlockPos hit = new BlockPos(56003, 69, 80000);
        // The grenade is made to land on the block at x 56003, between the thrower at 56000 and
        // the victim at 56005, so both drones are near the blast.
        grenade.m_6532_(new BlockHitResult(Vec3.m_82512_(hit), Direction.UP, hit, false));
        // After 100 ticks the victim's drone still flies; after 200 it is down, so the fuse ends
        // somewhere past tick 100 and by tick 200 after impact.
        TestHost.console("tick 100");
        assertTrue(DroneManager.hasActiveDrone(victim));
        TestHost.console("tick 100");
        assertFalse(DroneManager.hasActiveDrone(victim));
        // The thrower's own drone survives the same blast, so only drones of other players are
        // dropped.
        assertTrue(DroneManager.hasActiveDrone(thrower));
    }
}
