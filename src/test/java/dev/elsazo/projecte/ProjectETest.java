/*
 * Checks zone power limits and the ProjectE hooks. Starbloom placement is accepted only in the
 * player's own zone and up to six flowers. Learning through a transmutation tablet needs a core
 * and then a book chest. The knowledge mirror drops unclaimed items and caps EMC for a player
 * without a core, and the tablet output yields one claimed item at a time. A ProjectE hammer
 * breaks only in the first block's plane within one tick. Each test uses its own player name and
 * far-apart coordinates, and ZoneManager holds the claims the tablet checks.
 */
package dev.elsazo.projecte;

import static dev.elsazo.TestHost.placeCore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.elsazo.CommonConfig;
import dev.elsazo.TestHost;
import dev.elsazo.bloom.BloomRegistry;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.registry.ItemRegistry;
import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.proxy.ITransmutationProxy;
import moze_intel.projecte.gameObjs.container.inventory.TransmutationInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Power limits in a zone, and ProjectE: learning gate, knowledge and EMC mirror, tablet output guard, learn overlay state. */
class ProjectETest {
    /** Sets the starbloom down and posts the place event as the server does; true when it was refused. */
    private static boolean placeFlower(ServerPlayer p, BlockPos pos) {
        var state = BloomRegistry.STARBLOOM_BLOCK.get().m_49966_();
        // The block is set before the place event is posted, so handlers see it in the world; a
        // cancelled event means the placement was refused.
        TestHost.overworld().m_7731_(pos, state, 3);
        var event = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(TestHost.overworld(), pos,
                net.minecraft.world.level.block.Blocks.f_50016_.m_49966_()), state, p);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    @Test
    void starbloomsOnlyInTheOwnZoneAndAtMostSix() {
        ServerPlayer p = TestHost.player("PeB14");
        BlockPos core = new BlockPos(40000, 70, 60000);
        placeCore(p, core);
        // 3000 blocks from the core lies outside the player's zone, so the flower is refused.
        assertTrue(placeFlower(p, new BlockPos(40000, 70, 63000)));
        for (int i = 1; i <= 6; i++) {
            // Six flowers, two blocks apart along x and four along z from the core, are all
            // accepted.
            assertFalse(placeFlower(p, core.m_7918_(i * 2, 0, 4)), "flower " + i);
        }
        // The seventh flower is refused, and the captured output shows a message sent to the
        // player.
        String out = TestHost.printed(() -> assertTrue(placeFlower(p, core.m_7918_(14, 0, 4))));
        assertTrue(out.contains("[PeB14"), out);
        // The first value of the zone stats counts the six accepted flowers.
        assertEquals(6, dev.elsazo.power.PowerZoneHandler.getZoneStats(TestHost.server(), p.m_20148_())[0]);
    }

    @Test
    void learningNeedsACoreAndAChest() {
        ServerPlayer p = TestHost.player("PeB15");
        TransmutationInventory tablet = new TransmutationInventory(p);
        // Without a core, handleKnowledge learns nothing and tells the player why in the action
        // bar.
        String out = TestHost.printed(() -> tablet.handleKnowledge(new ItemStack(Items.f_42415_)));
        assertFalse(tablet.provider.hasKnowledge(new ItemStack(Items.f_42415_)));
        assertTrue(out.contains("[PeB15 (action bar)]"), out);
        // Blockers are reported in order: no_core first, then no_chest once a core exists, and
        // null once both are present.
        assertEquals("gui.elsazo.learn.no_core", LearnHelper.getLearnBlocker(p));
        BlockPos core = new BlockPos(44000, 70, 60000);
        placeCore(p, core);
        assertEquals("gui.elsazo.learn.no_chest", LearnHelper.getLearnBlocker(p));
        tablet.handleKnowledge(new ItemStack(Items.f_42415_));
        assertFalse(tablet.provider.hasKnowledge(new ItemStack(Items.f_42415_)));
        // With a book chest in the zone the item is learned and its claim recorded.
        BlockPos chest = core.m_7918_(3, 0, 0);
        // A BASIC book chest placed three blocks from the core satisfies the chest requirement.
        TestHost.use(p, new ItemStack(ItemRegistry.chestItems.get(dev.elsazo.data.ChestTier.BASIC).get()), chest);
        assertEquals(null, LearnHelper.getLearnBlocker(p));
        tablet.handleKnowledge(new ItemStack(Items.f_42415_));
        assertTrue(tablet.provider.hasKnowledge(new ItemStack(Items.f_42415_)));
        // Learning records exactly one claim for the player.
        assertEquals(1, ZoneManager.get(TestHost.server()).claimsOf(p.m_20148_()).size());
    }

    @Test
    void knowledgeMirrorStripsUnclaimedItemsAndCapsCorelessEmc() {
        ServerPlayer p = TestHost.player("PeB15Mirror");
        var provider = ITransmutationProxy.INSTANCE.getKnowledgeProviderFor(p.m_20148_());
        // Knowledge added straight to the provider bypasses the claim, so the next tick removes
        // it.
        provider.addKnowledge(ItemInfo.fromStack(new ItemStack(Items.f_42415_)));
        TestHost.console("tick 1");
        assertFalse(provider.hasKnowledge(new ItemStack(Items.f_42415_)));
        // A player with no core logs in holding more EMC than the pre-core cap.
        long cap = CommonConfig.preCoreEmcCap.get();
        // Starts 12345 above the pre-core cap; the login cuts it to exactly the cap.
        provider.setEmc(BigInteger.valueOf(cap + 12345));
        // The login is posted inside TestHost.client so the client-side ProjectEState is set as
        // well.
        TestHost.client(p, () -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p)));
        assertEquals(BigInteger.valueOf(cap), provider.getEmc());
        // The login also tells the player's client's learn overlay why learning is blocked.
        assertFalse(ProjectEState.enabled);
        assertEquals("gui.elsazo.learn.no_core", ProjectEState.message);
    }

    @Test
    void tabletOutputsOnlyClaimedItemsOneAtATime() {
        ServerPlayer p = TestHost.player("PeB15Tablet");
        TransmutationInventory tablet = new TransmutationInventory(p);
        tablet.writeIntoOutputSlot(0, new ItemStack(Items.f_42415_, 5));
        // With no claim for the item, writing a stack of 5 into output slot 0 leaves the slot
        // empty.
        assertTrue(tablet.outputs.getStackInSlot(0).m_41619_());
        ZoneManager zones = ZoneManager.get(TestHost.server());
        // A CLAIMED entry for this player and item, under a random entry id, stamped with the
        // manager's current time.
        zones.addEntry(new ClaimEntry(UUID.randomUUID(), ItemInfo.fromStack(new ItemStack(Items.f_42415_)),
                p.m_20148_(), ClaimStatus.CLAIMED, zones.now()));
        tablet.writeIntoOutputSlot(0, new ItemStack(Items.f_42415_, 5));
        // Once claimed, the same stack of 5 yields a single item in the output.
        assertEquals(1, tablet.outputs.getStackInSlot(0).m_41613_());
        assertEquals(Items.f_42415_, tablet.outputs.getStackInSlot(0).m_41720_());
    }

    /** In one tick a ProjectE tool breaks the first block and its 3x3 plane, nothing beyond. */
    @Test
    void projectEToolsBreakOnlyTheFirstBlocksPlaneInATick() {
        ServerPlayer p = TestHost.player("PeB15Area");
        // The hammer is looked up by its registry name in the projecte namespace.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                new net.minecraft.resources.ResourceLocation("projecte", "dm_hammer"))));
        BlockPos at = new BlockPos(48000, 70, 60000);
        var stone = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        assertFalse(TestHost.breakCancelled(p, at, stone));
        // A block diagonal in the same horizontal plane as the first break is allowed in the same
        // tick.
        assertFalse(TestHost.breakCancelled(p, at.m_7918_(1, 0, 1), stone));
        // One block above the first break lies outside its plane, so it is refused.
        assertTrue(TestHost.breakCancelled(p, at.m_7918_(0, 1, 0), stone));
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42416_));
        // With a different item in hand, a break two blocks up is allowed, so the limit applies
        // only to ProjectE tools.
        assertFalse(TestHost.breakCancelled(p, at.m_7918_(0, 2, 0), stone));
    }
}
