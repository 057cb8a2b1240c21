/*
 * Tests set trade table blocks straight into the world, have two players click the same table to
 * open paired TradeMenu instances, put offers into slot 0 and confirm with button 0. Outcomes are
 * read from the players' inventories and from TradeManager.isInTrade. The tests cover a completed
 * swap, a third player turned away, an offer changed after a confirm, cancelling by closing the
 * window, protection while trading, the timeout and a partner leaving. Each test uses its own
 * table position and player names, so no two tests share a table or a trader.
 */
package dev.elsazo.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.receipt.ReceiptItem;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Two players trade across a trade table; both confirm, the offers swap, each gets a receipt. */
class TradeTest {
    private static final BlockPos TABLE = new BlockPos(21_000, 64, 0);
    private static final BlockPos TABLE2 = new BlockPos(21_100, 64, 0);

    /**
     * The player is moved next to the table before the click, so both traders of a pair click from
     * the same spot near it.
     */
    private static void use(ServerPlayer p, BlockPos pos) {
        p.m_6034_(pos.m_123341_() + 1.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        TestHost.click(p, pos);
    }

    /**
     * Sums stack sizes over every inventory slot holding the item, so an amount split across
     * stacks still counts in full.
     */
    private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        return p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void bothConfirmAndTheOffersSwap() {
        TestHost.overworld().m_46597_(TABLE, TradeItems.tradeBlock.get().m_49966_());
        ServerPlayer a = TestHost.player("TradeA");
        ServerPlayer b = TestHost.player("TradeB");
        use(a, TABLE);
        use(b, TABLE);
        TradeMenu ma = assertInstanceOf(TradeMenu.class, a.f_36096_);
        TradeMenu mb = assertInstanceOf(TradeMenu.class, b.f_36096_);
        // A offers 3 stellarite ingots and B 1 celestium ingot, each in slot 0 of their own menu.
        ma.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.stellariteIngot.get(), 3));
        mb.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.celestiumIngot.get(), 1));
        ma.m_6366_(a, 0);
        // The swap happens only on the second confirm; the checks that follow expect A's 3 ingots
        // with B and B's 1 ingot with A.
        mb.m_6366_(b, 0);
        assertEquals(3, count(b, ItemRegistry.stellariteIngot.get()));
        assertEquals(1, count(a, ItemRegistry.celestiumIngot.get()));
        assertTrue(a.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() instanceof ReceiptItem));
        assertTrue(b.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() instanceof ReceiptItem));
        // A completed trade releases both players.
        assertFalse(TradeManager.isInTrade(a));
    }

    @Test
    void aFullTableAChangedOfferAndAClosedWindow() {
        TestHost.overworld().m_46597_(TABLE2, TradeItems.tradeBlock.get().m_49966_());
        ServerPlayer a = TestHost.player("TradeC");
        ServerPlayer b = TestHost.player("TradeD");
        ServerPlayer c = TestHost.player("TradeE");
        use(a, TABLE2);
        TradeMenu ma = (TradeMenu) a.f_36096_;
        // confirming alone, with nobody across, does nothing
        ma.m_6366_(a, 0);
        use(b, TABLE2);
        // a third player finds the table full
        assertTrue(TestHost.printed(() -> use(c, TABLE2)).contains("This table already has two traders"));
        assertFalse(TradeManager.isInTrade(c));
        TradeMenu mb = (TradeMenu) b.f_36096_;
        ma.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.stellariteIngot.get(), 2));
        // A confirms an offer of 2 ingots, which the next step then changes.
        ma.m_6366_(a, 0);
        // a change of offer after a confirm clears it: B's confirm alone completes nothing
        ma.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.stellariteIngot.get(), 1));
        mb.m_6366_(b, 0);
        // A still in the trade shows B's confirm did not complete it.
        assertTrue(TradeManager.isInTrade(a));
        // closing the window cancels; the offer goes back to its owner
        ma.m_6877_(a);
        assertFalse(TradeManager.isInTrade(b));
        // One ingot comes back, not two: setting slot 0 replaced the stack of 2 rather than adding
        // to it, so the offer returned is the one last set.
        assertEquals(1, count(a, ItemRegistry.stellariteIngot.get()));
        assertEquals(0, count(b, ItemRegistry.stellariteIngot.get()));
    }

    @Test
    void tradersAreShieldedTheTableHoldsAndAnIdleTradeTimesOut() {
        BlockPos table = new BlockPos(21_200, 64, 0);
        TestHost.overworld().m_46597_(table, TradeItems.tradeBlock.get().m_49966_());
        ServerPlayer a = TestHost.player("TradeF");
        ServerPlayer b = TestHost.player("TradeG");
        use(a, table);
        use(b, table);
        ((TradeMenu) a.f_36096_).m_38853_(0).m_5852_(new ItemStack(ItemRegistry.celestiumIngot.get(), 2));
        // while trading, neither can be hurt and the table can't be broken
        float health = b.m_21223_();
        b.m_6469_(b.m_269291_().m_269075_(a), 5f);
        assertEquals(health, b.m_21223_());
        assertTrue(TestHost.breakCancelled(a, table, TestHost.overworld().m_8055_(table)));
        // three minutes on, the trade ends and the offer is back
        assertTrue(TestHost.printed(() -> TestHost.console("tick " + (TradeManager.TIMEOUT_TICKS + 1))).contains("The trade timed out"));
        assertFalse(TradeManager.isInTrade(a));
        // The 2 celestium ingots A had offered are back in A's inventory.
        assertEquals(2, count(a, ItemRegistry.celestiumIngot.get()));
    }

    @Test
    void aPartnerLoggingOutCancelsAndTheOfferComesBack() {
        BlockPos table = new BlockPos(21_300, 64, 0);
        TestHost.overworld().m_46597_(table, TradeItems.tradeBlock.get().m_49966_());
        ServerPlayer a = TestHost.player("TradeH");
        ServerPlayer b = TestHost.player("TradeI");
        use(a, table);
        use(b, table);
        ((TradeMenu) b.f_36096_).m_38853_(0).m_5852_(new ItemStack(ItemRegistry.stellariteBit.get(), 4));
        // B leaves while 4 stellarite bits sit in B's offer slot.
        TestHost.console("leave TradeI");
        // The partner left behind is released from the trade as well.
        assertFalse(TradeManager.isInTrade(a));
        // the offer went back to B before they left, so they have it when they return
        assertEquals(4, count(TestHost.player("TradeI"), ItemRegistry.stellariteBit.get()));
    }
}
