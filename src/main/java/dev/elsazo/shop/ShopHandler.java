/*
 * Server-side shop logic for placed shop blocks: it checks reach and ownership, sends state to
 * clients, and runs every owner or customer action. Client actions come in through handleAction,
 * which finds the shop and works out owner and abandoned state. It then sends trades, looting or
 * owner management to the private helpers, and ends by pushing a fresh ShopSyncPacket. A shop
 * counts as abandoned when it has no owner or the owner has no zone. The periodic tick mirrors
 * that state into the shop's open flag, and the break handler keeps claimed shops from being
 * broken. Listing stock, the earnings container and the EMC balance all live on ShopBlockEntity
 * and are changed only here.
 */
package dev.elsazo.shop;

import dev.elsazo.core.AmountFormat;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.admin.CleaningMode;
import dev.elsazo.market.MarketItemStats;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.ShopSyncPacket;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.receipt.ReceiptSavedData;
import dev.elsazo.stats.Leaderboard;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Registered on the Forge event bus, so the static server-tick and block-break handlers below run
 * without explicit wiring.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ShopHandler {

    /** Squared interaction radius for shop actions sent from the client. */
    private static final double MAX_INTERACT_DIST_SQ = 64.0;
    private static final int SYNC_TICKS = 30;

    private ShopHandler() {}

    /**
     * Action codes a client can request. CLOSE, BUY, SELL and LOOT are open to any player in
     * range, and every other action needs the owner of a shop that is still claimed.
     */
    public enum ShopAction {
        ADD, REMOVE, STOCK_ADD, STOCK_TAKE, COLLECT, DEPOSIT, WITHDRAW,
        BUY, SELL, LOOT, EARNINGS, OPEN, CLOSE
    }

    /**
     * Returns null when the player is more than 8 blocks (the square root of 64) from the
     * position, or when the block there is not a shop. Every client action passes through this
     * check.
     */
    @Nullable
    static ShopBlockEntity findShop(ServerPlayer player, BlockPos pos) {
        if (player.m_20238_(Vec3.m_82512_(pos)) > MAX_INTERACT_DIST_SQ) return null;
        return player.m_9236_().m_7702_(pos) instanceof ShopBlockEntity be ? be : null;
    }

    /**
     * A shop with a null owner never matches, so an unowned shop has no owner to manage it.
     */
    public static boolean isOwner(ServerPlayer player, ShopBlockEntity be) {
        return be.owner != null && be.owner.equals(PlayerIdentity.getPlayerUuid(player));
    }

    /** An abandoned shop is open and lootable by anyone on the server. */
    public static boolean isAbandoned(ShopBlockEntity be) {
        // With no level or no server there is no zone data to consult, so the shop is treated as
        // claimed.
        if (be.m_58904_() == null || be.m_58904_().m_7654_() == null) return false;
        // The owner losing their zone is enough to make the shop abandoned, even though the owner
        // UUID is still stored.
        return be.owner == null || ZoneManager.get(be.m_58904_().m_7654_()).getZone(be.owner) == null;
    }

    /**
     * Only the owner of a claimed shop gets the trade menu, and the block position is written into
     * the open packet so the client menu can find the shop. Every player in range, owner included,
     * then receives a sync.
     */
    public static void openShop(ServerPlayer player, BlockPos pos) {
        ShopBlockEntity be = findShop(player, pos);
        if (be == null) return;
        if (isOwner(player, be) && !isAbandoned(be)) {
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (id, inv, p) -> new ShopTradeMenu(id, inv, pos),
                    Component.m_237115_("block.elsazo.shop")), buf -> buf.m_130064_(pos));
        }
        // Manager opens are silent; browsers get a soft heads-up and the full sync.
        syncShop(player, be, true);
    }

    /**
     * Builds one snapshot packet for a single player. Earnings copies and the trade log are filled
     * only when the player may manage the shop, so browsers get empty lists. Listings go through
     * an NBT round trip so the packet holds copies that later edits cannot reach. The notify flag
     * reaches the client only for players who cannot manage the shop.
     */
    static void syncShop(ServerPlayer player, ShopBlockEntity be, boolean notifyManage) {
        // A player with no connection has nowhere to receive the packet, so nothing is built.
        if (player.f_8906_ == null) return;
        boolean manageable = isOwner(player, be) && !isAbandoned(be);
        List<ItemStack> earnings = new ArrayList<>();
        if (manageable) {
            for (int i = 0; i < be.earnings.m_6643_(); i++) {
                earnings.add(be.earnings.m_8020_(i).m_41777_());
            }
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ShopSyncPacket(be.m_58899_(), be.ownerName, manageable, isAbandoned(be),
                        notifyManage && !manageable,
                        be.balance.toString(), EmcKnowledgeManager.getEmc(player).toString(),
                        be.listings.stream().map(l -> ShopListing.fromNbt(l.toNbt())).toList(),
                        earnings, manageable ? new ArrayList<>(be.log) : List.of()));
    }

    public static void handleAction(ServerPlayer player, BlockPos pos, ShopAction action,
                                    int index, boolean wholeStack, String amount, int stockHash) {
        // CLOSE is handled before the range check, so a session still ends after the player has
        // walked away from the shop.
        if (action == ShopAction.CLOSE) {
            ShopSessions.endSession(player);
            return;
        }
        ShopBlockEntity be = findShop(player, pos);
        if (be == null) return;
        boolean owner = isOwner(player, be);
        boolean abandoned = isAbandoned(be);
        switch (action) {
            // Trading is refused on abandoned shops, which can only be looted.
            case BUY, SELL -> { if (!abandoned) trade(player, be, action == ShopAction.BUY, index, stockHash); }
            // Looting is allowed only once the shop is abandoned, and then by anyone, the former
            // owner included.
            case LOOT -> { if (abandoned) lootShop(player, be); }
            default -> {
                // Managing is only for the owner of a shop that is still claimed.
                if (!owner || abandoned) return;
                switch (action) {
                    // The index is reused as a mode flag for ADD: 1 makes a BUY listing and any
                    // other value makes a SELL listing.
                    case ADD -> addEntry(player, be, index == 1
                            ? ShopListing.ListingMode.BUY : ShopListing.ListingMode.SELL,
                            wholeStack, amount);
                    case REMOVE -> removeEntry(player, be, index);
                    case STOCK_ADD -> addStock(player, be, index, wholeStack);
                    case STOCK_TAKE -> takeStock(player, be, index, wholeStack);
                    case COLLECT -> collectEarnings(player, be);
                    case DEPOSIT, WITHDRAW -> transferEmc(player, be, action == ShopAction.DEPOSIT, amount);
                    case EARNINGS -> {
                        BlockPos shopPos = be.m_58899_();
                        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                                (id, inv, p) -> new ShopMenu(id, inv, be.earnings, shopPos),
                                Component.m_237115_("gui.elsazo.shop.earnings_title")),
                                buf -> buf.m_130064_(shopPos));
                        // Returns before the final sync, because the earnings screen replaces the
                        // shop view.
                        return;
                    }
                    case OPEN -> {
                        openShop(player, be.m_58899_());
                        // openShop already sends its own sync with the notify flag set, so the
                        // shared sync below is skipped.
                        return;
                    }
                    default -> {}
                }
            }
        }
        // Runs after every action that reaches this point, including rejected ones, so the client
        // always ends up showing the server's current state.
        syncShop(player, be, false);
    }

    private static void sendError(ServerPlayer player, String key, Object... args) {
        MessageThrottle.sendError(player, Component.m_237110_(key, args));
    }

    private static void sendSuccess(ServerPlayer player, String key, Object... args) {
        MessageThrottle.sendSuccess(player, Component.m_237110_(key, args));
    }

    /**
     * Returns null for input that AmountFormat cannot parse, and callers report that as a bad
     * price.
     */
    @Nullable
    static BigInteger parsePrice(String input) {
        return AmountFormat.parseAmount(input);
    }

    // ------------------------------------------------------------ manage

    /**
     * A content checksum of a listing's trade-affecting fields: the browser echoes
     * it with a trade so the server can reject the trade when the owner swapped in
     * a different entry (including a re-priced one) since the screen was drawn.
     */
    public static int stockHash(ShopListing listing) {
        // The stock count is removed before hashing, so a restock or sale alone does not
        // invalidate a customer's open screen. Changing the mode, item, price or price item does.
        CompoundTag tag = listing.toNbt();
        tag.m_128473_("Stock");
        return tag.toString().hashCode();
    }

    /**
     * Needs the player's open menu to be the ShopTradeMenu of this same shop, because the item and
     * price item are read from its input slots. With wholeStack the listing is priced in items
     * taken from slot 1 and its EMC price stays zero. Otherwise the typed price is parsed and no
     * price item is set.
     */
    private static void addEntry(ServerPlayer player, ShopBlockEntity be,
                                 ShopListing.ListingMode mode, boolean wholeStack, String priceInput) {
        if (!(player.f_36096_ instanceof ShopTradeMenu menu) || !menu.pos.equals(be.m_58899_()))
            return;
        // A shop holds at most 18 listings.
        if (be.listings.size() >= 18) {
            sendError(player, "message.elsazo.shop.full");
            return;
        }
        // The slot contents are copied, so the menu's input slots keep their items.
        ItemStack item = menu.inputs.m_8020_(0).m_41777_();
        ItemStack priceItem = wholeStack ? menu.inputs.m_8020_(1).m_41777_() : ItemStack.f_41583_;
        if (item.m_41619_() || !ShopItemFilter.isShoppable(item)
                || (wholeStack && (priceItem.m_41619_() || !ShopItemFilter.isShoppable(priceItem)))) {
            sendError(player, "message.elsazo.shop.not_allowed");
            return;
        }
        BigInteger price = BigInteger.ZERO;
        if (!wholeStack) {
            price = parsePrice(priceInput);
            if (price == null) {
                sendError(player, "message.elsazo.shop.bad_price");
                return;
            }
        }
        // New listings start with zero stock, so nothing can be traded until the owner restocks
        // through STOCK_ADD.
        be.listings.add(new ShopListing(mode, item, price, priceItem, 0L));
        be.syncShop();
        sendSuccess(player, "message.elsazo.shop.added");
    }

    /**
     * Removing a listing returns all of its stock to the owner in full stacks, and anything that
     * does not fit is dropped.
     */
    private static void removeEntry(ServerPlayer player, ShopBlockEntity be, int index) {
        if (index < 0 || index >= be.listings.size()) return;
        ShopListing listing = be.listings.remove(index);
        // A SELL listing stocks the goods it sells. A BUY listing stocks the price items it pays
        // out.
        ItemStack goods = listing.mode == ShopListing.ListingMode.SELL ? listing.item : listing.priceItem;
        giveItems(player, goods, listing.stock);
        be.syncShop();
    }

    private static void addStock(ServerPlayer player, ShopBlockEntity be, int index, boolean wholeStack) {
        if (index < 0 || index >= be.listings.size()) return;
        ShopListing listing = be.listings.get(index);
        ItemStack goods = listing.mode == ShopListing.ListingMode.SELL ? listing.item : listing.priceItem;
        // An EMC-priced BUY listing has an empty price item, so there is nothing to stock and the
        // action does nothing.
        if (goods.m_41619_()) return;
        int available = countItems(player.m_150109_(), goods);
        // Example: goods with a count of 16 while the player holds 40 adds 16, or all 40 with
        // wholeStack. Holding 5 adds 5. Math.max keeps a zero count from turning a single add into
        // nothing.
        int amount = wholeStack ? available : Math.min(available, Math.max(1, goods.m_41613_()));
        if (amount <= 0) {
            sendError(player, "message.elsazo.shop.none_to_add");
            return;
        }
        // The amount never exceeds what countItems found, so the removal takes all of it before
        // the stock is raised.
        removeItems(player.m_150109_(), goods, amount);
        listing.stock += amount;
        be.syncShop();
    }

    private static void takeStock(ServerPlayer player, ShopBlockEntity be, int index, boolean wholeStack) {
        if (index < 0 || index >= be.listings.size()) return;
        ShopListing listing = be.listings.get(index);
        ItemStack goods = listing.mode == ShopListing.ListingMode.SELL ? listing.item : listing.priceItem;
        if (goods.m_41619_() || listing.stock <= 0) return;
        // Example: stock 100 with a goods count of 16 wants 16, or all 100 with wholeStack. That
        // amount is then capped by the free room in the main inventory.
        long wanted = wholeStack ? listing.stock : Math.min(listing.stock, Math.max(1, goods.m_41613_()));
        long take = Math.min(wanted, countFreeSpace(player.m_150109_(), goods));
        if (take <= 0) {
            sendError(player, "message.elsazo.shop.inventory_full");
            return;
        }
        // Stock is lowered only by what fits, so taking stock never drops items on the ground.
        listing.stock -= take;
        giveItems(player, goods, take);
        be.syncShop();
    }

    // ------------------------------------------------------------ earnings chest

    private static void collectEarnings(ServerPlayer player, ShopBlockEntity be) {
        // Adding to the inventory shrinks the stack in place. What is left stays in the slot, and
        // a slot that was fully moved is set to the empty stack.
        for (int i = 0; i < be.earnings.m_6643_(); i++) {
            ItemStack stack = be.earnings.m_8020_(i);
            if (stack.m_41619_()) continue;
            player.m_150109_().m_36054_(stack);
            be.earnings.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }
        // Marks the block entity changed so the shrunken earnings are saved.
        be.m_6596_();
    }

    // ------------------------------------------------------------ EMC balance

    private static void transferEmc(ServerPlayer player, ShopBlockEntity be, boolean deposit, String input) {
        // "all", in any case, means the player's whole EMC for a deposit or the shop's whole
        // balance for a withdrawal. Any other text is parsed as an amount.
        BigInteger amount = input.trim().equalsIgnoreCase("all")
                ? (deposit ? EmcKnowledgeManager.getEmc(player) : be.balance)
                : parsePrice(input);
        // Zero or negative amounts are rejected, so "all" with nothing to move reports a bad
        // price.
        if (amount == null || amount.signum() <= 0) {
            sendError(player, "message.elsazo.shop.bad_price");
            return;
        }
        if (deposit) {
            BigInteger has = EmcKnowledgeManager.getEmc(player);
            if (has.compareTo(amount) < 0) {
                sendError(player, "message.elsazo.shop.no_emc");
                return;
            }
            // Both sides are checked before either is changed, so a failed transfer leaves both
            // sides untouched.
            EmcKnowledgeManager.setEmc(player, has.subtract(amount));
            be.balance = be.balance.add(amount);
        } else {
            if (be.balance.compareTo(amount) < 0) {
                sendError(player, "message.elsazo.shop.no_balance");
                return;
            }
            be.balance = be.balance.subtract(amount);
            EmcKnowledgeManager.setEmc(player, EmcKnowledgeManager.getEmc(player).add(amount));
        }
        be.m_6596_();
        // Every successful transfer is written to the zone log, naming the shop owner.
        ZoneManager.get(player.f_8924_).log("shop: " + be.ownerName
                + (deposit ? " put " : " took ") + amount + " EMC " + (deposit ? "into" : "out of") + " their shop");
    }

    // ------------------------------------------------------------ trading

    private static void trade(ServerPlayer player, ShopBlockEntity be, boolean buy, int index, int stockHash) {
        // The index must be in range and the hash must match the listing the customer saw. Owners
        // cannot trade with their own shop.
        if (index < 0 || index >= be.listings.size()) return;
        ShopListing listing = be.listings.get(index);
        if (stockHash(listing) != stockHash) {
            sendError(player, "message.elsazo.shop.changed");
            return;
        }
        if (isOwner(player, be)) {
            sendError(player, "message.elsazo.shop.own_shop");
            return;
        }
        Inventory inv = player.m_150109_();
        // One trade always moves the listing item's stack count, with a minimum of 1.
        int amount = Math.max(1, listing.item.m_41613_());
        // Location text of dimension path followed by x y z, passed to the session record.
        String shopCoords = player.m_9236_().m_46472_().m_135782_().m_135815_()
                + " " + be.m_58899_().m_123341_() + " " + be.m_58899_().m_123342_() + " " + be.m_58899_().m_123343_();
        String playerName = player.m_36316_().getName();
        String what = ReceiptSavedData.describe(listing.item.m_255036_(amount));
        String price = listing.isEmcOnly()
                ? formatNumber(listing.priceEmc) + " EMC"
                : ReceiptSavedData.describe(listing.priceItem);

        if (buy) {
            // BUY from a customer only applies to SELL listings, where the shop hands out items.
            if (listing.mode != ShopListing.ListingMode.SELL) return;
            // For a SELL listing, stock counts the goods being sold.
            if (listing.stock < amount) {
                sendError(player, "message.elsazo.shop.sold_out");
                return;
            }
            if (countFreeSpace(inv, listing.item) < amount) {
                sendError(player, "message.elsazo.shop.inventory_full");
                return;
            }
            // An EMC price moves from the buyer's EMC into the shop balance.
            if (listing.isEmcOnly()) {
                BigInteger has = EmcKnowledgeManager.getEmc(player);
                if (has.compareTo(listing.priceEmc) < 0) {
                    sendError(player, "message.elsazo.shop.no_emc");
                    return;
                }
                EmcKnowledgeManager.setEmc(player, has.subtract(listing.priceEmc));
                be.balance = be.balance.add(listing.priceEmc);
            } else {
                // Payment lands in the earnings chest: it must fit there.
                if (countItems(inv, listing.priceItem) < listing.priceItem.m_41613_()) {
                    sendError(player, "message.elsazo.shop.no_price_items");
                    return;
                }
                if (countFreeSpace(be.earnings, listing.priceItem) < listing.priceItem.m_41613_()) {
                    sendError(player, "message.elsazo.shop.paused");
                    return;
                }
                removeItems(inv, listing.priceItem, listing.priceItem.m_41613_());
                insertItems(be.earnings, listing.priceItem, listing.priceItem.m_41613_());
            }
            // Stock drops and goods are handed out only after the payment has gone through.
            listing.stock -= amount;
            giveItems(player, listing.item, amount);
            MarketItemStats.record(
                    player.f_8924_, listing.item.m_255036_(amount),
                    listing.isEmcOnly() ? listing.priceEmc : null, listing.priceItem);
            // The buy call passes the goods first and the payment after. The sell call below swaps
            // that order.
            ShopSessions.record(player, be, shopCoords,
                    listing.item.m_255036_(amount), BigInteger.ZERO,
                    listing.isEmcOnly() ? null : listing.priceItem,
                    listing.isEmcOnly() ? listing.priceEmc : BigInteger.ZERO);
            announceTrade(player, be, playerName + " bought " + what + " for " + price);
        } else {
            // SELL from a customer only applies to BUY listings, where the shop takes items and
            // pays out.
            if (listing.mode != ShopListing.ListingMode.BUY) return;
            if (countItems(inv, listing.item) < amount) {
                sendError(player, "message.elsazo.shop.no_goods");
                return;
            }
            // The sold goods go into the earnings chest: they must fit there.
            if (countFreeSpace(be.earnings, listing.item) < amount) {
                sendError(player, "message.elsazo.shop.paused");
                return;
            }
            if (listing.isEmcOnly()) {
                if (be.balance.compareTo(listing.priceEmc) < 0) {
                    sendError(player, "message.elsazo.shop.out_of_funds");
                    return;
                }
                // An EMC payout also needs the seller to have a zone of their own.
                if (ZoneManager.get(player.f_8924_).getZone(PlayerIdentity.getPlayerUuid(player)) == null) {
                    sendError(player, "message.elsazo.shop.need_core");
                    return;
                }
            } else {
                // For a BUY listing, stock holds the price items that are paid out.
                if (listing.stock < listing.priceItem.m_41613_()) {
                    sendError(player, "message.elsazo.shop.out_of_funds");
                    return;
                }
                // The goods about to leave the inventory count as extra room. Example: 10 free
                // plus 16 goods gives 26, which covers a payout of 20.
                long payoutSpace = countFreeSpace(inv, listing.priceItem) + amount;
                if (payoutSpace < listing.priceItem.m_41613_()) {
                    sendError(player, "message.elsazo.shop.inventory_full");
                    return;
                }
            }
            // Goods are taken from the seller before the payout is given.
            removeItems(inv, listing.item, amount);
            insertItems(be.earnings, listing.item, amount);
            if (listing.isEmcOnly()) {
                be.balance = be.balance.subtract(listing.priceEmc);
                EmcKnowledgeManager.setEmc(player, EmcKnowledgeManager.getEmc(player).add(listing.priceEmc));
            } else {
                listing.stock -= listing.priceItem.m_41613_();
                giveItems(player, listing.priceItem, listing.priceItem.m_41613_());
            }
            MarketItemStats.record(
                    player.f_8924_, listing.item.m_255036_(amount),
                    listing.isEmcOnly() ? listing.priceEmc : null, listing.priceItem);
            ShopSessions.record(player, be, shopCoords,
                    listing.isEmcOnly() ? null : listing.priceItem,
                    listing.isEmcOnly() ? listing.priceEmc : BigInteger.ZERO,
                    listing.item.m_255036_(amount), BigInteger.ZERO);
            announceTrade(player, be, playerName + " sold " + what + " for " + price);
        }
    }

    /** Logs the trade, plays sounds and particles, and pings the online owner. */
    private static void announceTrade(ServerPlayer player, ShopBlockEntity be, String description) {
        be.addLog(description);
        be.syncShop();
        Leaderboard.addStat(player.f_8924_, be.owner, Leaderboard.Category.SHOPS);
        ZoneManager.get(player.f_8924_).log("shop: " + description + " at " + be.ownerName + "'s shop");
        player.m_9236_().m_5594_(null, be.m_58899_(),
                SoundEvents.f_12508_, SoundSource.BLOCKS, 0.6f, 1.1f);
        player.m_9236_().m_5594_(null, be.m_58899_(),
                SoundEvents.f_144243_, SoundSource.BLOCKS, 0.8f,
                1.5f);
        // Particles are only sent when the level is a ServerLevel.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new DustParticleOptions(
                            new Vector3f(1.0f, 0.84f, 0.25f), 0.9f),
                    be.m_58899_().m_123341_() + 0.5, be.m_58899_().m_123342_() + 1.1,
                    be.m_58899_().m_123343_() + 0.5, 18, 0.7, 0.2, 0.4, 0.02);
            level.m_8767_(ParticleTypes.f_175828_,
                    be.m_58899_().m_123341_() + 0.5, be.m_58899_().m_123342_() + 1.2,
                    be.m_58899_().m_123343_() + 0.5, 6, 0.6, 0.2, 0.4, 0.0);
        }
        sendSuccess(player, "message.elsazo.shop.done");
        ServerPlayer owner = PlayerIdentity.findPlayer(player.f_8924_, be.owner);
        // The owner is told only when they are online, connected and not the trader.
        if (owner != null && owner != player && owner.f_8906_ != null) {
            owner.m_5661_(
                    Component.m_237110_("message.elsazo.shop.sale", new Object[]{description})
                            .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Every listing's stock goes to the looter and the listings are cleared. Each earnings slot is
     * emptied into the inventory, and anything that does not fit is dropped.
     */
    private static void lootShop(ServerPlayer player, ShopBlockEntity be) {
        for (ShopListing listing : be.listings) {
            giveItems(player, listing.mode == ShopListing.ListingMode.SELL
                    ? listing.item : listing.priceItem, listing.stock);
        }
        be.listings.clear();
        for (int i = 0; i < be.earnings.m_6643_(); i++) {
            ItemStack stack = be.earnings.m_8016_(i);
            if (stack.m_41619_()) continue;
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
        // The EMC balance moves only when the looter has a zone of their own. Otherwise it stays
        // on the shop.
        if (be.balance.signum() > 0
                && ZoneManager.get(player.f_8924_).getZone(PlayerIdentity.getPlayerUuid(player)) != null) {
            EmcKnowledgeManager.setEmc(player, EmcKnowledgeManager.getEmc(player).add(be.balance));
            be.balance = BigInteger.ZERO;
        }
        be.syncShop();
        ZoneManager.get(player.f_8924_).log("shop: " + player.m_36316_().getName()
                + " looted the abandoned shop of " + be.ownerName);
        sendSuccess(player, "message.elsazo.shop.looted");
    }

    // ------------------------------------------------------------ lifecycle

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Runs in the END phase once every 100 ticks, on ticks whose count leaves a remainder of
        // 43.
        if (event.phase != TickEvent.Phase.END || server.m_129921_() % 100 != 43) return;
        // Re-evaluate the abandoned state of every known, loaded shop.
        for (ShopSavedData.ShopLocation loc : ShopSavedData.get(server).getLocations()) {
            ServerLevel level = server.m_129880_(loc.level());
            // Shops in missing levels or unloaded positions are skipped, so the scan never loads
            // chunks.
            if (level == null || !level.m_46749_(loc.pos())) continue;
            if (!(level.m_7702_(loc.pos()) instanceof ShopBlockEntity shop)) continue;
            boolean abandoned = isAbandoned(shop);
            // The open flag mirrors the abandoned state, and a sync is sent only when it changes.
            if (abandoned != shop.open) {
                shop.open = abandoned;
                shop.syncShop();
            }
        }
    }

    // ------------------------------------------------------------ protection

    /** Shops can only be broken once abandoned, or by a player allowed to clean. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        BlockState state = event.getState();
        if (!(state.m_60734_() instanceof ShopBlock block)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ShopBlockEntity be = block.getShopEntity(event.getLevel(), event.getPos(), state);
        if (be == null) return;
        // The break is cancelled unless the shop is abandoned or the player has cleaning mode
        // active.
        if (!isAbandoned(be) && !CleaningMode.isCleaningActive(player)) {
            event.setCanceled(true);
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.shop.unbreakable"));
        }
    }

    // ------------------------------------------------------------ inventory helpers

    /** Counts matching items in the main inventory and the offhand. */
    static int countItems(Inventory inv, ItemStack template) {
        int total = 0;
        for (List<ItemStack> list : List.of(inv.f_35974_, inv.f_35976_)) {
            for (ItemStack stack : list) {
                if (ItemStack.m_150942_(stack, template)) total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Removes up to the given amount from the main inventory, then the offhand. Callers check the
     * count first, because a shortfall is not reported.
     */
    static void removeItems(Inventory inv, ItemStack template, int amount) {
        for (List<ItemStack> list : List.of(inv.f_35974_, inv.f_35976_)) {
            for (ItemStack stack : list) {
                if (amount <= 0) break;
                if (ItemStack.m_150942_(stack, template)) {
                    int taken = Math.min(amount, stack.m_41613_());
                    stack.m_41774_(taken);
                    amount -= taken;
                }
            }
        }
        inv.m_6596_();
    }

    /** How many items of this kind the container can absorb. */
    static long countFreeSpace(Container container, ItemStack template) {
        long space = 0;
        int maxStack = template.m_41741_();
        int size = container instanceof Inventory inv ? inv.f_35974_.size() : container.m_6643_();
        for (int i = 0; i < size; i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) {
                space += maxStack;
            } else if (ItemStack.m_150942_(stack, template)) {
                space += Math.max(0, maxStack - stack.m_41613_());
            }
        }
        return space;
    }

    /** Inserts into the container, stacking onto matches first, then empty slots. */
    static void insertItems(Container container, ItemStack template, long amount) {
        int maxStack = template.m_41741_();
        for (int i = 0; i < container.m_6643_() && amount > 0; i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, template)
                    && stack.m_41613_() < maxStack) {
                // The addition never exceeds the max stack size, so the cast to int cannot
                // overflow.
                int add = (int) Math.min(amount, maxStack - stack.m_41613_());
                stack.m_41769_(add);
                amount -= add;
            }
        }
        for (int i = 0; i < container.m_6643_() && amount > 0; i++) {
            if (container.m_8020_(i).m_41619_()) {
                int add = (int) Math.min(amount, maxStack);
                container.m_6836_(i, template.m_255036_(add));
                amount -= add;
            }
        }
        container.m_6596_();
    }

    /** Gives the items in full stacks, dropping whatever does not fit in the inventory. */
    static void giveItems(ServerPlayer player, ItemStack template, long amount) {
        // Math.max keeps the chunk at least 1, so the loop always moves toward zero.
        int maxStack = Math.max(1, template.m_41741_());
        while (amount > 0 && !template.m_41619_()) {
            int give = (int) Math.min(amount, maxStack);
            ItemStack stack = template.m_255036_(give);
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            amount -= give;
        }
    }

    /**
     * Root-locale grouping, so 1234567 is shown as "1,234,567" on every server.
     */
    static String formatNumber(BigInteger value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
