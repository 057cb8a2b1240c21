/*
 * Drives the bounty board and the ULTIMA auction end to end on the test server. boardOwner sets up
 * a core zone with a board once, and act stands a player at that board and sends a
 * BountyActionPacket as the client screen would. at places players side by side near FIELD so one
 * hit can settle a kill. Each step is checked against the shared BountyData maps (bounties,
 * hunters, rewards), EMC balances and the captured chat. Both tests rely on the same board, so its
 * setup must survive being reached from either test first.
 */
package dev.elsazo.bounty;

import static dev.elsazo.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.network.BountyActionPacket;
import dev.elsazo.network.BountyActionPacket.Action;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.ultima.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** The bounty board (post, hunt, collect on death, claim, protection) and the ULTIMA auction. */
class BountyTest {
    private static final BlockPos CORE = new BlockPos(-70000, 70, -40000);
    /**
     * BOARD is derived from CORE with the offset (48, 0, 0). boardOwner probes this position to
     * tell whether setup has already run.
     */
    private static final BlockPos BOARD = CORE.m_7918_(48, 0, 0);
    /**
     * The fights happen 2000 blocks along z from CORE (-38000 against -40000), away from the
     * board.
     */
    private static final BlockPos FIELD = new BlockPos(-70000, 70, -38000);

    /** The board's owner: a zone, and the board near its edge (placed once for the class). */
    private static ServerPlayer boardOwner() {
        ServerPlayer p = TestHost.player("BountyBoardOwner");
        // Setup runs only while the block at BOARD is not yet a BountyBoardBlock. Whichever test
        // calls this first places the core and the board, and later calls just return the owner.
        if (!(TestHost.overworld().m_8055_(BOARD).m_60734_() instanceof BountyBoardBlock)) {
            // Both placements are asserted, so a failed setup stops the test here rather than
            // surfacing later as a puzzling act() reply.
            assertTrue(TestHost.placeCore(p, CORE).m_19077_());
            assertTrue(use(p, new ItemStack(BountyRegistry.BOUNTY_BOARD_ITEM.get()), BOARD).m_19077_());
        }
        return p;
    }

    /** A screen button on the board: the player stands at the board and the client sends the action. */
    private static String act(ServerPlayer p, Action action, UUID target, String digits) {
        // Each button press is preceded by a console tick command, so every action lands on a
        // later server tick than the step before it.
        TestHost.console("tick 20");
        // Half a block into BOARD's x column and 1.5 blocks short of it on z, so the packet comes
        // from a player standing beside the board.
        p.m_6021_(BOARD.m_123341_() + 0.5, 70, BOARD.m_123343_() - 1.5);
        // The captured output returned here is what callers search for the expected chat line.
        return TestHost.send(p, new BountyActionPacket(BOARD, action, target, digits));
    }

    /**
     * Returns the player so a caller can chain on it, as the second kill below does.
     */
    private static ServerPlayer at(String name, int dx) {
        ServerPlayer p = TestHost.player(name);
        p.m_6021_(FIELD.m_123341_() + dx + 0.5, 70, FIELD.m_123343_() + 0.5);
        p.m_21153_(p.m_21233_());
        return p;
    }

    @Test
    void postHuntCollectClaimAndProtection() {
        ServerPlayer owner = boardOwner();
        ServerPlayer target = TestHost.player("BountyTarget");
        ServerPlayer hunter = TestHost.player("BountyHunter");
        BountyData data = BountyData.get(TestHost.server());
        // One million EMC covers both posts: the 250k post leaves 750,000, and a later 100,000
        // post is still affordable.
        EmcKnowledgeManager.setEmc(owner, BigInteger.valueOf(1_000_000));
        // Malformed or too small amounts post nothing and cost nothing.
        assertTrue(act(owner, Action.POST, target.m_20148_(), "12abc").toLowerCase().contains("digits"));
        // 5000 is below the 100,000 floor. Together with the malformed "12abc", this leaves no
        // entry for the target, which the next line checks.
        assertTrue(act(owner, Action.POST, target.m_20148_(), "5000").contains("A bounty must be at least 100,000 EMC."));
        assertNull(data.bounties.get(target.m_20148_()));
        // "250k" is read as 250,000. The balance check below (1,000,000 - 250,000 = 750,000) shows
        // the suffix form is both parsed and charged in full.
        String out = act(owner, Action.POST, target.m_20148_(), "250k");
        assertTrue(out.contains("[BountyTarget] A bounty is on your head: 250,000 EMC!"), out);
        assertEquals(BigInteger.valueOf(750_000), EmcKnowledgeManager.getEmc(owner));
        // HUNT names a player who must already carry a bounty; the owner carries none.
        assertTrue(act(hunter, Action.HUNT, owner.m_20148_(), "").contains("There is no bounty on this player."));
        // on the hunter's client, the board's screen (right-clicked open) has the target's Hunt button
        TestHost.client(hunter, () -> {
            TestHost.click(hunter, BOARD);
            TestHost.press("Hunt");
        });
        // hunters maps a hunter's id to the id of the target he hunts, and only the client-side
        // press above has set it.
        assertEquals(target.m_20148_(), data.hunters.get(hunter.m_20148_()));

        // The hunter kills the target: the whole bounty goes to his rewards, and the target is protected.
        at("BountyTarget", 0);
        at("BountyHunter", 2);
        // The damage source names the hunter as attacker, which is how this 1000-point kill is
        // credited to his entry in hunters.
        target.m_6469_(target.m_269291_().m_269075_(hunter), 1000f);
        assertNull(data.bounties.get(target.m_20148_()));
        assertEquals(BigInteger.valueOf(250_000), data.rewards.get(hunter.m_20148_()));
        // A fresh 100,000 bounty and a renewed hunt set up a second kill of the same target right
        // after the first.
        act(owner, Action.POST, target.m_20148_(), "100000");
        act(hunter, Action.HUNT, target.m_20148_(), "");
        at("BountyTarget", 0).m_21153_(20f);
        at("BountyHunter", 2);
        // printed captures the chat produced during the hit, where the protection notice appears.
        out = TestHost.printed(() -> target.m_6469_(target.m_269291_().m_269075_(hunter), 1000f));
        assertTrue(out.contains("This player was collected recently and is protected."), out);
        // The 100,000 bounty is still whole, so the protected death paid nothing out.
        assertEquals(BigInteger.valueOf(100_000), data.bounties.get(target.m_20148_()).total());

        // Rewards are claimed at a board, only by a player with a core.
        assertTrue(act(hunter, Action.CLAIM, hunter.m_20148_(), "").contains("You need a core to claim rewards."));
        // The hunter's own core stands at z -35000, well away from the board's zone.
        TestHost.placeCore(hunter, new BlockPos(-70000, 70, -35000));
        BigInteger before = EmcKnowledgeManager.getEmc(hunter);
        // Exactly the 250,000 from the first kill is paid out, confirming the protected second
        // kill added nothing to rewards.
        assertTrue(act(hunter, Action.CLAIM, hunter.m_20148_(), "").contains("You claimed 250,000 EMC."));
        assertEquals(before.add(BigInteger.valueOf(250_000)), EmcKnowledgeManager.getEmc(hunter));
        // STOP clears the hunter's entry, so he hunts nobody afterwards.
        act(hunter, Action.STOP, hunter.m_20148_(), "");
        assertNull(data.hunters.get(hunter.m_20148_()));

        // Only its owner may break the board.
        assertTrue(TestHost.breakCancelled(hunter, BOARD, TestHost.overworld().m_8055_(BOARD)));
    }

    @Test
    void ultimaAuctionPaysTheContractKiller() {
        // Called only for its side effect: the board must stand before act can send anything.
        boardOwner();
        TestHost.noUltima(() -> {
            ServerPlayer bidder = TestHost.player("BountyBidder");
            ServerPlayer killer = TestHost.player("BountyKiller");
            // Without a core a player's EMC is capped: the bidder keeps a zone.
            TestHost.placeCore(bidder, new BlockPos(-70000, 70, -30000));
            // 500,000 EMC, so the 200,000 bid below leaves 300,000.
            EmcKnowledgeManager.setEmc(bidder, BigInteger.valueOf(500_000));
            // With nobody holding ULTIMA there is nothing to bid on, and the bid is refused.
            assertTrue(act(bidder, Action.ULTIMA_BID, bidder.m_20148_(), "200000").contains("Nobody holds ULTIMA."));
            ServerPlayer holder = at("BountyHolder", 0);
            ItemStack ultima = new ItemStack(ModItems.ULTIMA_ITEM.get());
            holder.m_21008_(InteractionHand.MAIN_HAND, ultima);
            TestHost.console("tick 1");
            // Holding ULTIMA in the main hand plus one tick is enough for holderOf to report this
            // player.
            assertEquals(holder.m_20148_(), UltimaBounty.holderOf(TestHost.server()));

            assertTrue(act(holder, Action.ULTIMA_BID, holder.m_20148_(), "200000").contains("You hold ULTIMA yourself."));
            act(bidder, Action.ULTIMA_BID, bidder.m_20148_(), "200000");
            // The bid is taken up front: 500,000 - 200,000 = 300,000.
            assertEquals(BigInteger.valueOf(300_000), EmcKnowledgeManager.getEmc(bidder));
            // 210,000 is refused against the standing 200,000 bid; the reply asks for 220,000,
            // which is 20,000 more than that bid.
            assertTrue(act(bidder, Action.ULTIMA_BID, bidder.m_20148_(), "210000").contains("Your bid must be at least 220,000 EMC."));
            assertTrue(act(bidder, Action.ULTIMA_ACCEPT, bidder.m_20148_(), "").contains("You can't take a contract on your own bid."));
            act(killer, Action.ULTIMA_ACCEPT, killer.m_20148_(), "");
            // A positive leftFor shows the killer now holds an open contract with time remaining.
            assertTrue(UltimaBounty.get(TestHost.server()).leftFor(TestHost.server(), killer.m_20148_()) > 0);

            at("BountyHolder", 0);
            at("BountyKiller", 2);
            String out = TestHost.printed(() -> holder.m_6469_(holder.m_269291_().m_269075_(killer), 1000f));
            assertTrue(out.contains("BountyKiller fulfilled the ULTIMA bounty!"), out);
            // The killer's payout equals the winning 200,000 bid and lands in BountyData.rewards,
            // to be claimed later, rather than straight in his EMC.
            assertEquals(BigInteger.valueOf(200_000), BountyData.get(TestHost.server()).rewards.get(killer.m_20148_()));
            assertEquals(bidder.m_20148_(), UltimaBounty.holderOf(TestHost.server()), "ULTIMA goes to the top bidder");
            // After the fulfilled kill the killer has no time left on a contract, so the contract
            // is closed.
            assertFalse(UltimaBounty.get(TestHost.server()).leftFor(TestHost.server(), killer.m_20148_()) > 0);
        });
    }
}
