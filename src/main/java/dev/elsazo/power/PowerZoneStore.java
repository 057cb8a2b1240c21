package dev.elsazo.power;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Where each player's flowers and drillers sit, saved with the world so the caps
 * survive a restart. Placements are recorded and forgotten only when seen gone.
 * Each position keeps its dimension, since cores are per-dimension.
 */
public class PowerZoneStore extends SavedData {
    /**
     * Storage key for this data; renaming it makes existing worlds load with empty records.
     */
    private static final String NAME = "elsazo_zone_limits";

    /** Flowers a player may own, at any zone size. */
    public static final int FLOWERS = 5;

    /** Drillers a player may own, by zone size: twelve from 200, six from 150, otherwise three. */
    public static int drillerLimit(int zoneSize) {
        // For example, drillerLimit(149) is 3, drillerLimit(175) is 6 and drillerLimit(200) is 12.
        return zoneSize >= 200 ? 12 : zoneSize >= 150 ? 6 : 3;
    }

    /** One recorded block: its dimension and position. */
    public record Placement(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> level,
                         net.minecraft.core.BlockPos pos) {
    }

    /**
     * Per-owner lists keep placement order, which decides the five flowers kept on each tick. That
     * order survives save and load.
     */
    public final java.util.Map<UUID, List<Placement>> byOwner = new java.util.HashMap<>();
    public final java.util.Map<UUID, List<Placement>> drillers = new java.util.HashMap<>();

    public static PowerZoneStore of(net.minecraft.server.MinecraftServer server) {
        // One instance per server serves all dimensions, since each entry carries its own
        // dimension.
        return server.m_129783_().m_8895_().m_164861_(PowerZoneStore::load, PowerZoneStore::new, NAME);
    }

    /** Forgets a block we saw removed (a flower or a driller; a no-op otherwise). */
    public void track(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                       net.minecraft.core.BlockPos pos) {
        // A break does not say who owned the block, so every owner's lists of both kinds are
        // searched.
        boolean changed = false;
        for (java.util.Map<UUID, List<Placement>> m : List.of(byOwner, drillers)) {
            for (List<Placement> list : m.values()) {
                changed |= list.removeIf(p -> p.level().equals(dim) && p.pos().equals(pos));
            }
        }
        if (changed) {
            m_77762_();
        }
    }

    /**
     * Returns the live list, created if absent. Callers change it in place and must mark the data
     * changed themselves.
     */
    public List<Placement> flowers(UUID owner) {
        return byOwner.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    public List<Placement> drillers(UUID owner) {
        return drillers.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    @NotNull
    @Override
    public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128365_("Flowers", write(byOwner));
        tag.m_128365_("Drillers", write(drillers));
        return tag;
    }

    private static net.minecraft.nbt.ListTag write(java.util.Map<UUID, List<Placement>> map) {
        net.minecraft.nbt.ListTag out = new net.minecraft.nbt.ListTag();
        // Each block is written flat with its owner, so an owner with an empty list writes nothing
        // and is absent after loading.
        map.forEach((owner, list) -> {
            for (Placement p : list) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Owner", owner);
                t.m_128359_("Dim", p.level().m_135782_().toString());
                t.m_128356_("Pos", p.pos().m_121878_());
                out.add(t);
            }
        });
        return out;
    }

    private static void read(net.minecraft.nbt.ListTag list, java.util.Map<UUID, List<Placement>> into) {
        for (net.minecraft.nbt.Tag tt : list) {
            // Entries are read as compounds; load requests only compound entries.
            CompoundTag t = (CompoundTag) tt;
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim =
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                    new net.minecraft.resources.ResourceLocation(t.m_128461_("Dim")));
            into.computeIfAbsent(t.m_128342_("Owner"), k -> new ArrayList<>())
                .add(new Placement(dim, net.minecraft.core.BlockPos.m_122022_(t.m_128454_("Pos"))));
        }
    }

    private static PowerZoneStore load(CompoundTag tag) {
        PowerZoneStore z = new PowerZoneStore();
        // 10: compound tags
        read(tag.m_128437_("Flowers", 10), z.byOwner);
        read(tag.m_128437_("Drillers", 10), z.drillers);
        return z;
    }
}
