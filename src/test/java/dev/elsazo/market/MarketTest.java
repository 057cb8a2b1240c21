/*
 * Checks that the market menu opens from the market command and from a market board block, and
 * that the menu's filter slot holds a copy, not the player's items. It also checks that recorded
 * shop sales, once the server reaches its recompute tick, turn into a price summary and a board
 * row. The second test's sales use tagged goods and a worn copy of them, so both land under one
 * market key. Players, levels and console ticks all come from TestHost.
 */
package dev.elsazo.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/** /market and the market board open the market menu; shop sales feed the price statistics. */
class MarketTest {
    /**
     * Fixed spot for the first board; the second test places its own board 20 blocks further along
     * z.
     */
    private static final BlockPos BOARD = new BlockPos(23_000, 64, 0);

    @Test
    void commandAndBoardOpenTheMarketAndTheFilterOnlyCopies() {
        ServerPlayer p = TestHost.player("MarketGoer");
        TestHost.as("MarketGoer", "market");
        // assertInstanceOf both checks that the command left a MarketMenu open and returns it
        // typed for the slot calls below.
        MarketMenu menu = assertInstanceOf(MarketMenu.class, p.f_36096_);
        menu.m_142503_(new ItemStack(ItemRegistry.stellariteIngot.get(), 5));
        // The carried stack is 5 items. After the click, slot 0 holds 1 and the carried count is
        // still 5, so the filter takes a one-item copy and nothing leaves the hand.
        menu.m_150399_(0, 0, ClickType.PICKUP, p);
        assertEquals(1, menu.container.m_8020_(0).m_41613_());
        assertEquals(5, menu.m_142621_().m_41613_());

        p.m_6915_();
        // The player stands two blocks along z from the board before clicking, so the board is
        // within reach.
        p.m_6034_(BOARD.m_123341_(), 64, BOARD.m_123343_() + 2);
        TestHost.overworld().m_46597_(BOARD, MarketRegistry.marketBoard.get().m_49966_());
        TestHost.click(p, BOARD);
        assertInstanceOf(MarketMenu.class, p.f_36096_);
    }

    @Test
    void salesMakeWeightedPricesAndWearIsIgnored() {
        ItemStack goods = new ItemStack(ItemRegistry.stellariteBit.get());
        goods.m_41784_().m_128359_("MarketTest", "lot");
        ItemStack worn = goods.m_41777_();
        worn.m_41784_().m_128405_("Damage", 7);
        // The worn copy differs only by a Damage of 7. Equal keys mean wear does not split one
        // item's statistics.
        assertEquals(MarketItemStats.marketKey(goods), MarketItemStats.marketKey(worn));

        MarketItemStats.record(TestHost.server(), goods.m_255036_(1), BigInteger.valueOf(100), ItemStack.f_41583_);
        MarketItemStats.record(TestHost.server(), worn.m_255036_(9), BigInteger.valueOf(900), ItemStack.f_41583_);
        // Three sales: 1 item for 100 EMC, 9 for 900 EMC, and 2 bartered for 3 celestium ingots
        // with no EMC price. That gives count 3 and volume 1+9+2 = 12. Both EMC sales work out at
        // 100 per item, so the average and the minimum are 100, and the barter rate is 3/2 = 1.5.
        MarketItemStats.record(TestHost.server(), goods.m_255036_(2), null, new ItemStack(ItemRegistry.celestiumIngot.get(), 3));
        // the statistics are recomputed on the server's schedule
        long tick = TestHost.server().m_129921_();
        // Advances to one tick past the next multiple of 6000. For example, at tick 250 it runs
        // 6000-250+1 = 5751 ticks and ends at 6001.
        TestHost.console("tick " + (6000 - tick % 6000 + 1));
        MarketItemStats.PriceSummary s = MarketItemStats.summaryOf(TestHost.server(), goods);
        assertEquals(3, s.salesCount());
        assertEquals(12, s.salesVolume());
        assertEquals(0, new BigDecimal("100").compareTo(s.averagePrice()));
        assertEquals(0, new BigDecimal("100").compareTo(s.minPrice()));
        assertEquals(1.5, s.barterRate());

        // a market board shows the best sellers with their average price on its next refresh
        BlockPos board = BOARD.m_7918_(0, 0, 20);
        TestHost.overworld().m_46597_(board, MarketRegistry.marketBoard.get().m_49966_());
        TestHost.console("tick 1");
        MarketRegistry.MarketBoardBlockEntity shown = (MarketRegistry.MarketBoardBlockEntity) TestHost.overworld().m_7702_(board);
        // labels and stacks are parallel lists, so the index of the "100 EMC" label also picks the
        // item shown on that row. The failure message prints all labels.
        int row = shown.labels.indexOf("100 EMC");
        assertTrue(row >= 0, shown.labels.toString());
        assertTrue(shown.stacks.get(row).m_150930_(ItemRegistry.stellariteBit.get()));
    }
}
