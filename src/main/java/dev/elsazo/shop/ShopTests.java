/*
 * Forge game tests for the shop system, run under the "elsazo" namespace. Every test uses the
 * "empty" template, and that name isn't prefixed with the class name. Small helpers make detached
 * ServerPlayers placed near a position, add up a player's items, and find a receipt stack. One
 * test checks which stack changes alter MarketItemStats.marketKey. Another issues a receipt
 * through ReceiptSavedData and checks that copies verify while edited or blank ones come back
 * FAKE. The longest test places a real shop block inside a zone owned by the merchant, runs
 * ShopHandler actions and ShopSessions receipts against it, and cleans up in a finally block.
 */
package dev.elsazo.shop;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for shops, the market key and receipts. */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class ShopTests {
    /**
     * The class only holds static test methods.
     */
    private ShopTests() {}

    /**
     * Template name shared by all three tests.
     */
    private static final String EMPTY = "empty";

    /**
     * Makes a player with a random UUID, so each call is a distinct trader with its own session
     * and receipt.
     */
    private static ServerPlayer mock(GameTestHelper helper, String name, BlockPos nearZone) {
        ServerPlayer player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), name));
        // Stands a couple of blocks east of the given position.
        player.m_7678_(nearZone.m_123341_() + 2.5D, nearZone.m_123342_(), nearZone.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The player stands at x + 2.5 and z + 0.5. For pos (7040, 120, 7040) that is (7042.5,
        // 120, 7040.5).
        return player;
    }

    /**
     * Adds up the counts of every stack in the inventory's f_35974_ list that holds item, so split
     * stacks are counted together.
     */
    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (net.minecraft.world.item.ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Returns the first receipt stack itself, not a copy, or the empty stack when there is none.
     */
    private static net.minecraft.world.item.ItemStack receiptOf(ServerPlayer player) {
        for (net.minecraft.world.item.ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof dev.elsazo.receipt.ReceiptItem) return stack;
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /**
     * Damage and repair cost don't change an item's market key; a custom name does.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void marketKeyIgnoresWear(GameTestHelper helper) {
        net.minecraft.world.item.ItemStack pristine = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42468_);
        net.minecraft.world.item.ItemStack trophyHelmet = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42468_);
        // Per the test's doc, this gives the helmet wear and a repair cost, which must not change
        // its key.
        trophyHelmet.m_41721_(57);
        trophyHelmet.m_41742_(3);
        net.minecraft.world.item.ItemStack namedHelmet = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42468_);
        namedHelmet.m_41714_(net.minecraft.network.chat.Component.m_237113_("Lucky"));

        String key = dev.elsazo.market.MarketItemStats.marketKey(pristine);
        // A fresh stack's key must be its bare registry id.
        helper.m_246336_(key.equals("minecraft:iron_helmet"),
                "a new helmet should price as plain iron_helmet, got " + key);
        helper.m_246336_(dev.elsazo.market.MarketItemStats.marketKey(trophyHelmet).equals(key),
                "wear changed the market key");
        // Per its message, this check passes only when the named helmet's key differs from the
        // plain one.
        helper.m_277053_(dev.elsazo.market.MarketItemStats.marketKey(namedHelmet).equals(key),
                "a named helmet should be priced on its own");
        helper.m_177412_();
    }

    /**
     * A receipt's details sit as plain NBT in the item. Copies verify; edited names, items,
     * signatures or ids don't, and neither does a blank receipt.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void receiptsCantBeFaked(GameTestHelper helper) {
        // Receipts are issued to and verified against server-wide saved data, so verify needs the
        // server.
        net.minecraft.server.MinecraftServer server = helper.m_177100_().m_7654_();

        // Issue one for real.
        net.minecraft.world.item.ItemStack genuine = dev.elsazo.receipt.ReceiptSavedData.issue(server,
                new dev.elsazo.receipt.ReceiptSavedData.ReceiptRecord(java.util.UUID.randomUUID(),
                        "TRADE", System.currentTimeMillis(), "Alice", java.util.UUID.randomUUID(), "Bob",
                        java.util.UUID.randomUUID(),
                        List.of("1 x Diamond [minecraft:diamond]"), List.of("64 x Dirt [minecraft:dirt]"),
                        "overworld 0 64 0"));
        // The untouched receipt is the baseline every tampered copy below is compared with.
        helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server, genuine)
                == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.VERIFIED, "a real receipt verifies");

        // Copies keep the NBT, so verification depends only on tag content and not on which stack
        // holds it.
        net.minecraft.world.item.ItemStack copied = genuine.m_41777_();
        helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server, copied)
                == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.VERIFIED, "a copy of a real receipt reads true");

        // Who the dealers were.
        net.minecraft.world.item.ItemStack renamed = genuine.m_41777_();
        // Only the "Receipt" compound is changed; the stored signature stays as it was.
        renamed.m_41737_("Receipt").m_128359_("NameB", "Mallory");
        helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server, renamed)
                == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.FAKE, "an edited name is caught");

        // What changed hands.
        net.minecraft.world.item.ItemStack swapped = genuine.m_41777_();
        net.minecraft.nbt.ListTag faked = new net.minecraft.nbt.ListTag();
        faked.add(net.minecraft.nbt.StringTag.m_129297_("64 x Diamond [minecraft:diamond]"));
        // Replaces the whole GaveA list with one that names a different amount.
        swapped.m_41737_("Receipt").m_128365_("GaveA", faked);
        helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server, swapped)
                == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.FAKE, "edited items are caught");

        // The signature itself.
        net.minecraft.world.item.ItemStack forgedSig = genuine.m_41777_();
        // "Sig" lives on the stack's top-level tag next to the "Receipt" compound, not inside it.
        // Only its first two characters are replaced.
        forgedSig.m_41783_().m_128359_("Sig", "00" + forgedSig.m_41783_().m_128461_("Sig").substring(2));
        helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server, forgedSig)
                == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.FAKE, "a changed signature is caught");

        // An id this server never issued.
        net.minecraft.world.item.ItemStack replayed = genuine.m_41777_();
        // A fresh random id is one the saved data has never issued, even though the rest of the
        // receipt is untouched.
        replayed.m_41737_("Receipt").m_128362_("Id", java.util.UUID.randomUUID());
        helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server, replayed)
                == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.FAKE, "a receipt the server never issued is caught");

        // A receipt stack with no tag at all must also come back FAKE and not fail.
        helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server,
                new net.minecraft.world.item.ItemStack(dev.elsazo.trade.TradeItems.receiptItem.get()))
                == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.FAKE, "a blank receipt is caught");

        helper.m_177412_();
    }

    /**
     * Deals move exactly the listed amounts or nothing at all, and the receipt issued when
     * the visit ends lists who gave what.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void shopDealsAreExact(GameTestHelper helper) {
        // Uses fixed world coordinates instead of helper-relative ones, so the finally block has
        // to undo everything placed here.
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        net.minecraft.server.MinecraftServer server = level.m_7654_();
        dev.elsazo.data.ZoneManager zones = dev.elsazo.data.ZoneManager.get(server);

        BlockPos pos = new BlockPos(7040, 120, 7040);
        level.m_7731_(pos, dev.elsazo.shop.ShopRegistry.shopBlock.get().m_49966_(), 3);
        // The cast assumes the placed block creates a ShopBlockEntity.
        ShopBlockEntity shop = (ShopBlockEntity) level.m_7702_(pos);
        helper.m_246336_(shop != null, "the shop's block entity exists");
        java.util.UUID merchant = java.util.UUID.randomUUID();
        // Setting owner by hand lets the test make a second player with the same UUID later.
        shop.owner = merchant;
        shop.ownerName = "Merchant";
        // The zone belongs to the merchant and is centred 20 blocks east of the shop. Later,
        // removing it turns the shop into an abandoned one.
        dev.elsazo.data.ZoneState zone = new dev.elsazo.data.ZoneState(merchant,
                net.minecraft.world.level.Level.f_46428_, pos.m_7918_(20, 0, 0), 100,
                zones.now(), zones.now() + 100L);
        zones.addZone(zone);

        // The finally block runs even when an assertion throws, so the zone, the block and any
        // dropped items never outlive the test.
        try {
            // Sells 2 diamonds for 5 emeralds, buys 4 iron for 1 gold.
            shop.listings.add(new ShopListing(ShopListing.ListingMode.SELL,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 2),
                    java.math.BigInteger.ZERO, new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.f_42616_, 5), 3));
            // Listing 1 is a BUY with stock 2 and one price item per batch, so getBatches is 2 / 1
            // = 2.
            shop.listings.add(new ShopListing(ShopListing.ListingMode.BUY,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42416_, 4),
                    java.math.BigInteger.ZERO, new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.f_42417_, 1), 2));

            ServerPlayer buyer = mock(helper, "shop-buyer", pos);
            // Twelve emeralds cover two batches of 5, but the stock allows only one.
            buyer.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42616_, 12));
            buyer.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42416_, 4));
            // The stamp names the listing as the client last saw it. ShopHandler compares it with
            // the current listing before moving anything.
            int sellStamp = ShopHandler.stockHash(shop.listings.get(0));

            // The client names the listing it saw; a mismatch is refused.
            ShopHandler.handleAction(buyer, pos, ShopHandler.ShopAction.BUY, 0, false, "", sellStamp + 1);
            // With the wrong stamp both sides stay put: still 12 emeralds and stock 3.
            helper.m_246336_(count(buyer, net.minecraft.world.item.Items.f_42616_) == 12
                    && shop.listings.get(0).stock == 3, "a changed listing is refused, nothing moves");

            // One batch of 2 diamonds for 5 emeralds.
            ShopHandler.handleAction(buyer, pos, ShopHandler.ShopAction.BUY, 0, false, "", sellStamp);
            helper.m_246336_(count(buyer, net.minecraft.world.item.Items.f_42415_) == 2,
                    "the buyer got exactly 2 diamonds");
            helper.m_246336_(count(buyer, net.minecraft.world.item.Items.f_42616_) == 7,
                    "and paid exactly 5 emeralds");
            // Stock counts items, so 3 - 2 = 1.
            helper.m_246336_(shop.listings.get(0).stock == 1, "stock went down by one batch");
            int taken = 0;
            for (int i = 0; i < shop.earnings.m_6643_(); i++) {
                if (shop.earnings.m_8020_(i).m_150930_(net.minecraft.world.item.Items.f_42616_)) {
                    taken += shop.earnings.m_8020_(i).m_41613_();
                }
            }
            // Payment goes into the shop's earnings container and not straight to the owner.
            helper.m_246336_(taken == 5, "the 5 emeralds wait in the earnings box");
            helper.m_246336_(count(buyer, dev.elsazo.trade.TradeItems.receiptItem.get()) == 0,
                    "no receipt while the visit goes on");

            // 1 left < a batch of 2: nothing moves.
            ShopHandler.handleAction(buyer, pos, ShopHandler.ShopAction.BUY, 0, false, "", sellStamp);
            helper.m_246336_(count(buyer, net.minecraft.world.item.Items.f_42415_) == 2
                    && count(buyer, net.minecraft.world.item.Items.f_42616_) == 7, "sold out (1 left < a batch of 2): nothing moves");

            // Selling: 4 iron for exactly 1 gold.
            ShopHandler.handleAction(buyer, pos, ShopHandler.ShopAction.SELL, 1, false, "",
                    ShopHandler.stockHash(shop.listings.get(1)));
            helper.m_246336_(count(buyer, net.minecraft.world.item.Items.f_42416_) == 0
                    && count(buyer, net.minecraft.world.item.Items.f_42417_) == 1,
                    "sold 4 iron for exactly 1 gold");
            // For a BUY listing, stock counts the gold the shop pays out: 2 - 1 = 1.
            helper.m_246336_(shop.listings.get(1).stock == 1, "the shop's gold went down by one");

            // Out of iron: nothing moves.
            ShopHandler.handleAction(buyer, pos, ShopHandler.ShopAction.SELL, 1, false, "",
                    ShopHandler.stockHash(shop.listings.get(1)));
            // The listing still has 1 gold, so the refusal here comes from the buyer having no
            // iron.
            helper.m_246336_(count(buyer, net.minecraft.world.item.Items.f_42417_) == 1, "no iron left to sell: nothing moves");

            // The visit ends: one receipt for everything.
            ShopSessions.endSession(buyer);
            helper.m_246336_(count(buyer, dev.elsazo.trade.TradeItems.receiptItem.get()) == 1, "one receipt for the whole visit");
            net.minecraft.world.item.ItemStack receipt = receiptOf(buyer);
            helper.m_246336_(dev.elsazo.receipt.ReceiptSavedData.verify(server, receipt)
                    == dev.elsazo.receipt.ReceiptSavedData.VerifyResult.VERIFIED, "and it verifies");
            // 8 is the NBT type id for string tags. GaveA holds what the shop handed over and
            // GaveB what the buyer handed over, in the order the deals happened.
            net.minecraft.nbt.ListTag gaveA = receipt.m_41737_("Receipt").m_128437_("GaveA", 8);
            net.minecraft.nbt.ListTag gaveB = receipt.m_41737_("Receipt").m_128437_("GaveB", 8);
            helper.m_246336_(gaveA.size() == 2 && gaveA.m_128778_(0).startsWith("2 x ")
                            && gaveA.m_128778_(1).startsWith("1 x "),
                    "the shop gave 2 diamonds and 1 gold: " + gaveA);
            helper.m_246336_(gaveB.size() == 2 && gaveB.m_128778_(0).startsWith("5 x ")
                            && gaveB.m_128778_(1).startsWith("4 x "),
                    "the buyer gave 5 emeralds and 4 iron: " + gaveB);

            // Ending again gives nothing.
            ShopSessions.endSession(buyer);
            helper.m_246336_(count(buyer, dev.elsazo.trade.TradeItems.receiptItem.get()) == 1, "closing again gives nothing more");

            // Recorded deals of the same items add up to one line; EMC shows as its own line.
            ServerPlayer spender = mock(helper, "shop-twice", pos);
            // record only records and moves no items, so spender needs nothing in its
            // inventory. A separate player keeps this receipt apart from the buyer's.
            for (int i = 0; i < 2; i++) {
                // The arguments after the reason are the shop's item and EMC, then the player's
                // item and EMC. The two shop lots of 2 add up to one line of 4, and the two
                // payments of 5 add up to one line of 10.
                ShopSessions.record(spender, shop, "test", new net.minecraft.world.item.ItemStack(
                                net.minecraft.world.item.Items.f_42415_, 2), java.math.BigInteger.ZERO,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42616_, 5),
                        java.math.BigInteger.ZERO);
            }
            // Null items with zero EMC add no line, so GaveB stays at one entry. A 1500 EMC payout
            // shows with a digit separator as "1,500 EMC".
            ShopSessions.record(spender, shop, "test", null, new java.math.BigInteger("1500"), null, java.math.BigInteger.ZERO);
            ShopSessions.endSession(spender);
            net.minecraft.nbt.ListTag twiceA = receiptOf(spender).m_41737_("Receipt").m_128437_("GaveA", 8);
            net.minecraft.nbt.ListTag twiceB = receiptOf(spender).m_41737_("Receipt").m_128437_("GaveB", 8);
            helper.m_246336_(twiceA.size() == 2 && twiceA.m_128778_(0).startsWith("4 x ")
                            && twiceA.m_128778_(1).equals("1,500 EMC"),
                    "two buys of 2 diamonds + an EMC payout: " + twiceA);
            helper.m_246336_(twiceB.size() == 1 && twiceB.m_128778_(0).startsWith("10 x "),
                    "two payments of 5 emeralds: " + twiceB);

            // The owner doesn't buy from themselves.
            ServerPlayer owner = new ServerPlayer(server, level,
                    new com.mojang.authlib.GameProfile(merchant, "Merchant"));
            // Stands 1.5 blocks east, well within reach, so the only thing that can block this
            // purchase is the ownership check.
            owner.m_7678_(pos.m_123341_() + 1.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            owner.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42616_, 5));
            // The stock is raised to 10 so that running out can't explain the refusal.
            shop.listings.get(0).stock = 10;
            ShopHandler.handleAction(owner, pos, ShopHandler.ShopAction.BUY, 0, false, "",
                    ShopHandler.stockHash(shop.listings.get(0)));
            helper.m_246336_(count(owner, net.minecraft.world.item.Items.f_42415_) == 0
                    && count(owner, net.minecraft.world.item.Items.f_42616_) == 5, "the owner can't buy from their own shop");

            // An abandoned shop does no deals.
            zones.removeZone(merchant);
            ShopHandler.handleAction(buyer, pos, ShopHandler.ShopAction.BUY, 0, false, "",
                    ShopHandler.stockHash(shop.listings.get(0)));
            helper.m_246336_(shop.listings.get(0).stock == 10, "an abandoned shop does no deals");
            // The buyer already had 2 diamonds. Looting takes the 10 in stock and clears every
            // listing, so 2 + 10 = 12.
            ShopHandler.handleAction(buyer, pos, ShopHandler.ShopAction.LOOT, 0, true, "", 0);
            helper.m_246336_(shop.listings.isEmpty() && count(buyer, net.minecraft.world.item.Items.f_42415_) == 12,
                    "looted: the stock went to the looter");

            // A loot attempt from 40 blocks away, after restocking so there is something to take.
            shop.listings.add(new ShopListing(ShopListing.ListingMode.SELL,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 2),
                    java.math.BigInteger.ZERO, new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.f_42616_, 5), 4));
            // mock adds 2.5 to x, so the stranger stands 42.5 blocks east of the shop.
            ServerPlayer stranger = mock(helper, "shop-far", pos.m_7918_(40, 0, 0));
            ShopHandler.handleAction(stranger, pos, ShopHandler.ShopAction.LOOT, 0, true, "", 0);
            helper.m_246336_(!shop.listings.isEmpty() && shop.listings.get(0).stock == 4
                    && count(stranger, net.minecraft.world.item.Items.f_42415_) == 0,
                    "a far player can't loot the shop");

            helper.m_177412_();
        } finally {
            // A run that fails before the zone is removed would leave it behind, so it is removed
            // only if it still exists.
            if (zones.getZone(merchant) != null) zones.removeZone(merchant);
            level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            // Items dropped within 3 blocks of the shop during the test are discarded, so nothing
            // carries over into later runs.
            for (net.minecraft.world.entity.item.ItemEntity item : level.m_45976_(
                    net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(pos).m_82400_(3))) {
                item.m_146870_();
            }
        }
    }
}
