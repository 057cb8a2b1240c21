/*
 * Spawns one tick's worth of decorative particles around a mega boss, picking effects from its
 * kind and whether it is in secondary form. Every effect is placed relative to a point halfway up
 * the boss, with a random spread scaled from its width, and some effects are gated on the boss's
 * tick counter. Sun and moon share one pattern: a particle on even ticks, a dust puff on every
 * call, and in secondary form a four-particle trail against the direction of motion. Void instead
 * scatters rare particles in primary form, and in secondary form draws a two-particle orbit, dust
 * and low sinking particles.
 */
package dev.elsazo.stellar.guard.mega;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Per-kind ambient particles for mega bosses. */
final class GuardParticles {

    /**
     * Each dust color is an RGB triple in 0..1 plus a size scale; the three kinds share these
     * instances across all bosses.
     */
    private static final DustParticleOptions SUN_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.2F), 1.6F);
    private static final DustParticleOptions MOON_DUST =
            new DustParticleOptions(new Vector3f(0.85F, 0.9F, 1.0F), 1.3F);
    private static final DustParticleOptions VOID_DUST =
            new DustParticleOptions(new Vector3f(0.55F, 0.17F, 0.9F), 1.4F);

    /**
     * Only the static method is used, so the class is never instantiated.
     */
    private GuardParticles() {}

    static void spawnParticles(MegaBossEntity boss) {
        Level level = boss.m_9236_();
        RandomSource random = boss.m_217043_();
        double x = boss.m_20185_();
        // y is raised by half of m_20206_, so the particles center on the middle of the boss
        // instead of its feet.
        double y = boss.m_20186_() + boss.m_20206_() * 0.5;
        double z = boss.m_20189_();
        // For example, a width of 2.0 gives a spread of 1.2, so the *2.0 offsets fall within ±1.2
        // and the *2.4 dust offsets within ±1.44.
        double spread = boss.m_20205_() * 0.6;

        switch (boss.getKind()) {
            case SUN -> {
                // Even ticks only, which halves this particle's rate relative to the dust below.
                if (boss.f_19797_ % 2 == 0) {
                    level.m_7106_(boss.isSecondaryForm() ? ParticleTypes.f_123744_ : ParticleTypes.f_123756_,
                            x + (random.m_188500_() - 0.5) * spread * 2.0,
                            y + (random.m_188500_() - 0.5) * spread * 2.0,
                            z + (random.m_188500_() - 0.5) * spread * 2.0,
                            0, 0.02, 0);
                }
                level.m_7106_(SUN_DUST,
                        x + (random.m_188500_() - 0.5) * spread * 2.4,
                        y + (random.m_188500_() - 0.5) * spread * 2.4,
                        z + (random.m_188500_() - 0.5) * spread * 2.4,
                        0, 0, 0);
                // Secondary form: trail behind the boss while it moves fast
                if (boss.isSecondaryForm() && boss.m_20184_().m_82556_() > 0.5) {
                    // Points are spaced half a motion vector apart, starting at the boss itself;
                    // with motion (1, 0, 0) they sit at x, x-0.5, x-1 and x-1.5.
                    for (int i = 0; i < 4; i++) {
                        level.m_7106_(ParticleTypes.f_123744_,
                                x - boss.m_20184_().f_82479_ * i * 0.5,
                                y - boss.m_20184_().f_82480_ * i * 0.5,
                                z - boss.m_20184_().f_82481_ * i * 0.5,
                                0, 0, 0);
                    }
                }
            }
            case MOON -> {
                if (boss.f_19797_ % 2 == 0) {
                    level.m_7106_(ParticleTypes.f_123810_,
                            x + (random.m_188500_() - 0.5) * spread * 2.0,
                            y + (random.m_188500_() - 0.5) * spread * 2.0,
                            z + (random.m_188500_() - 0.5) * spread * 2.0,
                            0, -0.01, 0);
                }
                level.m_7106_(MOON_DUST,
                        x + (random.m_188500_() - 0.5) * spread * 2.4,
                        y + (random.m_188500_() - 0.5) * spread * 2.4,
                        z + (random.m_188500_() - 0.5) * spread * 2.4,
                        0, 0, 0);
                // Secondary form: trail behind the boss while it moves fast
                if (boss.isSecondaryForm() && boss.m_20184_().m_82556_() > 0.5) {
                    for (int i = 0; i < 4; i++) {
                        level.m_7106_(ParticleTypes.f_123815_,
                                x - boss.m_20184_().f_82479_ * i * 0.5,
                                y - boss.m_20184_().f_82480_ * i * 0.5,
                                z - boss.m_20184_().f_82481_ * i * 0.5,
                                0, 0, 0);
                    }
                }
            }
            case VOID -> {
                // Primary form: occasional scattered particles only
                if (!boss.isSecondaryForm()) {
                    // About one call in eight spawns a particle, offset by at most ±1 whatever the
                    // boss's width; the return skips every secondary-form effect.
                    if (random.m_188503_(8) == 0) {
                        level.m_7106_(ParticleTypes.f_123789_,
                                x + (random.m_188500_() - 0.5) * 2.0,
                                y + (random.m_188500_() - 0.5) * 2.0,
                                z + (random.m_188500_() - 0.5) * 2.0,
                                0, 0, 0);
                    }
                    return;
                }
                // Secondary form: two opposite particles orbiting the boss
                double orbitAngle = boss.f_19797_ * 0.3;
                for (int i = 0; i < 2; i++) {
                    double angle = orbitAngle + i * Math.PI;
                    double orbitR = 3.2;
                    level.m_7106_(ParticleTypes.f_123789_,
                            x + Math.cos(angle) * orbitR,
                            y + Math.sin(angle * 0.5) * 0.4,
                            z + Math.sin(angle) * orbitR,
                            -Math.cos(angle) * 0.15, 0,
                            -Math.sin(angle) * 0.15);
                }
                // Purple dust
                level.m_7106_(VOID_DUST,
                        x + (random.m_188500_() - 0.5) * spread * 2.4,
                        y + (random.m_188500_() - 0.5) * spread * 2.4,
                        z + (random.m_188500_() - 0.5) * spread * 2.4,
                        0, 0, 0);
                // Low sinking particles near the feet every third tick
                if (boss.f_19797_ % 3 == 0) {
                    // These spawn only 0.2 above the boss's base and within ±spread/2 sideways,
                    // and drift down at 0.02.
                    level.m_7106_(ParticleTypes.f_123799_,
                            x + (random.m_188500_() - 0.5) * spread,
                            boss.m_20186_() + 0.2,
                            z + (random.m_188500_() - 0.5) * spread,
                            0, -0.02, 0);
                }
            }
        }
    }
}
