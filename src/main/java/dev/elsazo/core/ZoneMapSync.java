package dev.elsazo.core;

import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Zone map sync: pushes zone markers (centre, size, owner label and colour) to players who have
 * the map open, when it opens and every {@link #REFRESH_TICKS} ticks while it stays open.
 */
public final class ZoneMapSync {

    /** Marker colours by persona index; other owners pick one by uuid hash. */
    public static final int[] PERSONA_COLORS = {
            0xFFFFD53D,  // 0 yellow
            0xFFE0352B,  // 1 red
            0xFF3D7BFF,  // 2 blue
            0xFF3DDB5B,  // 3 green
            0xFFFF8C2B,  // 4 orange
            0xFFD23DFF,  // 5 purple
            0xFF3DE6FF,  // 6 cyan
            0xFFF2F2F2,  // 7 white
            0xFFFF6FB5,  // 8 pink
            0xFFB8FF3D,  // 9 lime
    };
    /** Ticks between marker refreshes for open maps. */
    private static final int REFRESH_TICKS = 100;

    /**
     * Entity uuids of players with the map open. An entry leaves when the map closes or when the
     * player is found offline at a refresh.
     */
    private static final java.util.Set<UUID> viewers =
            TrackedCollections.registerCollection(new HashSet<>());

    private ZoneMapSync() {}

    /**
     * Tracks whether {@code viewer} has the map open and pushes a zone sync on each open toggle.
     *
     * @return the new state, so the caller can store it without re-deriving the toggle
     */
    public static boolean setMapView(ServerPlayer viewer, boolean opening) {
        // Opening again re-sends the markers, and the set keeps one entry per player.
        if (opening) {
            viewers.add(viewer.m_20148_());
            sendZones(viewer);
        } else {
            viewers.remove(viewer.m_20148_());
            // Clear the client's markers.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new dev.elsazo.network.ListSyncPacket(java.util.List.of()));
        }
        return opening;
    }

    /** Re-pushes zones to every open viewer on the {@link #REFRESH_TICKS} cadence. */
    public static void refreshViewers(MinecraftServer server, long currentTick) {
        // This relies on being called with every tick; on any other tick the call does nothing.
        // The loop iterates over a copy because offline players are removed during it.
        if (viewers.isEmpty() || currentTick % REFRESH_TICKS != 0) return;
        for (UUID vid : new ArrayList<>(viewers)) {
            ServerPlayer p = server.m_6846_().m_11259_(vid);
            if (p == null) { viewers.remove(vid); continue; }
            sendZones(p);
        }
    }

    /**
     * Builds the marker list for {@code viewer}: one entry per zone in their dimension, labelled
     * {@code <player> (persona N|player) <size>x<size>} and coloured by persona index when the owner
     * is a persona of an online player, otherwise by the owner uuid's hash mod
     * {@link #PERSONA_COLORS} length.
     */
    public static List<dev.elsazo.network.ListSyncPacket.ListEntry> buildZoneEntries(ServerPlayer viewer) {
        ZoneManager zm = ZoneManager.get(viewer.f_8924_);
        List<dev.elsazo.network.ListSyncPacket.ListEntry> out = new ArrayList<>();
        for (ZoneState z : zm.allZones()) {
            // Only show zones in the viewer's current dimension - a marker in another dim is
            // off the map either way, no point sending the data.
            if (!z.dimension.equals(viewer.m_9236_().m_46472_())) continue;
            // Each zone scans every online player ten times, so the cost grows with zones times
            // players.
            int persona = findPersonaIndex(viewer.f_8924_, z.ownerId);
            // Persona indices are 0..9, so persona i gets colour i. floorMod keeps a negative
            // hashCode in range.
            int color = persona >= 0
                    ? PERSONA_COLORS[persona % PERSONA_COLORS.length]
                    : PERSONA_COLORS[Math.floorMod(z.ownerId.hashCode(), PERSONA_COLORS.length)];
            // Label: owner name, persona index (or 'player') and zone size.
            String playerName = dev.elsazo.data.PlayerIdentity.displayName(viewer.f_8924_, z.ownerId);
            // The result reads like "<name> (persona 2) 33x33".
            String who = playerName + " (" + (persona >= 0 ? "persona " + persona : "player") + ")";
            String label = who + " " + z.zoneSize + "x" + z.zoneSize;
            out.add(new dev.elsazo.network.ListSyncPacket.ListEntry(
                    label, z.pos.m_123341_(), color, z.pos.m_123343_(), z.zoneSize));
        }
        return out;
    }

    /** The persona index (0-9) that {@code playerUuid} is for some online player, or -1 if none. */
    public static int findPersonaIndex(MinecraftServer server, UUID playerUuid) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Ten matches the number of persona colours. The first online player with a match
            // wins, and owners whose player is offline fall back to the hash colour.
            for (int i = 0; i < 10; i++) {
                if (dev.elsazo.data.PlayerIdentity.personaOf(sp.m_20148_(), i).equals(playerUuid)) return i;
            }
        }
        return -1;
    }

    /** Returns a list of one-line descriptions of every zone. */
    public static List<String> describeZones(ServerPlayer viewer) {
        List<String> out = new ArrayList<>();
        // Unlike buildZoneEntries, this lists zones in every dimension. The ranges are inclusive,
        // for example centre x 100 with half 8 reads "x 92..108".
        for (ZoneState z : ZoneManager.get(viewer.f_8924_).allZones()) {
            int half = ZoneGeometry.halfRange(z.zoneSize);
            int persona = findPersonaIndex(viewer.f_8924_, z.ownerId);
            String whose = dev.elsazo.data.PlayerIdentity.displayName(viewer.f_8924_, z.ownerId)
                    + (persona >= 0 ? " [persona " + persona + "]" : "");
            out.add(whose + ": centre (" + z.pos.m_123341_() + ", " + z.pos.m_123343_() + ") "
                    + "size " + z.zoneSize + " -> x " + (z.pos.m_123341_() - half) + ".." + (z.pos.m_123341_() + half)
                    + ", z " + (z.pos.m_123343_() - half) + ".." + (z.pos.m_123343_() + half)
                    + " in " + z.dimension.m_135782_());
        }
        return out;
    }

    /**
     * Builds and sends {@code viewer} the current zone marker list. Invoked both on map open
     * (instant feedback) and on the periodic {@link #REFRESH_TICKS} cadence, so markers reflect
     * zones as players move/create/destroy them.
     */
    private static void sendZones(ServerPlayer viewer) {
        // Each send carries the complete list, so zones that are gone disappear from the client.
        List<dev.elsazo.network.ListSyncPacket.ListEntry> entries = buildZoneEntries(viewer);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new dev.elsazo.network.ListSyncPacket(entries));
    }
}
