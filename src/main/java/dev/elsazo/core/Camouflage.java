package dev.elsazo.core;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.core.camo.CamoTerrain;
import dev.elsazo.core.camo.CamoTracker;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Camouflage helpers: which cores currently hide their zone, set by CamoTracker; "insider" checks;
 * and lookups of the hidden zone at a position.
 *
 * <p>The rule the code keeps applying: camouflage only deceives OUTSIDERS. Insiders always see the
 * real zone.</p>
 */
public final class Camouflage {

  private Camouflage() {
  }

  /** Cores with active camouflage per dimension; replaced wholesale, never mutated. */
  private static volatile Map<ResourceKey<Level>, List<CoreRecord>> active = Map.of();

  // ==== "hides" and "active" ====

  /**
   * Whether the core's camouflage is switched on and able to hide: ward tier 3 or higher, ward not
   * breached and ward HP left.
   */
  public static boolean hides(CoreRecord core, long now) {
    // All four must hold. A breached ward, or one with no HP left, never hides.
    return core.camouflage
        && core.wardTier >= 3
        && !WardService.isBreached(core, now)
        && core.wardHp > 0;
  }

  /** Whether outsiders actually see a lie right now. */
  public static boolean active(CoreRecord core, long now) {
    // hides only says camouflage is wanted. Outsiders are deceived only once CamoTerrain reports
    // the core ready.
    return hides(core, now) && CamoTerrain.ready(core);
  }

  // ==== "insider" ====

  /** Insiders see the real zone: the owner, allies, and players in cleaning mode. */
  public static boolean insider(ServerPlayer p, CoreRecord core) {
    UUID me = Identity.uuid(p);
    return me.equals(core.owner) || core.ally(me) != null || CleaningMode.isCleaningActive(p);
  }

  // ==== live state ====

  public static boolean anyActive() {
    return !active.isEmpty();
  }

  /** Replaces the whole map; nothing mutates it. */
  public static void setActive(Map<ResourceKey<Level>, List<CoreRecord>> now) {
    // The volatile swap lets readers see either the old map or the new one whole. A caller must
    // not change the passed map afterwards.
    active = now;
  }

  public static List<CoreRecord> activeIn(ResourceKey<Level> dim) {
    return active.getOrDefault(dim, List.of());
  }

  /** The camouflaged zone at this position that the player is not an insider of, else null. */
  @Nullable
  public static CoreRecord hiddenFrom(ServerPlayer p, ResourceKey<Level> dim, double x, double z) {
    // The field is read once, so one call never mixes two maps.
    List<CoreRecord> list = active.get(dim);
    if (list == null) return null;
    for (CoreRecord core : list) {
      // On overlapping zones the first listed match wins. A zone the player is an insider of is
      // skipped, and a later one can still match.
      if (ZoneMath.contains(core.pos, core.zoneSize, x, z) && !insider(p, core)) return core;
    }
    return null;
  }

  /** Whether a chunk touches the zone's square. */
  public static boolean overlaps(CoreRecord core, ChunkPos pos) {
    int half = ZoneMath.halfExtent(core.zoneSize);
    // Comparisons are inclusive, so a chunk touching only the edge counts.
    return pos.m_45608_() >= core.pos.m_123341_() - half && pos.m_45604_() <= core.pos.m_123341_() + half
        && pos.m_45609_() >= core.pos.m_123343_() - half && pos.m_45605_() <= core.pos.m_123343_() + half;
  }

  /** A core's module loadout changed: capture or forget its terrain, then recompute who sees lies. */
  public static void moduleChanged(MinecraftServer server, CoreRecord core) {
    if (core.camouflage) {
      // Refresh is passed as the callback rather than called now. A core is not counted before its
      // capture completes.
      CamoTerrain.request(server, core, () -> CamoTracker.refresh(server));
    } else {
      // Terrain is forgotten before the refresh, so the refresh no longer finds it.
      CamoTerrain.forget(server, CamoTerrain.key(core));
      CamoTracker.refresh(server);
    }
  }
}
