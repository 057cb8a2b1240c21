package dev.elsazo.core.camo;

import dev.elsazo.ElsaZo;
import dev.elsazo.core.Camouflage;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.ZoneMath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps every player's view up to date. Every few ticks it works out, for each player
 * near a camouflaged zone, whether they should see the disguise, and resends the zone
 * only when that differs from what the player was last sent.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class CamoTracker {

    private CamoTracker() {}

    private static final int EVERY = 10; // ticks - half a second is the worst a disguise is late

    /** true = the player is currently shown the disguise for this zone. */
    private static final Map<UUID, Map<CamoTerrain.Key, Boolean>> SHOWN = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // This runs only at the end of every tenth tick: ticks 0, 10, 20 and so on.
        if (event.phase == TickEvent.Phase.END && server.m_129921_() % EVERY == 0) refresh(server);
    }

    /**
     * Recomputes what every player should see and sends only the difference. Called
     * from the tick and again when a requested disguise has finished building.
     */
    public static void refresh(MinecraftServer server) {
        try {
            refreshNow(server);
        } catch (RuntimeException e) {
            // A failure is reported and the check simply runs again on the next pass.
            CamoNet.warn("the camouflage view check", e);
        }
    }

    private static void refreshNow(MinecraftServer server) {
        EmcRegistry registry = EmcRegistry.get(server);
        long now = registry.now();

        // The zones that are live right now, per dimension. A zone whose disguise is not
        // built yet is requested and left out until it is ready.
        Map<ResourceKey<Level>, List<CoreRecord>> active = new HashMap<>();
        List<CoreRecord> camo = new ArrayList<>();
        // Unbuilt zones still go into camo. That way a player's entry for them is not taken as a
        // vanished zone below.
        for (CoreRecord c : registry.allCores()) {
            if (!c.camouflage) continue;
            camo.add(c);
            if (!CamoTerrain.ready(c)) {
                // The request returns at once while a build is pending. The callback reruns the
                // whole pass as soon as the disguise is ready, not at the next tenth tick.
                CamoTerrain.request(server, c, () -> refresh(server));
                continue;
            }
            if (Camouflage.active(c, now))
                active.computeIfAbsent(c.dimension, d -> new ArrayList<>()).add(c);
        }
        // The live register is replaced as a whole on every pass.
        Camouflage.setActive(active);

        // The pass goes on while anyone still holds a disguise, so a removed zone's real terrain
        // is sent back.
        if (camo.isEmpty() && SHOWN.isEmpty()) return;
        // A view distance of 10 gives 10 * 16 + 32 = 192 blocks.
        int view = server.m_6846_().m_11312_() * 16 + 32;

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Map<CamoTerrain.Key, Boolean> shown = SHOWN.computeIfAbsent(p.m_20148_(), id -> new HashMap<>());
            ServerLevel level = p.m_284548_();
            for (CoreRecord c : camo) {
                if (!c.dimension.equals(level.m_46472_()) || !near(p, c, view)) continue;
                boolean want = Camouflage.active(c, now) && !Camouflage.insider(p, c);
                CamoTerrain.Key k = CamoTerrain.key(c);
                // An absent entry counts as real terrain. A zone that should not be disguised is
                // therefore not resent the first time it comes near.
                if (want != shown.getOrDefault(k, false)) {
                    shown.put(k, want);
                    CamoNet.resend(p, level, c);
                }
            }
            // Drop entries that show nothing; a zone that no longer exists gets its
            // real terrain sent back before its entry is dropped.
            shown.entrySet().removeIf(e -> {
                // A false entry means the same as no entry.
                if (!e.getValue()) return true;
                // A zone still camouflaged keeps its entry even out of range, so coming back
                // without a change sends nothing.
                for (CoreRecord other : camo) if (CamoTerrain.key(other).equals(e.getKey())) return false;
                // The zone is gone - resend its area if the player is in its dimension.
                if (e.getKey().dim().equals(level.m_46472_())) {
                    int[] b = CamoTerrain.zoneChunks(e.getKey().core());
                    CamoNet.resendArea(p, level, b[0], b[1], b[2], b[3]);
                }
                return true;
            });
        }
    }

    private static boolean near(ServerPlayer p, CoreRecord c, int view) {
        int h = ZoneMath.halfExtent(c.zoneSize);
        // Only x and z are compared, so height does not count. The zone's own size is used here,
        // not the configured maximum.
        return Math.abs(p.m_20185_() - c.pos.m_123341_()) <= h + view
                && Math.abs(p.m_20189_() - c.pos.m_123343_()) <= h + view;
    }

    /** Records that the player now holds this state of the zone - set when the terrain is sent. */
    public static void sent(ServerPlayer p, CoreRecord c, boolean disguised) {
        SHOWN.computeIfAbsent(p.m_20148_(), k -> new HashMap<>()).put(CamoTerrain.key(c), disguised);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logout, dimension change or respawn drops the player's record. The next pass starts
        // again from real terrain.
        SHOWN.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SHOWN.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        SHOWN.remove(event.getEntity().m_20148_());
    }

    /**
     * Tidies the disguise folder once the server has started: a file that belongs to
     * no camouflaged zone is deleted.
     */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Set<Path> keep = new HashSet<>();
        // Only file names are compared, since every disguise file lives in the one folder.
        for (CoreRecord c : EmcRegistry.get(server).allCores())
            if (c.camouflage) keep.add(CamoTerrain.file(server, CamoTerrain.key(c)).getFileName());
        Path dir = server.m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve("elsazo_camo");
        // No folder means no disguise was ever saved.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            // The listing is collected before anything is deleted. One failed delete ends the
            // whole tidy.
            for (Path f : files.toList()) {
                if (!keep.contains(f.getFileName()))
                    Files.deleteIfExists(f);
            }
        } catch (IOException e) {
            ElsaZo.LOGGER.warn("[camouflage] could not tidy {}", dir, e);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        SHOWN.clear();
        Camouflage.setActive(Map.of()); // the live register belongs to the stopped server
        CamoTerrain.clearMemory(); // disguises are loaded again when they are requested
    }

}
