/*
 * Tracks which players want zone overlays and sends them ZoneListPacket snapshots of the core
 * records in their current dimension. toggle adds or removes a player and sends either an
 * immediate list or an empty one. tick resends every 100 ticks and drops ids no longer found
 * online. zonesFor builds each entry, colouring it by the owner's persona index or by a hash of
 * the owner's UUID. describe gives a text listing across all dimensions with computed bounds. The
 * watcher set is registered with TransientState, so it is emptied when the server stops.
 */
package dev.elsazo.core;

import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.network.ZoneListPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Streams the zones of the watcher's dimension, with bounds and a
 * colour-coded owner label, to every player who toggled zone watching on.
 * Colour comes from the owner's persona index, or from its UUID otherwise.
 */
public final class ZoneWatch {

    /** Zone label colours. */
    public static final int[] COLORS = {
            0xFFFFD53D, 0xFFE0352B, 0xFF3D7BFF, 0xFF3DDB5B, 0xFFFF8C2B,
            0xFFD23DFF, 0xFF3DE6FF, 0xFFF2F2F2, 0xFFFF6FB5, 0xFFB8FF3D
    };

    /**
     * A refresh runs only on ticks where now is a multiple of this: now 200 sends, 201 skips.
     */
    private static final int INTERVAL = 100; // refresh period in ticks
    /**
     * Holds UUIDs, not player objects; each refresh looks them up against the online list.
     */
    private static final Set<UUID> WATCHERS = TransientState.track(new HashSet<>());

    private ZoneWatch() {}

    /**
     * Returns show unchanged so the caller can report the new state. Turning watching off replaces
     * the player's last list with an empty one.
     */
    public static boolean toggle(ServerPlayer player, boolean show) {
        if (show) {
            WATCHERS.add(player.m_20148_());
            send(player);
        } else {
            WATCHERS.remove(player.m_20148_());
            EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ZoneListPacket(List.of()));
        }
        return show;
    }

    /** Refresh every watcher on a cadence, prune disconnects. */
    public static void tick(MinecraftServer server, long now) {
        if (WATCHERS.isEmpty() || now % INTERVAL != 0) return;
        // Iterates over a copy because the loop removes disconnected ids from WATCHERS.
        for (UUID id : new ArrayList<>(WATCHERS)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) { WATCHERS.remove(id); continue; }
            send(p);
        }
    }

    /** Live zones for the viewer's dimension, with stable per-identity colours. */
    public static List<ZoneListPacket.Zone> zonesFor(ServerPlayer viewer) {
        EmcRegistry registry = EmcRegistry.get(viewer.f_8924_);
        List<ZoneListPacket.Zone> out = new ArrayList<>();
        for (CoreRecord c : registry.allCores()) {
            // Cores in other dimensions are skipped, since each zone entry carries only x, z and
            // size.
            if (!c.dimension.equals(viewer.m_9236_().m_46472_())) continue;
            int persona = personaOf(viewer.f_8924_, c.owner);
            // Persona n picks COLORS[n % 10]. Otherwise floorMod keeps a negative hashCode in
            // range, so a hash of -3 gives index 7.
            int color = persona >= 0
                    ? COLORS[persona % COLORS.length]
                    : COLORS[Math.floorMod(c.owner.hashCode(), COLORS.length)];
            String label = Identity.name(viewer.f_8924_, c.owner)
                    + " (" + (persona >= 0 ? "persona " + persona : "player") + ") "
                    + c.zoneSize + "x" + c.zoneSize;
            out.add(new ZoneListPacket.Zone(label, color,
                    c.pos.m_123341_(), c.pos.m_123343_(), c.zoneSize));
        }
        return out;
    }

    /** Which persona index of an online player identity {@code owner} is, or -1. */
    public static int personaOf(MinecraftServer server, UUID owner) {
        // Checks the first ten persona identities of every online player. An owner not matched
        // among them, including one tied to an offline player, gets -1 and is labelled "player".
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            for (int n = 0; n < 10; n++) {
                if (Identity.persona(p.m_20148_(), n).equals(owner)) return n;
            }
        }
        return -1;
    }

    /** Textual listing of every zone, with exact bounds. */
    public static List<String> describe(ServerPlayer viewer) {
        List<String> lines = new ArrayList<>();
        // Unlike zonesFor, there is no dimension filter here; each line names its dimension
        // instead.
        for (CoreRecord c : EmcRegistry.get(viewer.f_8924_).allCores()) {
            // Bounds are the centre plus or minus h: centre x 100 with h 8 prints x 92..108.
            int h = ZoneMath.halfExtent(c.zoneSize);
            int persona = personaOf(viewer.f_8924_, c.owner);
            lines.add(Identity.name(viewer.f_8924_, c.owner)
                    + (persona >= 0 ? " [persona " + persona + "]" : "")
                    + ": centre (" + c.pos.m_123341_() + ", " + c.pos.m_123343_()
                    + ") size " + c.zoneSize + " -> x " + (c.pos.m_123341_() - h) + ".." + (c.pos.m_123341_() + h)
                    + ", z " + (c.pos.m_123343_() - h) + ".." + (c.pos.m_123343_() + h)
                    + " in " + c.dimension.m_135782_());
        }
        return lines;
    }

    /**
     * Sends only to this player, with zones from the player's own current dimension.
     */
    private static void send(ServerPlayer player) {
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ZoneListPacket(zonesFor(player)));
    }
}
