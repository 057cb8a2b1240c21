package dev.elsazo.shop;

import static dev.elsazo.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.ShopActionPacket;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.receipt.ReceiptItem;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.shop.ShopHandler.ShopAction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shops placed at a zone's edge, managed by the owner, bought from by others, with receipts. */
class ShopTest {
    private static final BlockPos CORE = new BlockPos(20_000, 64, 0);
    private static final BlockPos SHOP = CORE.m_7918_(14, 0, 0);

    /** A zone of size 32 (16 each way) for the player, around the given centre. */
    static void zone(ServerPlayer p, BlockPos centre) {
        ZoneManager.get(TestHost.server()).addZone(new ZoneState(PlayerIdentity.getPlayerUuid(p), Level.f_46428_, centre, 32, 0, 0));
    }

    @Test
    void placeListBuyAndGetAReceipt() {
        ServerPlayer owner = TestHost.player("ShopOwner");
        ServerPlayer buyer = TestHost.player("ShopBuyer");
        owner.m_6034_(SHOP.m_123341_(), 64, 2);
        buyer.m_6034_(SHOP.m_123341_(), 64, -2);
        zone(owner, CORE);
        String out = TestHost.printed(() -> use(owner, new ItemStack(ShopRegistry.shopItem.get()), SHOP));
        ShopBlockEntity be = (ShopBlockEntity) TestHost.overworld().m_7702_(SHOP);
        assertInstanceOf(ShopBlockEntity.class, be, out);
        assertEquals(PlayerIdentity.getPlayerUuid(owner), be.getOwner());

        // the owner opens the shop: the manage menu; a listing from the sample slot, priced 100 EMC, stocked
        // (on the owner's client: the shop's screen, its price typed and Add listing pressed)
        TestHost.client(owner, () -> {
            TestHost.click(owner, SHOP);
            ShopTradeMenu menu = assertInstanceOf(ShopTradeMenu.class, owner.f_36096_);
            menu.inputs.m_6836_(0, new ItemStack(ItemRegistry.stellariteIngot.get(), 2));
            assertInstanceOf(dev.elsazo.client.shop.ShopTradeScreen.class, net.minecraft.client.Minecraft.m_91087_().f_91080_);
            TestHost.type("100");
            TestHost.press("Add listing");
        });
        owner.m_150109_().m_36054_(new ItemStack(ItemRegistry.stellariteIngot.get(), 5));
        TestHost.send(owner, new ShopActionPacket(SHOP, ShopAction.STOCK_ADD, 0, true, "", 0));
        ShopListing listing = be.listings.get(0);
        assertEquals(5, listing.stock);

        // the buyer pays 100 EMC for 2 ingots; the balance lands in the shop
        EmcKnowledgeManager.setEmc(buyer, BigInteger.valueOf(250));
        TestHost.send(buyer, new ShopActionPacket(SHOP, ShopAction.BUY, 0, false, "", ShopHandler.stockHash(listing)));
        assertEquals(BigInteger.valueOf(150), EmcKnowledgeManager.getEmc(buyer));
        assertEquals(BigInteger.valueOf(100), be.balance);
        assertEquals(3, listing.stock);
        assertTrue(buyer.m_150109_().m_36063_(new ItemStack(ItemRegistry.stellariteIngot.get())));

        // closing the visit hands over one receipt
        TestHost.send(buyer, new ShopActionPacket(SHOP, ShopAction.CLOSE, 0, false, "", 0));
        assertEquals(1, buyer.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() instanceof ReceiptItem).count());
    }

    @Test
    void placementPricesStaleScreensAndBreaking() {
        ServerPlayer owner = TestHost.player("ShopKeeper");
        ServerPlayer other = TestHost.player("ShopVisitor");
        BlockPos core = CORE.m_7918_(300, 0, 0);
        BlockPos shop = core.m_7918_(0, 0, -15);
        owner.m_6034_(shop.m_123341_(), 64, shop.m_123343_() + 2);
        other.m_6034_(shop.m_123341_(), 64, shop.m_123343_() - 2);
        // no zone yet, then the middle of the zone: both refused with their reason
        assertTrue(TestHost.printed(() -> use(owner, new ItemStack(ShopRegistry.shopItem.get()), shop)).contains("A shop must stand in your own zone"));
        zone(owner, core);
        assertTrue(TestHost.printed(() -> use(owner, new ItemStack(ShopRegistry.shopItem.get()), core.m_7918_(2, 0, 2))).contains("within 3 blocks of your zone's edge"));
        use(owner, new ItemStack(ShopRegistry.shopItem.get()), shop);
        assertTrue(TestHost.printed(() -> use(owner, new ItemStack(ShopRegistry.shopItem.get()), core.m_7918_(15, 0, 0))).contains("You already have a shop"));
        ShopBlockEntity be = (ShopBlockEntity) TestHost.overworld().m_7702_(shop);

        // a price that is no number adds nothing
        TestHost.click(owner, shop);
        ((ShopTradeMenu) owner.f_36096_).inputs.m_6836_(0, new ItemStack(ItemRegistry.celestiumIngot.get()));
        assertTrue(TestHost.printed(() -> TestHost.send(owner, new ShopActionPacket(shop, ShopAction.ADD, 0, false, "ten", 0))).contains("Enter a valid price"));
        assertTrue(be.listings.isEmpty());
        TestHost.send(owner, new ShopActionPacket(shop, ShopAction.ADD, 0, false, "10", 0));
        ShopListing listing = be.listings.get(0);
        listing.stock = 4;
        // a screen drawn before a re-price is refused; the owner can't buy from their own shop
        EmcKnowledgeManager.setEmc(other, BigInteger.valueOf(1000));
        int old = ShopHandler.stockHash(listing);
        listing.priceEmc = BigInteger.valueOf(20);
        assertTrue(TestHost.printed(() -> TestHost.send(other, new ShopActionPacket(shop, ShopAction.BUY, 0, false, "", old))).contains("The shop changed"));
        assertTrue(TestHost.printed(() -> TestHost.send(owner, new ShopActionPacket(shop, ShopAction.BUY, 0, false, "", ShopHandler.stockHash(listing)))).contains("your own shop"));
        assertEquals(4, listing.stock);
        assertEquals(BigInteger.valueOf(1000), EmcKnowledgeManager.getEmc(other));

        // a claimed shop stands against breaking
        assertTrue(TestHost.breakCancelled(other, shop, TestHost.overworld().m_8055_(shop)));
    }

    @Test
    void anAbandonedShopOpensToLootAndBreaking() {
        ServerPlayer owner = TestHost.player("ShopLeaver");
        ServerPlayer looter = TestHost.player("ShopLooter");
        BlockPos core = CORE.m_7918_(600, 0, 0);
        BlockPos shop = core.m_7918_(-15, 0, 0);
        owner.m_6034_(shop.m_123341_() + 2, 64, shop.m_123343_());
        looter.m_6034_(shop.m_123341_() - 2, 64, shop.m_123343_());
        zone(owner, core);
        use(owner, new ItemStack(ShopRegistry.shopItem.get()), shop);
        ShopBlockEntity be = (ShopBlockEntity) TestHost.overworld().m_7702_(shop);
        be.listings.add(new ShopListing(ShopListing.ListingMode.SELL, new ItemStack(ItemRegistry.stellariteBit.get()), BigInteger.TEN, ItemStack.f_41583_, 6));
        // looting a claimed shop does nothing
        TestHost.send(looter, new ShopActionPacket(shop, ShopAction.LOOT, 0, false, "", 0));
        assertEquals(1, be.listings.size());

        // the owner's zone is gone: within 100 ticks the shop shows open, and anyone may loot and break it
        ZoneManager.get(TestHost.server()).removeZone(PlayerIdentity.getPlayerUuid(owner));
        TestHost.console("tick 100");
        assertTrue(be.open);
        TestHost.send(looter, new ShopActionPacket(shop, ShopAction.LOOT, 0, false, "", 0));
        assertTrue(be.listings.isEmpty());
        assertEquals(6, looter.m_150109_().f_35974_.stream().filter(st -> st.m_150930_(ItemRegistry.stellariteBit.get())).mapToInt(ItemStack::m_41613_).sum());
        assertFalse(TestHost.breakCancelled(looter, shop, TestHost.overworld().m_8055_(shop)));
    }
}
