package dev.elsazo.shop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Server-wide registry, stored with the overworld: shop spots + each keeper's current offers. */
public final class ShopLedger extends SavedData {

    /**
     * Key of the data file in the overworld storage.
     */
    private static final String NAME = "elsazo_shops";

    public record Spot(ResourceKey<Level> dim, BlockPos pos) {}

    /** One offer: a shop's listing, resolved to its seller (owner UUID) and location. */
    public record Offer(UUID owner, String ownerName, Spot where, Listing listing) {}

    /**
     * All maps are keyed by owner UUID, so each owner has at most one registered spot.
     */
    private final Map<UUID, Spot> shops = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    private final Map<UUID, List<Listing>> offers = new HashMap<>();

    /** Mirror a keeper's listings into the shared book (called by the BE on every state change). Snapshots the list. */
    void offers(UUID owner, String name, List<Listing> listings) {
        names.put(owner, name);
        List<Listing> copy = new ArrayList<>();
        // The save/load round trip gives a snapshot. Later edits to the entity's listings show
        // here only on the next call, and negative stock comes back as zero.
        for (Listing l : listings) copy.add(Listing.load(l.save()));
        offers.put(owner, copy);
        m_77762_();
    }

    /** Flat list of every registered shop's current offers (shops with nothing listed are omitted). */
    public List<Offer> allOffers() {
        List<Offer> out = new ArrayList<>();
        // Only owners with a registered spot are listed. Offers stored for other owners are left
        // out.
        shops.forEach((owner, spot) -> {
            for (Listing l : offers.getOrDefault(owner, List.of()))
                out.add(new Offer(owner, names.getOrDefault(owner, "?"), spot, l));
        });
        return out;
    }

    public static ShopLedger get(MinecraftServer server) {
        // Always stored with the overworld, so every dimension shares one ledger.
        return server.m_129783_().m_8895_().m_164861_(ShopLedger::load, ShopLedger::new, NAME);
    }

    public Collection<Spot> spots() {
        return List.copyOf(shops.values());
    }

    @Nullable
    public Spot of(UUID owner) {
        return shops.get(owner);
    }

    void put(UUID owner, ResourceKey<Level> dim, BlockPos pos) {
        // An immutable copy is kept so a mutable position passed in cannot change the key later.
        shops.put(owner, new Spot(dim, pos.m_7949_()));
        m_77762_();
    }

    void remove(UUID owner, ResourceKey<Level> dim, BlockPos pos) {
        Spot s = shops.get(owner);
        if (s != null && s.dim().equals(dim) && s.pos().equals(pos)) { // don't evict a newer registration
            shops.remove(owner);
            // The name entry is kept after removal.
            offers.remove(owner);
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        shops.forEach((owner, s) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Owner", owner);
            t.m_128359_("Dim", s.dim().m_135782_().toString());
            // The position is packed into one long and restored with BlockPos.m_122022_.
            t.m_128356_("Pos", s.pos().m_121878_());
            t.m_128359_("Name", names.getOrDefault(owner, ""));
            ListTag ls = new ListTag();
            for (Listing l : offers.getOrDefault(owner, List.of())) ls.add(l.save());
            t.m_128365_("Offers", ls);
            list.add(t);
        });
        tag.m_128365_("Shops", list);
        return tag;
    }

    private static ShopLedger load(CompoundTag tag) {
        ShopLedger l = new ShopLedger();
        ListTag list = tag.m_128437_("Shops", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            UUID owner = t.m_128342_("Owner");
            l.shops.put(owner, new Spot(
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(t.m_128461_("Dim"))),
                    BlockPos.m_122022_(t.m_128454_("Pos"))));
            l.names.put(owner, t.m_128461_("Name"));
            List<Listing> ls = new ArrayList<>();
            ListTag lt = t.m_128437_("Offers", 10);
            // Stored offers go through Listing.load, so the same fallbacks apply: SELL mode, zero
            // price and non-negative stock.
            for (int k = 0; k < lt.size(); k++) ls.add(Listing.load(lt.m_128728_(k)));
            l.offers.put(owner, ls);
        }
        return l;
    }
}
