package dev.elsazo.shop;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * One offer on a player shop's listing dashboard.
 *
 * <p>SELL — the shop holds stock of the item and gives it out; price is an EMC amount, or an item price (priceItem).
 * BUY — the shop's stock is escrowed payment items (priceItem).
 */
public final class Listing {

    public enum Mode { SELL, BUY }

    public Mode mode;
    public ItemStack item;       // the item traded, with its batch size as the count
    public BigInteger priceEmc;  // price in EMC
    public ItemStack priceItem;  // item price; empty = EMC price
    public long stock;           // sell: items held ; buy: payment items escrowed

    public Listing(Mode mode, ItemStack item, BigInteger priceEmc, ItemStack priceItem, long stock) {
        this.mode = mode;
        this.item = item;
        this.priceEmc = priceEmc;
        this.priceItem = priceItem;
        this.stock = stock;
    }

    public boolean emcPrice() {
        return priceItem.m_41619_();
    }

    /** Whole exchanges available: sell → items held ÷ batch; buy → matching payments escrowed ÷ price (unlimited for EMC). */
    public long batches() {
        // SELL: whole batches in stock. Math.max stops an empty item (count 0) from dividing by
        // zero. Example: stock 130 with a batch of 16 gives 8.
        if (mode == Mode.SELL) return stock / Math.max(1, item.m_41613_());
        // An EMC-priced BUY has no escrow to run out of, so it counts as unlimited. With an item
        // price, 10 escrowed at a price count of 3 gives 3.
        return emcPrice() ? Long.MAX_VALUE : stock / Math.max(1, priceItem.m_41613_());
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Mode", mode.name());
        t.m_128365_("Item", item.m_41739_(new CompoundTag()));
        t.m_128359_("PriceEmc", priceEmc.toString());
        // PriceItem is written only when set. load reads a missing key as an EMC price.
        if (!priceItem.m_41619_()) t.m_128365_("PriceItem", priceItem.m_41739_(new CompoundTag()));
        t.m_128356_("Stock", stock);
        return t;
    }

    public static Listing load(CompoundTag t) {
        Mode mode;
        // An unknown mode name falls back to SELL, and an unparsable price falls back to zero.
        try { mode = Mode.valueOf(t.m_128461_("Mode")); } catch (IllegalArgumentException e) { mode = Mode.SELL; }
        BigInteger emc;
        try { emc = new BigInteger(t.m_128461_("PriceEmc")); } catch (NumberFormatException e) { emc = BigInteger.ZERO; }
        ItemStack price = t.m_128441_("PriceItem") ? ItemStack.m_41712_(t.m_128469_("PriceItem")) : ItemStack.f_41583_;
        // Negative stored stock is clamped to zero.
        return new Listing(mode, ItemStack.m_41712_(t.m_128469_("Item")), emc, price, Math.max(0L, t.m_128454_("Stock")));
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130068_(mode);
        buf.m_130055_(item);
        // The 64-character cap must match the limit in read, or the read fails.
        buf.m_130072_(priceEmc.toString(), 64);
        buf.m_130055_(priceItem);
        buf.m_130103_(stock);
    }

    public static Listing read(FriendlyByteBuf buf) {
        Mode mode = buf.m_130066_(Mode.class);
        ItemStack item = buf.m_130267_();
        BigInteger emc;
        try { emc = new BigInteger(buf.m_130136_(64)); } catch (NumberFormatException e) { emc = BigInteger.ZERO; }
        // Java evaluates arguments left to right, so the price item is read before the stock,
        // matching the order in write.
        return new Listing(mode, item, emc, buf.m_130267_(), buf.m_130258_());
    }
}
