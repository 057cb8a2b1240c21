/*
 * Covers the Mining World from the player's side. The pickaxe packet toggles entry and exit, and a
 * player inside has bucket use, block placing and damage cancelled on the Forge bus. A shortened
 * time budget evicts the player and then refuses re-entry. An admin reset evicts the players
 * inside, refuses entry and leaves a flag file that the next server start deletes. The toggle
 * helper puts a new pickaxe in the main hand before each send, since other steps swap the held
 * item.
 */
package dev.elsazo.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.network.PickaxeSettingsPacket;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

/** The Mining World, entered and left with the Stellar pickaxe's packet; its rules, time budget and reset. */
class MiningWorldTest {
    /** Sends the pickaxe's Mining World toggle to the server as this player's client would. */
    private static String toggle(ServerPlayer p) {
        // A new pickaxe replaces whatever is held, because the bucket step below leaves a bucket
        // in the hand.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.stellaritePickaxe.get()));
        return TestHost.send(p, PickaxeSettingsPacket.miningWorld());
    }

    @Test
    void enterFarOutUnderTheRulesThenLeaveToTheReturnPoint() {
        ServerPlayer p = TestHost.player("MineVisitor");
        // Start point; leaving must return the player to exactly this position.
        p.m_6021_(3100, 70, -3100);
        String out = toggle(p);
        assertTrue(MiningWorld.inside(p), out);
        assertTrue(out.contains("[MineVisitor] Welcome to the Mining World."), out);
        ServerLevel mine = p.m_284548_();
        // The larger of |x| and |z| must reach MIN_DISTANCE, or half the second value on the line
        // minus 2000 when that is smaller. The failure message prints all three values.
        assertTrue(Math.max(Math.abs(p.m_20185_()), Math.abs(p.m_20189_())) >= Math.min(MiningWorld.MIN_DISTANCE, mine.m_6857_().m_61959_() / 2 - 2000), p.m_20182_() + " " + MiningWorld.MIN_DISTANCE + " " + mine.m_6857_().m_61959_());

        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        PlayerInteractEvent.RightClickItem bucket = new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(bucket);
        // Using the bucket inside the Mining World is cancelled.
        assertTrue(bucket.isCanceled());
        BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(mine, p.m_20183_(), Blocks.f_50016_.m_49966_()), Blocks.f_50069_.m_49966_(), p);
        MinecraftForge.EVENT_BUS.post(place);
        assertTrue(place.isCanceled());
        // A generic damage source of 4, built directly, is enough to show that hurting a player
        // inside is cancelled.
        LivingAttackEvent hurt = new LivingAttackEvent(p, new DamageSource(Holder.m_205709_(new DamageType("generic", 0f))), 4f);
        MinecraftForge.EVENT_BUS.post(hurt);
        assertTrue(hurt.isCanceled());

        // The second toggle leaves and puts the player back at the start point.
        toggle(p);
        assertFalse(MiningWorld.inside(p));
        assertEquals(new Vec3(3100, 70, -3100), p.m_20182_());
    }

    @Test
    void timeRunsOutAndTheCooldownKeepsThePlayerOut() {
        ServerPlayer p = TestHost.player("MineTimer");
        long max = MiningWorld.MAX_TICKS;
        // MAX_TICKS is a static shared by every test, so it is cut to 40 here and put back in the
        // finally block even when an assertion fails.
        MiningWorld.MAX_TICKS = 40;
        try {
            toggle(p);
            assertTrue(MiningWorld.inside(p));
            // 80 ticks is twice the shortened budget, so eviction must already have happened.
            String out = TestHost.console("tick 80");
            assertFalse(MiningWorld.inside(p), out);
            assertTrue(out.contains("[MineTimer] Time is up!"), out);
            // Re-entry right after the timeout is refused with an action bar note, not a chat
            // message.
            out = toggle(p);
            assertFalse(MiningWorld.inside(p));
            assertTrue(out.contains("[MineTimer (action bar)] Your time in the Mining World is used up."), out);
        } finally {
            MiningWorld.MAX_TICKS = max;
        }
    }

    @Test
    void resetEvictsBlocksEntryAndWipesOnTheNextStart() throws Exception {
        ServerPlayer admin = TestHost.player("MineAdmin");
        TestHost.server().m_6846_().m_5749_(admin.m_36316_());
        ServerPlayer miner = TestHost.player("MineEvicted");
        toggle(miner);
        assertTrue(MiningWorld.inside(miner));
        // The admin is switched to creative only around the reset command and set back to survival
        // at once.
        admin.m_143403_(GameType.CREATIVE);
        String out = TestHost.as("MineAdmin", "elsazo miningworld reset");
        admin.m_143403_(GameType.SURVIVAL);
        // Exactly one player, the miner, is inside, so one is sent back.
        assertTrue(out.contains("1 player(s) sent back"), out);
        assertFalse(MiningWorld.inside(miner));
        // While the reset is pending, entry is refused with its own message.
        assertTrue(toggle(miner).contains("The Mining World is being reset."));
        assertFalse(MiningWorld.inside(miner));
        // The reset leaves this flag file under the server's world path.
        var flag = TestHost.server().m_129843_(LevelResource.f_78182_).resolve("elsazo_mining_reset.flag");
        assertTrue(Files.exists(flag));
        // Posting the about-to-start event stands in for the next server start; its handler
        // deletes the flag and entry works again.
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(TestHost.server()));
        assertFalse(Files.exists(flag));
        out = toggle(miner);
        assertTrue(MiningWorld.inside(miner), out);
        // Toggles out again so the miner does not stay inside the Mining World after this test.
        toggle(miner);
    }
}
