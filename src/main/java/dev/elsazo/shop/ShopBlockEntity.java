/*
 * Holds one shop's server-side data (owner, listings, earnings container, a numeric balance and a
 * capped log) and saves and loads it as NBT. A smaller client view, made of the owner name, the
 * open flag and up to six sold items, is built separately and read back through loadShown, which
 * fills the client fields shown, shownOwner and open. syncShop publishes changes: it marks the
 * entity dirty, mirrors the listings into ShopSavedData and sends a block update that carries the
 * client view. A listener registered in the constructor marks the entity dirty whenever the
 * earnings container changes.
 */
package dev.elsazo.shop;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Server state for one shop: owner, listings, earnings container, balance, and the log. */
public class ShopBlockEntity extends BlockEntity {
    /** Maximum number of listings read back from saved data. */
    public static final int LISTING_SLOTS = 18;

    /**
     * ShopMenu lays these 27 earnings slots out as 3 rows of 9.
     */
    public static final int CONTAINER_SIZE = 27;
    /**
     * addLog trims the newest-first log to this many entries.
     */
    public static final int LOG_LIMIT = 30;
    /** Maximum number of sold items sent to clients for display. */
    public static final int SHOWN_LIMIT = 6;

    @Nullable
    UUID owner;
    String ownerName = "";
    final List<ShopListing> listings = new ArrayList<>();
    final SimpleContainer earnings = new SimpleContainer(CONTAINER_SIZE);
    /**
     * Saved as a decimal string; an unreadable string loads back as zero.
     */
    BigInteger balance = BigInteger.ZERO;
    final List<String> log = new ArrayList<>();

    /** Client copy of the items the shop sells. */
    public final List<ItemStack> shown = new ArrayList<>();

    public String shownOwner = "";
    /** Open flag as synced to the client. */
    public boolean open;

    public ShopBlockEntity(BlockPos pos, BlockState state) {
        super(ShopRegistry.shopBlockEntity.get(), pos, state);
        // Every change to the earnings, such as a withdrawal from ShopMenu, marks the entity dirty
        // so the change is saved.
        this.earnings.m_19164_(container -> m_6596_());
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    void addLog(String entry) {
        // Entries are added at the front and cut to 240 characters, so a 31st entry pushes the
        // oldest one off the end.
        log.add(0, entry.length() > 240 ? entry.substring(0, 240) : entry);
        while (log.size() > LOG_LIMIT) log.remove(log.size() - 1);
        m_6596_();
    }

    /** Push the owner's listings to the global shop map and refresh the display. */
    void syncShop() {
        m_6596_();
        // Mirroring needs a level, a server and an owner. On the client, or before placement sets
        // the owner, only the dirty mark and the block update happen.
        if (this.f_58857_ != null
                && this.f_58857_.m_7654_() != null
                && owner != null) {
            ShopSavedData.get(this.f_58857_.m_7654_()).setShop(owner, ownerName, listings);
        }
        if (this.f_58857_ != null) {
            // Old and new state are the same, so only a resend is triggered; flag 2 sends it to
            // clients.
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        // Owner is left out when null, and loading treats its absence as null.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", ownerName);
        ListTag listTag = new ListTag();
        for (ShopListing listing : listings) listTag.add(listing.toNbt());
        tag.m_128365_("Listings", listTag);
        tag.m_128365_("Earnings", earnings.m_7927_());
        tag.m_128359_("Balance", balance.toString());
        ListTag logTag = new ListTag();
        for (String entry : log) logTag.add(StringTag.m_129297_(entry));
        tag.m_128365_("Log", logTag);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        listings.clear();
        ListTag listTag = tag.m_128437_("Listings", 10);
        // At most LISTING_SLOTS entries are read; any further saved listings are discarded.
        for (int i = 0; i < Math.min(LISTING_SLOTS, listTag.size()); i++) {
            listings.add(ShopListing.fromNbt(listTag.m_128728_(i)));
        }
        // Clearing first makes slots that are absent from the tag empty instead of keeping stale
        // items.
        earnings.m_6211_();
        earnings.m_7797_(tag.m_128437_("Earnings", 10));
        try {
            balance = new BigInteger(tag.m_128461_("Balance"));
        } catch (NumberFormatException ignored) {
            balance = BigInteger.ZERO;
        }
        log.clear();
        ListTag logTag = tag.m_128437_("Log", 8);
        for (int i = 0; i < logTag.size(); i++) log.add(logTag.m_128778_(i));
        // Full saves carry no "Shown" key, so this call only changes anything for client-view
        // tags.
        loadShown(tag);
    }

    @NotNull
    @Override
    public CompoundTag m_5995_() {
        // Clients only get what the display needs: owner name, open flag and a few sold items.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("ShownOwner", ownerName);
        tag.m_128379_("Open", open);
        ListTag shownTag = new ListTag();
        for (ShopListing listing : listings) {
            // The limit is checked before the mode filter, so up to six SELL listings are sent,
            // each as a one-item copy.
            if (shownTag.size() >= SHOWN_LIMIT) break;
            if (listing.mode != ShopListing.ListingMode.SELL) continue;
            shownTag.add(listing.item.m_255036_(1).m_41739_(new CompoundTag()));
        }
        tag.m_128365_("Shown", shownTag);
        return tag;
    }

    private void loadShown(CompoundTag tag) {
        // Returning early keeps the client fields unchanged for tags that lack the display list.
        if (!tag.m_128441_("Shown")) return;
        shown.clear();
        ListTag shownTag = tag.m_128437_("Shown", 10);
        for (int i = 0; i < shownTag.size(); i++) {
            shown.add(ItemStack.m_41712_(shownTag.m_128728_(i)));
        }
        shownOwner = tag.m_128461_("ShownOwner");
        open = tag.m_128471_("Open");
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Update tags only carry the client view, so the full loader is bypassed here.
        loadShown(tag);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        // The packet's tag may be null, and then nothing changes.
        if (packet.m_131708_() != null) loadShown(packet.m_131708_());
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The one-block box is grown by 2 in every direction so the whole 2×2 model, including the
        // roof overhang, stays inside the render bounds.
        return new AABB(this.f_58858_).m_82400_(2.0);
    }
}
