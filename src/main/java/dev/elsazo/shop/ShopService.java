/*
 * Runs every server-side shop interaction. Client requests enter through act, which finds the shop
 * within reach, checks ownership and abandonment, runs one handler and then usually pushes a fresh
 * view through send. Owners edit listings, move items between their inventory and a listing's long
 * stock counter, collect item earnings, and move EMC between their own total and the shop balance.
 * Other players buy or sell one batch per call, and a fingerprint of the listing they clicked
 * guards each trade. A shop with no owner, or whose owner has no core, is abandoned: trading
 * stops, any player can loot or break it, and a periodic tick copies that state into openForAll.
 */
package dev.elsazo.shop;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.market.SalesHistory;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.network.ShopViewPacket;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.receipt.ReceiptLedger;
import dev.elsazo.stats.Leaderboard;

import java.math.BigInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/** Server-side shop actions: opening, owner editing, trading and looting. */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ShopService {

    private ShopService() {}

    /**
     * Squared distance limit, so the player must be within 8 blocks (the square root of 64) of the
     * block's centre.
     */
    private static final double REACH_SQR = 64.0;
    /** Longest EMC amount accepted by parse, in digits. */
    private static final int MAX_EMC_DIGITS = 30;

    // ---------------- opening & viewing ----------------

    @Nullable
    static ShopBlockEntity at(ServerPlayer p, BlockPos pos) {
        // Returns null when the player is too far away or the block is not a shop, so every caller
        // silently ignores requests for distant or wrong positions.
        if (p.m_20238_(Vec3.m_82512_(pos)) > REACH_SQR) return null;
        return p.m_9236_().m_7702_(pos) instanceof ShopBlockEntity be ? be : null;
    }

    /** Whether the player is the shop's owner. */
    public static boolean isOwner(ServerPlayer p, ShopBlockEntity be) {
        // A shop with a null owner has no owner at all, so this is false for every player.
        return be.owner != null && be.owner.equals(Identity.uuid(p));
    }

    /** Abandoned: no owner, or the owner no longer has a core. */
    public static boolean abandoned(ShopBlockEntity be) {
        // Needs both a level and a server, so this is false when either is missing. Otherwise a
        // null owner or a missing core in the registry counts as abandoned.
        return be.m_58904_() != null && be.m_58904_().m_7654_() != null
            && (be.owner == null || EmcRegistry.get(be.m_58904_().m_7654_()).getCore(be.owner) == null);
    }

    /** A live owner also gets the stock menu; everyone gets the shop view. */
    public static void open(ServerPlayer p, BlockPos pos) {
        ShopBlockEntity be = at(p, pos);
        if (be == null) return;
        // Only a live owner gets the stock menu. The view packet below is sent to everyone with
        // its open flag set.
        if (isOwner(p, be) && !abandoned(be)) {
            NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, pl) -> new ShopMenu(id, inv, pos),
                Component.m_237115_("block.elsazo.shop")), buf -> buf.m_130064_(pos));
        }
        send(p, be, true);
    }

    /** Refresh a player's shop view. Earnings and the log go to a live owner only. */
    static void send(ServerPlayer p, ShopBlockEntity be, boolean open) {
        // Returns early when the player's connection field is null, because the packet has nowhere
        // to go.
        if (p.f_8906_ == null) return;
        boolean own = isOwner(p, be) && !abandoned(be);
        java.util.List<ItemStack> earnings = new java.util.ArrayList<>();
        // Copies each earnings slot so the packet carries snapshots rather than the shop's live
        // stacks. Non-owners get an empty list.
        if (own) for (int i = 0; i < be.earnings.m_6643_(); i++)
            earnings.add(be.earnings.m_8020_(i).m_41777_());
        // The open flag is true only for non-owners, since owners already got the real menu in
        // open. Listings are saved and reloaded to give the packet independent copies. Balances
        // travel as decimal strings.
        EmcNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
            new ShopViewPacket(be.m_58899_(), be.ownerName, own, abandoned(be), open && !own,
                be.balance.toString(), KnowledgeSync.getEmc(p).toString(),
                be.listings.stream().map(l -> Listing.load(l.save())).toList(), earnings,
                own ? new java.util.ArrayList<>(be.log) : java.util.List.of()));
    }

    // ---------------- the single action entry point ----------------

    public static void act(ServerPlayer p, BlockPos pos, Action action, int index, boolean all,
                           String text, int fingerprint) {
        // CLOSE is handled before the reach lookup, so it still works after the player has walked
        // away.
        if (action == Action.CLOSE) { ShopTabs.close(p); return; }
        ShopBlockEntity be = at(p, pos);
        if (be == null) return;
        boolean own = isOwner(p, be);
        boolean abandoned = abandoned(be);

        switch (action) {
            // Trades need a live shop, and trade itself rejects the owner. Looting needs an
            // abandoned shop and has no ownership check.
            case BUY, SELL -> { if (!abandoned) trade(p, be, action == Action.BUY, index, fingerprint); }
            case LOOT -> { if (abandoned) loot(p, be); }
            default -> {
                if (!own || abandoned) return; // owner-only from here
                switch (action) {
                    // Index 1 selects BUY mode and any other value selects SELL. The all flag is
                    // reused to mean the listing is priced in items.
                    case ADD -> add(p, be, index == 1 ? Listing.Mode.BUY : Listing.Mode.SELL, all, text);
                    case REMOVE -> remove(p, be, index);
                    case STOCK_ADD -> stockAdd(p, be, index, all);
                    case STOCK_TAKE -> stockTake(p, be, index, all);
                    case COLLECT -> collect(p, be);
                    case DEPOSIT, WITHDRAW -> money(p, be, action == Action.DEPOSIT, text);
                    case EARNINGS -> {
                        BlockPos epos = be.m_58899_();
                        net.minecraftforge.network.NetworkHooks.openScreen(p,
                            new SimpleMenuProvider((id, inv, pl) -> new ShopEarningsMenu(id, inv, be.earnings, epos),
                                Component.m_237115_("gui.elsazo.shop.earnings_title")),
                            buf -> buf.m_130064_(epos));
                        // EARNINGS and OPEN return without the trailing refresh. OPEN's call to
                        // open sends its own view.
                        return;
                    }
                    case OPEN -> { open(p, be.m_58899_()); return; }
                    default -> {}
                }
            }
        }
        // Refreshes after every other action, including rejected ones, so the client always shows
        // the current state.
        send(p, be, false);
    }

    // ---------------- owner editing ----------------

    private static void say(ServerPlayer p, String key, Object... args) {
        MessageThrottle.sendError(p, Component.m_237110_(key, args));
    }

    private static void ok(ServerPlayer p, String key, Object... args) {
        MessageThrottle.sendSuccess(p, Component.m_237110_(key, args));
    }

    /** Parses a positive whole number of at most MAX_EMC_DIGITS digits; commas and
     *  underscores are ignored. */
    @Nullable
    static BigInteger parse(String s) {
        // Example: "1,000_000" becomes "1000000", which parses to 1000000. Empty input, anything
        // longer than 30 characters, a sign, a decimal point or "0" all give null.
        s = s.replace(",", "").replace("_", "").trim();
        if (s.isEmpty() || s.length() > MAX_EMC_DIGITS || !s.chars().allMatch(Character::isDigit)) return null;
        BigInteger v = new BigInteger(s);
        return v.signum() > 0 ? v : null;
    }

    /**
     * Identifies a listing by everything except its stock, so a click made against
     * a listing whose item, mode or price has since changed is rejected, while
     * stock changes alone are not.
     */
    public static int fingerprint(Listing l) {
        // Removes the Stock key before hashing the saved tag's text. A listing gives the same
        // value before and after restocking, but a different value once its item, mode or price
        // changes.
        CompoundTag t = l.save();
        t.m_128473_("Stock");
        return t.toString().hashCode();
    }

    private static void add(ServerPlayer p, ShopBlockEntity be, Listing.Mode mode, boolean itemPrice, String emcText) {
        // The item and price come from the ghost slots of the player's open ShopMenu, so the
        // request is ignored unless that menu belongs to this shop.
        if (!(p.f_36096_ instanceof ShopMenu menu) || !menu.pos.equals(be.m_58899_())) return;
        // Caps a shop at 18 listings.
        if (be.listings.size() >= 18) { say(p, "message.elsazo.shop.full"); return; }
        ItemStack item = menu.ghosts.m_8020_(0).m_41777_();
        ItemStack price = itemPrice ? menu.ghosts.m_8020_(1).m_41777_() : ItemStack.f_41583_;
        if (item.m_41619_() || !ShopRules.allowed(item) || (itemPrice && (price.m_41619_() || !ShopRules.allowed(price)))) {
            say(p, "message.elsazo.shop.not_allowed"); return;
        }
        // Item-priced listings keep an EMC price of zero. Every new listing starts with zero
        // stock.
        BigInteger emc = BigInteger.ZERO;
        if (!itemPrice) {
            emc = parse(emcText);
            if (emc == null) { say(p, "message.elsazo.shop.bad_price"); return; }
        }
        be.listings.add(new Listing(mode, item, emc, price, 0L));
        be.changed();
        ok(p, "message.elsazo.shop.added");
    }

    private static void remove(ServerPlayer p, ShopBlockEntity be, int index) {
        if (index < 0 || index >= be.listings.size()) return;
        Listing l = be.listings.remove(index);
        // A SELL listing's stock is goods, and a BUY listing's stock is price items held to pay
        // sellers. Whichever it is goes back to the owner, and giveCount drops what doesn't fit.
        giveCount(p, l.mode == Listing.Mode.SELL ? l.item : l.priceItem, l.stock);
        be.changed();
    }

    private static void stockAdd(ServerPlayer p, ShopBlockEntity be, int index, boolean all) {
        if (index < 0 || index >= be.listings.size()) return;
        Listing l = be.listings.get(index);
        ItemStack what = l.mode == Listing.Mode.SELL ? l.item : l.priceItem;
        if (what.m_41619_()) return;
        int have = count(p.m_150109_(), what);
        // Moves either everything the player holds or one template amount, which is the template's
        // count (at least 1) capped at what the player holds. Example: template 16 with 40 held
        // moves 16, and with 5 held moves 5.
        int want = all ? have : Math.min(have, Math.max(1, what.m_41613_()));
        if (want <= 0) { say(p, "message.elsazo.shop.none_to_add"); return; }
        // Items leave the inventory before the stock grows, within the same call.
        take(p.m_150109_(), what, want);
        l.stock += want;
        be.changed();
    }

    private static void stockTake(ServerPlayer p, ShopBlockEntity be, int index, boolean all) {
        if (index < 0 || index >= be.listings.size()) return;
        Listing l = be.listings.get(index);
        ItemStack what = l.mode == Listing.Mode.SELL ? l.item : l.priceItem;
        if (what.m_41619_() || l.stock <= 0) return;
        // Uses the same template-sized step as stockAdd, then limits it to free room in the main
        // inventory.
        long n = all ? l.stock : Math.min(l.stock, Math.max(1, what.m_41613_()));
        long room = room(p.m_150109_(), what);
        n = Math.min(n, room);
        // Stock is known to be positive here, so a zero at this point means the inventory has no
        // room.
        if (n <= 0) { say(p, "message.elsazo.shop.inventory_full"); return; }
        l.stock -= n;
        giveCount(p, what, n);
        be.changed();
    }

    private static void collect(ServerPlayer p, ShopBlockEntity be) {
        for (int i = 0; i < be.earnings.m_6643_(); i++) {
            ItemStack s = be.earnings.m_8020_(i);
            if (s.m_41619_()) continue;
            // The insert shrinks s in place, so any part that doesn't fit remains in the same
            // slot.
            p.m_150109_().m_36054_(s); // leftovers simply stay behind
            // A slot emptied by the insert is reset to the empty stack.
            be.earnings.m_6836_(i, s.m_41619_() ? ItemStack.f_41583_ : s);
        }
        be.m_6596_();
    }

    private static void money(ServerPlayer p, ShopBlockEntity be, boolean deposit, String text) {
        // "all" means the player's whole EMC on deposit, or the whole shop balance on withdrawal.
        // If that amount is zero, the check below rejects it as a bad price.
        BigInteger amount = text.trim().equalsIgnoreCase("all")
            ? (deposit ? KnowledgeSync.getEmc(p) : be.balance) : parse(text);
        if (amount == null || amount.signum() <= 0) { say(p, "message.elsazo.shop.bad_price"); return; }
        if (deposit) {
            BigInteger have = KnowledgeSync.getEmc(p);
            // Checks the source side first so neither the player's EMC nor the balance can go
            // negative.
            if (have.compareTo(amount) < 0) { say(p, "message.elsazo.shop.no_emc"); return; }
            KnowledgeSync.setEmc(p, have.subtract(amount));
            be.balance = be.balance.add(amount);
        } else {
            if (be.balance.compareTo(amount) < 0) { say(p, "message.elsazo.shop.no_balance"); return; }
            be.balance = be.balance.subtract(amount);
            KnowledgeSync.setEmc(p, KnowledgeSync.getEmc(p).add(amount));
        }
        be.m_6596_();
        // Every deposit and withdrawal leaves an audit line naming the shop's owner.
        EmcRegistry.get(p.f_8924_).audit("shop: " + be.ownerName + (deposit ? " put " : " took ")
            + amount + " EMC " + (deposit ? "into" : "out of") + " their shop");
    }

    // ---------------- trading ----------------

    private static void trade(ServerPlayer p, ShopBlockEntity be, boolean buying,
                              int index, int fingerprint) {
        if (index < 0 || index >= be.listings.size()) return;
        Listing l = be.listings.get(index);
        // A stale click is rejected before anything else is checked.
        if (fingerprint(l) != fingerprint) { say(p, "message.elsazo.shop.changed"); return; }
        if (isOwner(p, be)) { say(p, "message.elsazo.shop.own_shop"); return; }
        Inventory inv = p.m_150109_();
        // The listing item's count, at least 1, is the batch. Each call trades exactly one batch.
        int batch = Math.max(1, l.item.m_41613_());
        // Where this shop is: dimension path and block coordinates.
        String where = p.m_9236_().m_46472_().m_135782_().m_135815_() + " " + be.m_58899_().m_123341_()
            + " " + be.m_58899_().m_123342_() + " " + be.m_58899_().m_123343_();
        String name = p.m_36316_().getName();
        String goods = ReceiptLedger.describe(l.item.m_255036_(batch));
        // EMC prices are shown with digit grouping, for example 1,234,567 EMC.
        String priceText = l.emcPrice() ? fmt(l.priceEmc) + " EMC" : ReceiptLedger.describe(l.priceItem);

        if (buying) {
            // Buying only works on SELL listings.
            if (l.mode != Listing.Mode.SELL) return;
            if (l.stock < batch) { say(p, "message.elsazo.shop.sold_out"); return; }
            // Room is measured in the main inventory only.
            if (room(inv, l.item) < batch) { say(p, "message.elsazo.shop.inventory_full"); return; }
            if (l.emcPrice()) {
                BigInteger have = KnowledgeSync.getEmc(p);
                // EMC flows from the buyer to the shop balance, not straight to the owner.
                if (have.compareTo(l.priceEmc) < 0) { say(p, "message.elsazo.shop.no_emc"); return; }
                KnowledgeSync.setEmc(p, have.subtract(l.priceEmc));
                be.balance = be.balance.add(l.priceEmc);
            } else {
                // Both checks happen before any items move, so a refused item-priced purchase
                // changes nothing.
                if (count(inv, l.priceItem) < l.priceItem.m_41613_()) {
                    say(p, "message.elsazo.shop.no_price_items"); return;
                }
                if (room(be.earnings, l.priceItem) < l.priceItem.m_41613_()) {
                    say(p, "message.elsazo.shop.paused"); return;
                }
                take(inv, l.priceItem, l.priceItem.m_41613_());
                addAll(be.earnings, l.priceItem, l.priceItem.m_41613_());
            }
            // Stock drops by the full batch, which the check above guaranteed is available.
            l.stock -= batch;
            giveCount(p, l.item, batch);
            SalesHistory.record(p.f_8924_, l.item.m_255036_(batch),
                l.emcPrice() ? l.priceEmc : null, l.priceItem);
            // Given and received pairs are passed as (goods, zero, price item or null, EMC price
            // or zero). The selling branch swaps these pairs.
            ShopTabs.add(p, be, where, l.item.m_255036_(batch),
                BigInteger.ZERO, l.emcPrice() ? null : l.priceItem,
                l.emcPrice() ? l.priceEmc : BigInteger.ZERO);
            done(p, be, name + " bought " + goods + " for " + priceText);
        } else {
            // Selling only works on BUY listings.
            if (l.mode != Listing.Mode.BUY) return;
            if (count(inv, l.item) < batch) { say(p, "message.elsazo.shop.no_goods"); return; }
            // The seller's goods go into the shop's earnings, so a full earnings container pauses
            // the listing.
            if (room(be.earnings, l.item) < batch) { say(p, "message.elsazo.shop.paused"); return; }
            if (l.emcPrice()) {
                if (be.balance.compareTo(l.priceEmc) < 0) { say(p, "message.elsazo.shop.out_of_funds"); return; }
                // A seller paid in EMC must have a core registered.
                if (EmcRegistry.get(p.f_8924_).getCore(Identity.uuid(p)) == null) {
                    say(p, "message.elsazo.shop.need_core"); return;
                }
            } else {
                // An item-priced BUY listing pays from its stock of price items.
                if (l.stock < l.priceItem.m_41613_()) { say(p, "message.elsazo.shop.out_of_funds"); return; }
                // Counts the batch being removed as freed space. Example: price 32, batch 16, room
                // 20 gives 36, which passes.
                if (room(inv, l.priceItem) + batch < l.priceItem.m_41613_()) {
                    say(p, "message.elsazo.shop.inventory_full"); return;
                }
            }
            // Goods move only after every check has passed, followed by the payment.
            take(inv, l.item, batch);
            addAll(be.earnings, l.item, batch);
            if (l.emcPrice()) {
                be.balance = be.balance.subtract(l.priceEmc);
                KnowledgeSync.setEmc(p, KnowledgeSync.getEmc(p).add(l.priceEmc));
            } else {
                l.stock -= l.priceItem.m_41613_();
                giveCount(p, l.priceItem, (long) l.priceItem.m_41613_());
            }
            SalesHistory.record(p.f_8924_, l.item.m_255036_(batch),
                l.emcPrice() ? l.priceEmc : null, l.priceItem);
            // Same call as when buying, with the given and received pairs swapped.
            ShopTabs.add(p, be, where, l.emcPrice() ? null : l.priceItem,
                l.emcPrice() ? l.priceEmc : BigInteger.ZERO, l.item.m_255036_(batch), BigInteger.ZERO);
            done(p, be, name + " sold " + goods + " for " + priceText);
        }
    }

    /** Finishes a trade: shop log, leaderboard, audit line, sound and particles,
     *  and a note to the owner if online. */
    private static void done(ServerPlayer p, ShopBlockEntity be, String line) {
        // The shop log entry and the owner's leaderboard count are both recorded for every
        // completed trade.
        be.note(line);
        be.changed();
        Leaderboard.count(p.f_8924_, be.owner, Leaderboard.Stat.SHOPS);
        EmcRegistry.get(p.f_8924_).audit("shop: " + line + " at " + be.ownerName + "'s shop");
        p.m_9236_().m_5594_(null, be.m_58899_(), SoundEvents.f_12508_,
            SoundSource.BLOCKS, 0.6f, 1.1f);
        p.m_9236_().m_5594_(null, be.m_58899_(), SoundEvents.f_144243_,
            SoundSource.BLOCKS, 0.8f, 1.5f);
        if (p.m_9236_() instanceof ServerLevel sl) {
            var gold = new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(1f, 0.84f, 0.25f), 0.9f);
            // Particles start above the block's centre: half a block in on x and z, and 1.1 blocks
            // up.
            double x = be.m_58899_().m_123341_() + 0.5, y = be.m_58899_().m_123342_() + 1.1,
                   z = be.m_58899_().m_123343_() + 0.5;
            sl.m_8767_(gold, x, y, z, 18, 0.7, 0.2, 0.4, 0.02);
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175828_,
                x, be.m_58899_().m_123342_() + 1.2, z, 6, 0.6, 0.2, 0.4, 0.0);
        }
        ok(p, "message.elsazo.shop.done");

        // Notifies the owner only if they are online, connected and not the trader. The message is
        // shown as an overlay rather than in chat.
        ServerPlayer owner = Identity.find(p.f_8924_, be.owner);
        if (owner != null && owner != p && owner.f_8906_ != null) {
            owner.m_5661_(Component.m_237110_("message.elsazo.shop.sale", line)
                .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** Hands an abandoned shop's stock and earnings to the looter, and its balance
     *  too if the looter has a core. */
    private static void loot(ServerPlayer p, ShopBlockEntity be) {
        // Returns each listing's stock as goods or price items, as remove does, then drops the
        // listings.
        for (Listing l : be.listings)
            giveCount(p, l.mode == Listing.Mode.SELL ? l.item : l.priceItem, l.stock);
        be.listings.clear();
        for (int i = 0; i < be.earnings.m_6643_(); i++) {
            // Takes each earnings stack out of its slot, and drops whatever doesn't fit in the
            // looter's inventory.
            ItemStack s = be.earnings.m_8016_(i);
            if (!s.m_41619_() && !p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
        }
        // The balance only moves to a looter who has a core. Otherwise it stays in the shop for a
        // later looter.
        if (be.balance.signum() > 0 && EmcRegistry.get(p.f_8924_).getCore(Identity.uuid(p)) != null) {
            KnowledgeSync.setEmc(p, KnowledgeSync.getEmc(p).add(be.balance));
            be.balance = BigInteger.ZERO;
        } // else: no core to deposit into, so the balance stays in the shop
        be.changed();
        EmcRegistry.get(p.f_8924_).audit("shop: " + p.m_36316_().getName()
            + " looted the abandoned shop of " + be.ownerName);
        ok(p, "message.elsazo.shop.looted");
    }

    // ---------------- abandonment maintenance ----------------

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        var server = event.getServer();
        // Runs in the END phase once every 100 ticks, on ticks whose count ends in 43 when taken
        // modulo 100.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
            || server.m_129921_() % 100 != 43) return;

        for (ShopLedger.Spot s : ShopLedger.get(server).spots()) {
            var lvl = server.m_129880_(s.dim());
            // Skips shops in unloaded chunks so the check never loads them.
            if (lvl == null || !lvl.m_46749_(s.pos())) continue;
            if (!(lvl.m_7702_(s.pos()) instanceof ShopBlockEntity be)) continue;
            boolean open = abandoned(be);
            // Writes and marks the shop changed only when the flag actually differs.
            if (open != be.openForAll) { be.openForAll = open; be.changed(); }
        }
    }

    // ---------------- breaking & inventory helpers ----------------

    /** A live shop cannot be broken unless the player is in cleaning mode;
     *  abandoned shops can. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        BlockState st = event.getState();
        // HIGH priority makes the cancellation happen before normal-priority listeners handle the
        // event.
        if (!(st.m_60734_() instanceof ShopBlock shop)
            || !(event.getPlayer() instanceof ServerPlayer p)) return;
        // When no entity is found, the break is allowed.
        ShopBlockEntity be = shop.entity(event.getLevel(), event.getPos(), st);
        if (be != null && !abandoned(be) && !dev.elsazo.admin.CleaningMode.isCleaningActive(p)) {
            event.setCanceled(true);
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.shop.unbreakable"));
        }
    }

    /**
     * Counts matching stacks by item and tags across both listed slot groups. room looks only at
     * the first group, so the two can disagree.
     */
    static int count(Inventory inv, ItemStack like) {
        int n = 0;
        for (java.util.List<ItemStack> part : java.util.List.of(inv.f_35974_, inv.f_35976_))
            for (ItemStack s : part)
                if (ItemStack.m_150942_(s, like)) n += s.m_41613_();
        return n;
    }

    /**
     * Removes from stacks in slot order. The caller must already have checked count; if it didn't,
     * only what exists is removed.
     */
    static void take(Inventory inv, ItemStack like, int n) {
        for (java.util.List<ItemStack> part : java.util.List.of(inv.f_35974_, inv.f_35976_))
            for (ItemStack s : part) {
                // Once n reaches zero, the inner loop stops, and the outer loop's next group ends
                // immediately too.
                if (n <= 0) break;
                if (ItemStack.m_150942_(s, like)) {
                    int k = Math.min(n, s.m_41613_());
                    s.m_41774_(k);
                    n -= k;
                }
            }
        inv.m_6596_();
    }

    /** Room for a given item, long precision. */
    static long room(Container c, ItemStack like) {
        long free = 0;
        int max = like.m_41741_();
        int size = c instanceof Inventory inv ? inv.f_35974_.size() : c.m_6643_();
        for (int i = 0; i < size; i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_()) free += max;
            else if (ItemStack.m_150942_(s, like)) free += Math.max(0, max - s.m_41613_());
        }
        return free;
    }

    /** Merges into matching stacks first, then fills empty slots, each up to the
     *  item's max stack size. */
    static void addAll(Container c, ItemStack like, long n) {
        int max = like.m_41741_();
        for (int i = 0; i < c.m_6643_() && n > 0; i++) {
            ItemStack s = c.m_8020_(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, like) && s.m_41613_() < max) {
                int k = (int) Math.min(n, max - s.m_41613_());
                s.m_41769_(k);
                n -= k;
            }
        }
        for (int i = 0; i < c.m_6643_() && n > 0; i++) {
            if (c.m_8020_(i).m_41619_()) {
                int k = (int) Math.min(n, max);
                c.m_6836_(i, like.m_255036_(k));
                n -= k;
            }
        }
        c.m_6596_();
    }

    /** Hand over a long count, dropping what cannot fit. */
    static void giveCount(ServerPlayer p, ItemStack like, long n) {
        int max = Math.max(1, like.m_41741_());
        while (n > 0 && !like.m_41619_()) {
            int k = (int) Math.min(n, max);
            ItemStack s = like.m_255036_(k);
            if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
            n -= k;
        }
    }

    static String fmt(BigInteger v) {
        // Groups digits with commas under the root locale, for example 1234567 becomes
        // "1,234,567".
        return String.format(java.util.Locale.ROOT, "%,d", v);
    }

    /**
     * Every client request names one of these, and act chooses its handler from it.
     */
    public enum Action { ADD, REMOVE, STOCK_ADD, STOCK_TAKE, COLLECT, DEPOSIT, WITHDRAW, BUY, SELL, LOOT, EARNINGS, OPEN, CLOSE }
}
