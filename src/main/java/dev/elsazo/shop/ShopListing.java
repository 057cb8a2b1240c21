/*
 * Holds one shop listing as mutable public fields: whether the shop sells or buys, the item lot,
 * an EMC price, an optional price item, and a stock count. It converts the listing to and from NBT
 * for saving and to and from a FriendlyByteBuf for network packets. The two formats line up field
 * by field, so each reader must stay in step with its writer. Both readers replace a price string
 * that won't parse with zero.
 */
package dev.elsazo.shop;

import net.minecraft.nbt.CompoundTag;

/** One entry in a shop's stock. */
public final class ShopListing {
    /**
     * SELL means the shop hands out item; BUY means it takes item and pays priceItem.
     */
    public ListingMode mode;
    public net.minecraft.world.item.ItemStack item;
    /**
     * A BigInteger, so prices beyond the long range survive. It is saved and sent as a decimal
     * string.
     */
    public java.math.BigInteger priceEmc;
    /**
     * An empty stack stands for no price item; isEmcOnly and toNbt test for that case.
     */
    public net.minecraft.world.item.ItemStack priceItem;
    /**
     * Counts single items, not batches. A SELL listing of 2 with stock 3 drops to 1 after one
     * sale.
     */
    public long stock;

    public enum ListingMode { SELL, BUY }

    public ShopListing(ListingMode mode, net.minecraft.world.item.ItemStack item, java.math.BigInteger priceEmc, net.minecraft.world.item.ItemStack priceItem, long stock) {
        this.mode = mode; this.item = item; this.priceEmc = priceEmc; this.priceItem = priceItem; this.stock = stock;
    }
    /** True when the price is EMC only, with no price item. */
    public boolean isEmcOnly() { return priceItem.m_41619_(); }

    /**
     * How many batches does the stock allow? Sell listings: each batch is item-sized lots of
     * what the shop sells. Buy listings: each batch is price-sized lots of what the shop
     * pays with. EMC-only buy listings don't run out.
     */
    public long getBatches() {
        // Math.max(1, …) keeps an empty stack with count 0 from dividing by zero. For example,
        // stock 3 with a lot of 2 gives 3 / 2 = 1 batch, and stock 1 gives 0.
        if (mode == ListingMode.SELL) return stock / Math.max(1, item.m_41613_());
        // A BUY paying 1 price item per batch with stock 2 gives 2 batches.
        return isEmcOnly() ? Long.MAX_VALUE : stock / Math.max(1, priceItem.m_41613_());
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Mode", mode.name());
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        // Stored as a string because NBT has no big-integer type. fromNbt parses it back.
        tag.m_128359_("PriceEmc", priceEmc.toString());
        // The key is left out for an empty price item, and fromNbt turns a missing key back into
        // an empty stack.
        if (!priceItem.m_41619_()) tag.m_128365_("PriceItem", priceItem.m_41739_(new CompoundTag()));
        tag.m_128356_("Stock", stock);
        return tag;
    }

    public static ShopListing fromNbt(CompoundTag tag) {
        ListingMode mode;
        // A mode name that doesn't match an enum constant falls back to SELL instead of throwing.
        try { mode = ListingMode.valueOf(tag.m_128461_("Mode")); } catch (IllegalArgumentException ignored) { mode = ListingMode.SELL; }
        java.math.BigInteger emc;
        // A price that won't parse as a number becomes zero.
        try { emc = new java.math.BigInteger(tag.m_128461_("PriceEmc")); } catch (NumberFormatException ignored) { emc = java.math.BigInteger.ZERO; }
        net.minecraft.world.item.ItemStack priceItem = tag.m_128441_("PriceItem")
                ? net.minecraft.world.item.ItemStack.m_41712_(tag.m_128469_("PriceItem")) : net.minecraft.world.item.ItemStack.f_41583_;
        // Negative stock read from the tag is clamped to 0, so getBatches never goes below 0.
        return new ShopListing(mode, net.minecraft.world.item.ItemStack.m_41712_(tag.m_128469_("Item")),
                emc, priceItem, Math.max(0L, tag.m_128454_("Stock")));
    }

    /**
     * Must write in exactly the order read consumes: mode, item, price string, price item, stock.
     */
    public void write(net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130068_(mode);
        buf.m_130055_(item);
        // The price string is capped at 64 characters, the same limit read uses.
        buf.m_130072_(priceEmc.toString(), 64);
        buf.m_130055_(priceItem);
        buf.m_130103_(stock);
    }

    public static ShopListing read(net.minecraft.network.FriendlyByteBuf buf) {
        ListingMode mode = buf.m_130066_(ListingMode.class);
        net.minecraft.world.item.ItemStack item = buf.m_130267_();
        java.math.BigInteger emc;
        // An unparseable price string becomes zero instead of failing the whole packet.
        try { emc = new java.math.BigInteger(buf.m_130136_(64)); } catch (NumberFormatException ignored) { emc = java.math.BigInteger.ZERO; }
        // Java evaluates arguments left to right, so the price item is read before stock, matching
        // write's order.
        return new ShopListing(mode, item, emc, buf.m_130267_(), buf.m_130258_());
    }
}
