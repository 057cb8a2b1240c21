/*
 * One entry point takes a mega and spawns particles around the middle of its body, spread in
 * proportion to its width. The mega's kind picks the branch, and god form changes the particle
 * type or adds effects. SUN and MOON share one pattern: a particle every other tick, a coloured
 * dust each call, and a trail when in god form and moving fast. VOID shows only a rare particle
 * outside god form, and an orbit with dust and falling particles inside it.
 */
package dev.elsazo.stellar.guard.mega;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Client-side particle effects for a mega, spawned each tick according to its
 * kind and whether it is in god form.
 */
final class MegaClientHooks {

  /**
   * Dust colours are RGB from 0 to 1 plus a particle scale: gold for SUN, silver for MOON, violet
   * for VOID in god form.
   */
  private static final DustParticleOptions GOLD =
      new DustParticleOptions(new Vector3f(1.0f, 0.75f, 0.2f), 1.6f);
  private static final DustParticleOptions SILVER =
      new DustParticleOptions(new Vector3f(0.85f, 0.9f, 1.0f), 1.3f);
  private static final DustParticleOptions VIOLET =
      new DustParticleOptions(new Vector3f(0.55f, 0.17f, 0.9f), 1.4f);

  private MegaClientHooks() {}

  static void tick(MegaEntity m) {
    Level level = m.m_9236_();
    RandomSource r = m.m_217043_();
    double cx = m.m_20185_();
    double cy = m.m_20186_() + m.m_20206_() * 0.5;
    double cz = m.m_20189_();
    // Example: width 2 gives spread 1.2, so offsets times 2 reach ±1.2 and the dust at times 2.4
    // reaches ±1.44 from the centre.
    double spread = m.m_20205_() * 0.6;

    switch (m.kind()) {
      case SUN -> {
        if (m.f_19797_ % 2 == 0) {
          level.m_7106_(m.god() ? ParticleTypes.f_123744_ : ParticleTypes.f_123756_,
              cx + (r.m_188500_() - 0.5) * spread * 2, cy + (r.m_188500_() - 0.5) * spread * 2,
              cz + (r.m_188500_() - 0.5) * spread * 2, 0, 0.02, 0);
        }
        level.m_7106_(GOLD, cx + (r.m_188500_() - 0.5) * spread * 2.4,
            cy + (r.m_188500_() - 0.5) * spread * 2.4, cz + (r.m_188500_() - 0.5) * spread * 2.4,
            0, 0, 0);
        // The trail needs m_82556_() of the motion vector above 0.5; its four points sit 0, 0.5,
        // 1.0 and 1.5 motion vectors behind the centre.
        if (m.god() && m.m_20184_().m_82556_() > 0.5) {
          for (int i = 0; i < 4; i++) {
            level.m_7106_(ParticleTypes.f_123744_,
                cx - m.m_20184_().f_82479_ * i * 0.5, cy - m.m_20184_().f_82480_ * i * 0.5,
                cz - m.m_20184_().f_82481_ * i * 0.5, 0, 0, 0);
          }
        }
      }
      case MOON -> {
        if (m.f_19797_ % 2 == 0) {
          level.m_7106_(ParticleTypes.f_123810_,
              cx + (r.m_188500_() - 0.5) * spread * 2, cy + (r.m_188500_() - 0.5) * spread * 2,
              cz + (r.m_188500_() - 0.5) * spread * 2, 0, -0.01, 0);
        }
        level.m_7106_(SILVER, cx + (r.m_188500_() - 0.5) * spread * 2.4,
            cy + (r.m_188500_() - 0.5) * spread * 2.4, cz + (r.m_188500_() - 0.5) * spread * 2.4,
            0, 0, 0);
        if (m.god() && m.m_20184_().m_82556_() > 0.5) {
          // trail behind a fast-moving god form
          for (int i = 0; i < 4; i++) {
            level.m_7106_(ParticleTypes.f_123815_,
                cx - m.m_20184_().f_82479_ * i * 0.5, cy - m.m_20184_().f_82480_ * i * 0.5,
                cz - m.m_20184_().f_82481_ * i * 0.5, 0, 0, 0);
          }
        }
      }
      case VOID -> {
        if (!m.god()) {
          // occasional particle outside god form
          if (r.m_188503_(8) == 0) {
            level.m_7106_(ParticleTypes.f_123789_, cx + (r.m_188500_() - 0.5) * 2,
                cy + (r.m_188500_() - 0.5) * 2, cz + (r.m_188500_() - 0.5) * 2, 0, 0, 0);
          }
        } else {
          // Two particles on opposite sides of a 3.2-radius circle, their angle advancing 0.3 rad
          // per tick, each moving inward at 0.15.
          double a = m.f_19797_ * 0.3;
          for (int i = 0; i < 2; i++) {
            double ang = a + i * Math.PI;
            double rr = 3.2;
            level.m_7106_(ParticleTypes.f_123789_,
                cx + Math.cos(ang) * rr, cy + Math.sin(ang * 0.5) * 0.4, cz + Math.sin(ang) * rr,
                -Math.cos(ang) * 0.15, 0, -Math.sin(ang) * 0.15);
          }
          level.m_7106_(VIOLET, cx + (r.m_188500_() - 0.5) * spread * 2.4,
              cy + (r.m_188500_() - 0.5) * spread * 2.4, cz + (r.m_188500_() - 0.5) * spread * 2.4,
              0, 0, 0);
          // Every third tick one particle 0.2 above the feet, drifting down.
          if (m.f_19797_ % 3 == 0) {
            level.m_7106_(ParticleTypes.f_123799_,
                cx + (r.m_188500_() - 0.5) * spread, m.m_20186_() + 0.2,
                cz + (r.m_188500_() - 0.5) * spread, 0, -0.02, 0);
          }
        }
      }
    }
  }
}
