package dev.elsazo.core;

import dev.elsazo.data.ZoneMath;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Client-side copy of ward zones sent by the server. Outcomes are always decided by the server,
 * e.g. in AbilityWardRules.
 */
public final class ClientWardState {

  private ClientWardState() {
  }

  /** One ward as last received. */
  public record Ward(
          int centreX,
          int centreZ,
          int size,
          int tier,
          boolean enter,  // non-allies may enter this ward
          boolean use,    // non-allies may use blocks inside
          boolean build   // non-allies may place and break inside
  ) {
  }

  /** The wards known right now; empty until the first update arrives. */
  public static volatile List<Ward> wards = List.of();

  /** Cooldown value sent by the server, or -1 when there is none. */
  public static volatile long cooldownOverride = -1L;

  /** The ward around a position, or null where nobody holds one. */
  public static Ward at(double x, double z) {
    // The volatile list is read once per scan. A replacement arriving meanwhile is seen on the
    // next call.
    for (Ward ward : wards) {
      // The first listed ward wins where wards overlap. Y is irrelevant here, so 0 is used.
      if (ZoneMath.contains(new net.minecraft.core.BlockPos(ward.centreX, 0, ward.centreZ), ward.size, x, z)) return ward;
    }
    return null;
  }

  /** Whether a ward covers the position and forbids building there. */
  public static boolean hostileAt(double x, double z) {
    Ward ward = at(x, z);
    // With no ward at the position, both checks answer false.
    return ward != null && !ward.build;
  }

  /** Whether a ward covers the position and forbids use there. */
  public static boolean noUseAt(double x, double z) {
    Ward ward = at(x, z);
    return ward != null && !ward.use;
  }
}
