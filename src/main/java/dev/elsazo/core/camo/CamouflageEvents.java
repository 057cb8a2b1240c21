package dev.elsazo.core.camo;

import dev.elsazo.ElsaZo;
import dev.elsazo.core.ClaimCache;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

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
 * The tick handler behind the Camouflage: it keeps the {@link ClaimCache} up to date and
 * sends every player near a camouflaged zone either the disguised or the true chunks.
 *
 * <p>Per player and zone the last state sent is remembered: {@code true} = disguised chunks,
 * {@code false} = true chunks. A change resends the zone.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class CamouflageEvents {

	/** Ticks between two view checks. */
	private static final int CHECK_INTERVAL = 10;

	/** Last state sent per player and camouflaged zone. */
	private static final Map<UUID, Map<CamoCache.CacheKey, Boolean>> VIEWED = new HashMap<>();

	private CamouflageEvents() {
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		MinecraftServer server = event.getServer();
		// One check per CHECK_INTERVAL ticks, after the tick's work is done.
		if (event.phase != TickEvent.Phase.END || server.m_129921_() % CHECK_INTERVAL != 0) {
			return;
		}
		CamouflageEvents.checkViews(server);
	}

	/**
	 * Rebuilds the claim set and (re)sends the views of every player near a camouflaged zone.
	 */
	public static void checkViews(MinecraftServer server) {
		// A failed check is logged and not rethrown, and the next interval checks again.
		try {
			CamouflageEvents.updateViews(server);
		} catch (RuntimeException exception) {
			ChunkDisguiser.logDisguiseFailure("the camouflage view check", exception);
		}
	}

	private static void updateViews(MinecraftServer server) {
		ZoneManager manager = ZoneManager.get(server);
		long time = manager.now();
		Map<ResourceKey<Level>, List<ZoneState>> claims = new HashMap<>();
		List<ZoneState> camoZones = new ArrayList<>();
		for (ZoneState zone : manager.allZones()) {
			if (!zone.camo) {
				continue;
			}
			camoZones.add(zone);
			if (!CamoCache.hasDisguise(zone)) {
				// After the build, the check reruns at once so nearby players get the disguise
				// without waiting. Repeat calls while the build is pending do nothing.
				CamoCache.buildAsync(server, zone, () -> CamouflageEvents.checkViews(server));
			} else if (ClaimCache.isCamouflagedAt(zone, time)) {
				/* Only zones with a built Disguise go into the claim set. */
				claims.computeIfAbsent(zone.dimension, dimension -> new ArrayList<>()).add(zone);
			}
		}
		// The claim set is replaced as a whole on every check.
		ClaimCache.setClaims(claims);
		// Nothing camouflaged and no view held means nothing to send or undo.
		if (camoZones.isEmpty() && VIEWED.isEmpty()) {
			return;
		}

		// The margin in blocks is this value times 16 plus 32; 10 gives 192.
		int nearby = server.m_6846_().m_11312_() * 16 + 32;
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			Map<CamoCache.CacheKey, Boolean> views = VIEWED.computeIfAbsent(player.m_20148_(), uuid -> new HashMap<>());
			ServerLevel currentLevel = player.m_284548_();

			for (ZoneState zone : camoZones) {
				if (!zone.dimension.equals(currentLevel.m_46472_()) || !isWithin(player, zone, nearby)) {
					continue;
				}
				boolean desired = ClaimCache.isCamouflagedAt(zone, time) && !ClaimCache.isTrusted(player, zone);
				CamoCache.CacheKey key = CamoCache.keyFor(zone);
				// A missing entry counts as true chunks, so a zone that should not be disguised
				// sends nothing on first sight.
				if (desired != views.getOrDefault(key, false)) {
					views.put(key, desired);
					ChunkDisguiser.resendAroundZone(player, currentLevel, zone);
				}
			}

			/* Views showing the true chunks are dropped; a disguised view of a zone that is no
			 * longer camouflaged is dropped after its chunk range is resent in this dimension. */
			views.entrySet().removeIf(view -> {
				if (!view.getValue()) {
					return true;
				}
				for (ZoneState stillCamo : camoZones) {
					if (CamoCache.keyFor(stillCamo).equals(view.getKey())) {
						return false;
					}
				}
				if (view.getKey().dimension().equals(currentLevel.m_46472_())) {
					int[] rr = CamoCache.chunkRange(view.getKey().pos());
					ChunkDisguiser.resendChunkRange(player, currentLevel, rr[0], rr[1], rr[2], rr[3]);
				}
				return true;
			});
		}
	}

	/**
	 * A square test on x and z only; height is ignored. With half 32 and margin 192, the player
	 * must be within 224 blocks on both axes.
	 */
	private static boolean isWithin(ServerPlayer player, ZoneState zone, int margin) {
		int half = ZoneGeometry.halfRange(zone.zoneSize);
		return Math.abs(player.m_20185_() - zone.pos.m_123341_()) <= half + margin
			&& Math.abs(player.m_20189_() - zone.pos.m_123343_()) <= half + margin;
	}

	/** Records the state last sent to the player for the zone. */
	public static void setViewed(ServerPlayer player, ZoneState zone, boolean viewed) {
		VIEWED.computeIfAbsent(player.m_20148_(), uuid -> new HashMap<>()).put(CamoCache.keyFor(zone), viewed);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Forgetting the views makes the next check resend every disguised zone near this player.
		VIEWED.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		VIEWED.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		VIEWED.remove(event.getEntity().m_20148_());
	}

	/** Deletes cache files that belong to no camouflaged zone. */
	@SubscribeEvent
	public static void onStarted(ServerStartedEvent event) {
		// Only file names are compared. Any file in the directory that no camouflaged zone would
		// write is deleted.
		MinecraftServer server = event.getServer();
		Set<Path> keep = new HashSet<>();
		for (ZoneState zone : ZoneManager.get(server).allZones()) {
			if (zone.camo) {
				keep.add(CamoCache.cacheFile(server, CamoCache.keyFor(zone)).getFileName());
			}
		}
		Path directory = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("elsazo_camo");
		if (!Files.isDirectory(directory)) {
			return;
		}
		try (Stream<Path> files = Files.list(directory)) {
			for (Path file : files.toList()) {
				if (!keep.contains(file.getFileName())) {
					Files.deleteIfExists(file);
				}
			}
		} catch (IOException exception) {
			ElsaZo.LOGGER.warn("[camouflage] could not tidy {}", directory, exception);
		}
	}

	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent event) {
		// A later server start in the same process begins with no views, claims or cached
		// Disguises.
		VIEWED.clear();
		ClaimCache.setClaims(Map.of());
		CamoCache.clearAll();
	}
}
