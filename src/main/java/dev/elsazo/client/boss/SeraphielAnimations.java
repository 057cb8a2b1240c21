package dev.elsazo.client.boss;

import dev.elsazo.client.anim.Anim;
import dev.elsazo.client.anim.PoseAnimator;

import net.minecraft.client.animation.AnimationDefinition;

/**
 * Seraphiel poses / idle as timed keyframes on the {@link PoseAnimator}:
 * 0 idle, 1 charge, 2 strike, 3 wing flair, 4 mana channel. Each of the
 * three wing tiers gets a flutter wave plus a lagged beat wave on its tip.
 */
public final class SeraphielAnimations {
    private SeraphielAnimations() {}

    /** Wing-beat period of the idle loop. */
    static final float BEAT = 1.6f;
    /** Stroke amplitude per wing tier. */
    private static final float[] AMP = {26f, 22f, 16f};
    /** Phase lag per wing tier. */
    private static final float[] LAG = {0f, 0.08f, 0.16f};

    /**
     * Adds the wing stroke for all three tiers on both sides: {@code amp}
     * scales the stroke, {@code spread} folds the wings and {@code sweep}
     * turns them around Y. Each tip follows the same beat, 0.12 later.
     */
    private static AnimationDefinition.Builder wings(
            AnimationDefinition.Builder b, float len, float amp, float spread, float sweep) {
        // Tiers 0..2 index AMP and LAG, so both arrays need at least three entries.
        for (int k = 0; k < 3; k++) {
            // A final copy of the loop index is needed because the lambdas below capture it.
            final int t = k;
            // Side 1 builds the left wing and -1 the right; the sign on Y and Z mirrors one side
            // onto the other.
            for (int side : new int[] {1, -1}) {
                // Bone names are built as wing_l0..wing_r2, so the model must define exactly these
                // names plus their _tip children.
                String wing = "wing_" + (side > 0 ? "l" : "r") + t;
                // Tier amplitude scaled by the caller, e.g. tier 1 at amp 1.0 gives 22 degrees and
                // its tip 0.6 * 22 = 13.2.
                final float a = AMP[t] * amp;
                // Outer tiers lag more and fold less: the spread term is 1.0, 0.85 and 0.7 of
                // spread for tiers 0, 1 and 2.
                b.m_232279_(wing, Anim.wave(true, len, 12,
                        ph -> Anim.v(0f, side * sweep * Anim.sin(ph - LAG[t]),
                                side * (a * Anim.beat(ph - LAG[t])
                                        - spread * (1f - 0.15f * t)))));
                // The tip trails its own tier by a further 0.12, e.g. tier 2's tip beats at a
                // phase lag of 0.28.
                b.m_232279_(wing + "_tip", Anim.wave(true, len, 12,
                        ph -> Anim.v(0f, 0f, side * a * 0.6f
                                * Anim.beat(ph - LAG[t] - 0.12f))));
            }
        }
        // The same builder comes back so callers can chain more bones onto it.
        return b;
    }

    /** Idle loop: wing beat with the body, rings, head, cape, skirt and arms following it. */
    static final AnimationDefinition IDLE = wings(
            Anim.loop(BEAT), BEAT, 1.0f, 0f, 6f)
            // body and orbiting rings bob with the beat
            .m_232279_("body", Anim.wave(false, BEAT, 12,
                    ph -> Anim.v(0f, 0.9f * Anim.beat(ph - 0.10f), 0f)))
            .m_232279_("orbit", Anim.wave(false, BEAT, 12,
                    ph -> Anim.v(0f, 0.9f * Anim.beat(ph - 0.10f), 0f)))
            // head nods with the stroke
            .m_232279_("head", Anim.wave(true, BEAT, 12,
                    ph -> Anim.v(2f * Anim.beat(ph - 0.2f), 0f, 0f)))
            .m_232279_("cape", Anim.wave(true, BEAT, 12,
                    ph -> Anim.v(3f + 4f * Anim.beat(ph - 0.30f), 0f, 0f)))
            .m_232279_("skirt", Anim.wave(true, BEAT, 12,
                    ph -> Anim.v(2f * Anim.beat(ph - 0.25f), 0f, 0f)))
            // arms drift apart and together
            .m_232279_("right_arm", Anim.wave(true, BEAT, 12,
                    ph -> Anim.v(3f * Anim.sin(ph),
                            0f, 2f * Anim.beat(ph - 0.15f))))
            .m_232279_("left_arm", Anim.wave(true, BEAT, 12,
                    ph -> Anim.v(-3f * Anim.sin(ph),
                            0f, -2f * Anim.beat(ph - 0.15f))))
            .m_232282_();

    /** Charge: arms and lance raised back, then held. */
    static final AnimationDefinition CHARGE = Anim.once(1.0f)
            .m_232279_("right_arm", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.12f, 10, 0, 0),
                    Anim.r(0.50f, -145, 0, 0), Anim.r(0.75f, -135, 0, 0)))
            .m_232279_("left_arm", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.12f, 8, 0, 0),
                    Anim.r(0.50f, -135, 0, -14), Anim.r(0.75f, -126, 0, -14)))
            .m_232279_("lance", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.50f, -12, 0, 0),
                    Anim.r(0.75f, -9, 0, 0)))
            .m_232279_("body", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.12f, 5, 0, 0),
                    Anim.r(0.50f, -8, 0, 0), Anim.r(0.75f, -6, 0, 0)))
            .m_232279_("head", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.12f, 4, 0, 0),
                    Anim.r(0.50f, -12, 0, 0), Anim.r(0.75f, -9, 0, 0)))
            // the inner wings flare out with the charge
            .m_232279_("wing_l0", Anim.rot(
                    Anim.r(0f, 0, 0, 0),
                    Anim.r(0.50f, 0, 0, -14), Anim.r(0.75f, 0, 0, -12)))
            .m_232279_("wing_r0", Anim.rot(
                    Anim.r(0f, 0, 0, 0),
                    Anim.r(0.50f, 0, 0, 14), Anim.r(0.75f, 0, 0, 12)))
            .m_232282_();

    /** Strike: wind-up, overhand lance swing, settle. */
    static final AnimationDefinition STRIKE = Anim.once(0.7f)
            .m_232279_("right_arm", Anim.rot(
                    Anim.r(0f, -100, 0, 0), Anim.r(0.10f, -135, 0, 0),
                    Anim.r(0.25f, -55, 0, 0), Anim.r(0.45f, -63, 0, 0)))
            .m_232279_("lance", Anim.rot(
                    Anim.r(0f, -20, 0, 0), Anim.r(0.10f, -10, 0, 0),
                    Anim.r(0.25f, -80, 0, 0), Anim.r(0.45f, -66, 0, 0)))
            .m_232279_("left_arm", Anim.rot(
                    Anim.r(0f, -60, 0, 0), Anim.r(0.10f, -40, 0, 0),
                    Anim.r(0.25f, -30, 0, 0), Anim.r(0.45f, -23, 0, 0)))
            // body twists into the swing
            .m_232279_("body", Anim.rot(
                    Anim.r(0f, -5, 0, 0), Anim.r(0.10f, -8, -10, 0),
                    Anim.r(0.25f, 10, 8, 0), Anim.r(0.45f, 5, 3, 0)))
            // and lunges forward and down
            .m_232279_("body", Anim.pos(
                    Anim.p(0f, 0, 0, 0), Anim.p(0.10f, 0, 1, 0),
                    Anim.p(0.25f, 0, -0.6f, -2f), Anim.p(0.45f, 0, -0.2f, -1f)))
            .m_232279_("head", Anim.rot(
                    Anim.r(0f, -5, 0, 0),
                    Anim.r(0.25f, 8, 0, 0), Anim.r(0.45f, 4, 0, 0)))
            .m_232282_();

    /** Wing flair: all three tiers spread wide, each tier a little later than the one before. */
    static final AnimationDefinition WINGS = Anim.once(1.2f)
            .m_232279_("wing_l0", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.20f, 0, 0, 10),
                    Anim.r(0.50f, 0, 13, -38), Anim.r(0.80f, 0, 12, -32)))
            .m_232279_("wing_r0", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.20f, 0, 0, -10),
                    Anim.r(0.50f, 0, -13, 38), Anim.r(0.80f, 0, -12, 32)))
            .m_232279_("wing_l1", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.25f, 0, 0, 8),
                    Anim.r(0.55f, 0, 11, -33), Anim.r(0.85f, 0, 10, -28)))
            .m_232279_("wing_r1", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.25f, 0, 0, -8),
                    Anim.r(0.55f, 0, -11, 33), Anim.r(0.85f, 0, -10, 28)))
            .m_232279_("wing_l2", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.30f, 0, 0, 6),
                    Anim.r(0.60f, 0, 9, -27), Anim.r(0.90f, 0, 8, -23)))
            .m_232279_("wing_r2", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.30f, 0, 0, -6),
                    Anim.r(0.60f, 0, -9, 27), Anim.r(0.90f, 0, -8, 23)))
            // inner wing tips flick out and back
            .m_232279_("wing_l0_tip", Anim.rot(
                    Anim.r(0f, 0, 0, 0),
                    Anim.r(0.45f, 0, 0, 15), Anim.r(0.70f, 0, 0, -12),
                    Anim.r(0.90f, 0, 0, -9)))
            .m_232279_("wing_r0_tip", Anim.rot(
                    Anim.r(0f, 0, 0, 0),
                    Anim.r(0.45f, 0, 0, -15), Anim.r(0.70f, 0, 0, 12),
                    Anim.r(0.90f, 0, 0, 9)))
            .m_232279_("body", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.20f, 4, 0, 0),
                    Anim.r(0.50f, -6, 0, 0), Anim.r(0.80f, -4, 0, 0)))
            // arms open with the wings
            .m_232279_("right_arm", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.50f, 0, 0, 15)))
            .m_232279_("left_arm", Anim.rot(
                    Anim.r(0f, 0, 0, 0), Anim.r(0.50f, 0, 0, -15)))
            .m_232282_();

    /** Mana channel: arms raised and swaying, lance held still, head bowed, inner wings folded and shimmering. */
    static final AnimationDefinition CHANNEL = Anim.loop(2.0f)
            .m_232279_("right_arm", Anim.wave(true, 2.0f, 8,
                    ph -> Anim.v(-8.6f, 0f, 57f + 3f * Anim.sin(ph))))
            .m_232279_("left_arm", Anim.wave(true, 2.0f, 8,
                    ph -> Anim.v(-11.5f, 0f, -54f - 3f * Anim.sin(ph))))
            .m_232279_("lance", Anim.rot(
                    Anim.r(0f, 5, 0, 0)))
            .m_232279_("head", Anim.wave(true, 2.0f, 8,
                    ph -> Anim.v(-6f + 2f * Anim.sin(ph), 0f, 0f)))
            // fast small flutter on the two inner tiers, the second slightly out of phase
            .m_232279_("wing_l0", Anim.wave(true, 2.0f, 8,
                    ph -> Anim.v(0f, 0f, -17f + 2f * Anim.sin(ph * 4f))))
            .m_232279_("wing_r0", Anim.wave(true, 2.0f, 8,
                    ph -> Anim.v(0f, 0f, 17f - 2f * Anim.sin(ph * 4f))))
            .m_232279_("wing_l1", Anim.wave(true, 2.0f, 8,
                    ph -> Anim.v(0f, 0f, -15f + 2f * Anim.sin(ph * 4f + 0.3f))))
            .m_232279_("wing_r1", Anim.wave(true, 2.0f, 8,
                    ph -> Anim.v(0f, 0f, 15f - 2f * Anim.sin(ph * 4f + 0.3f))))
            .m_232282_();

    /**
     * Poses 1-4 map to the timed animations; pose 0 and any unknown id yield null, and IDLE is
     * handed over separately as the base loop.
     */
    static PoseAnimator animator() {
        return new PoseAnimator(
                pose -> switch (pose) {
                    case 1 -> CHARGE;
                    case 2 -> STRIKE;
                    case 3 -> WINGS;
                    case 4 -> CHANNEL;
                    default -> null;
                },
                // per-pose blend times
                IDLE, pose -> switch (pose) {
                    // Blend times per pose: the strike blends in fastest (3), the channel slowest
                    // (10), and anything unlisted uses 8.
                    case 1, 3 -> 5;
                    case 2 -> 3;
                    case 4 -> 10;
                    default -> 8;
                });
    }
}
