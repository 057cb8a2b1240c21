/*
 * Keeps a server-wide index of shops keyed by owner UUID in three maps: location, display name and
 * a snapshot of the listings. It persists them under one saved-data name in the overworld's data
 * storage. ShopBlock sets and clears locations on placement and removal, and
 * ShopBlockEntity.syncShop refreshes names and listings. getEntries joins the maps and includes
 * only owners that have a location. Since every map is keyed by owner, each owner has at most one
 * recorded shop.
 */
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

/** World-wide record of every shop: its location, owner name and a copy of its listings. */
public final class ShopSavedData extends SavedData {
    private static final String DATA_NAME = "elsazo_shops";

    public record ShopLocation(ResourceKey<Level> level, BlockPos pos) {}

    /** One listing of one shop, together with its owner and location. */
    public record ShopEntry(
            UUID owner, String ownerName, ShopLocation location, ShopListing offer) {}

    /**
     * At most one location per owner; a later setLocation overwrites the earlier one.
     */
    private final Map<UUID, ShopLocation> locations = new HashMap<>();
    /** Owner display names. */
    private final Map<UUID, String> names = new HashMap<>();
    /** Copies of each shop's listings, updated by syncShop. */
    private final Map<UUID, List<ShopListing>> offers = new HashMap<>();

    void setShop(UUID owner, String ownerName, List<ShopListing> listings) {
        names.put(owner, ownerName);
        List<ShopListing> snapshot = new ArrayList<>();
        // The NBT round-trip gives a separate copy, so later edits to the shop's listings do not
        // reach the snapshot until the next setShop.
        for (ShopListing listing : listings) snapshot.add(ShopListing.fromNbt(listing.toNbt()));
        offers.put(owner, snapshot);
        // Marks the data dirty so the change is written on the next save.
        m_77762_();
    }

    /** Every listing of every known shop. */
    public List<ShopEntry> getEntries() {
        List<ShopEntry> entries = new ArrayList<>();
        // Iteration runs over locations, so offers whose owner has no location are skipped, and a
        // missing name shows as "?".
        locations.forEach((owner, location) -> {
            for (ShopListing listing : offers.getOrDefault(owner, List.of())) {
                entries.add(new ShopEntry(owner, names.getOrDefault(owner, "?"), location, listing));
            }
        });
        return entries;
    }

    public static ShopSavedData get(MinecraftServer server) {
        // Every caller shares one instance, loaded from disk or created empty on first use.
        return server.m_129783_()
                .m_8895_()
                .m_164861_(ShopSavedData::load, ShopSavedData::new, DATA_NAME);
    }

    public Collection<ShopLocation> getLocations() {
        // Callers get an unmodifiable copy, so changing it cannot alter the map.
        return List.copyOf(locations.values());
    }

    @Nullable
    public ShopLocation getLocation(UUID owner) {
        return locations.get(owner);
    }

    void setLocation(UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        locations.put(owner, new ShopLocation(dimension, pos.m_7949_()));
        this.m_77762_();
    }

    void removeLocation(UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        ShopLocation location = locations.get(owner);
        // Only the exact dimension and position recorded for this owner are removed; a stale
        // removal for an older shop is ignored.
        if (location == null || !location.level().equals(dimension) || !location.pos().equals(pos)) {
            return;
        }
        locations.remove(owner);
        // The owner's name is kept; only the location and the offers go.
        offers.remove(owner);
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag compound) {
        ListTag list = new ListTag();
        locations.forEach((owner, location) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            // The dimension is stored as its id string and the position packed into a long; load
            // reverses both.
            entry.m_128359_("Dim", location.level().m_135782_().toString());
            entry.m_128356_("Pos", location.pos().m_121878_());
            entry.m_128359_("Name", names.getOrDefault(owner, ""));
            ListTag listingsTag = new ListTag();
            for (ShopListing listing : offers.getOrDefault(owner, List.of())) {
                listingsTag.add(listing.toNbt());
            }
            entry.m_128365_("Offers", listingsTag);
            list.add(entry);
        });
        compound.m_128365_("Shops", list);
        return compound;
    }

    private static ShopSavedData load(CompoundTag tag) {
        ShopSavedData data = new ShopSavedData();
        ListTag list = tag.m_128437_("Shops", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Every entry is read as written; no key or value is checked.
            UUID owner = entry.m_128342_("Owner");
            data.locations.put(
                    owner,
                    new ShopLocation(
                            ResourceKey.m_135785_(
                                    Registries.f_256858_,
                                    new ResourceLocation(entry.m_128461_("Dim"))),
                            BlockPos.m_122022_(entry.m_128454_("Pos"))));
            data.names.put(owner, entry.m_128461_("Name"));
            List<ShopListing> snapshot = new ArrayList<>();
            ListTag listingsTag = entry.m_128437_("Offers", 10);
            for (int j = 0; j < listingsTag.size(); j++) {
                snapshot.add(ShopListing.fromNbt(listingsTag.m_128728_(j)));
            }
            // Each owner's listings are rebuilt from NBT, so the loaded maps match what m_7176_
            // wrote.
            data.offers.put(owner, snapshot);
        }
        return data;
    }
}
