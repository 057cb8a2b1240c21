/*
 * Builds the realm boss's animation definitions once, as static fields, and gives them to an
 * AnimationController through createAnimator. The idle loop is computed from waves.
 * addWingAnimations generates mirrored channels for three wing segments on each side, and the
 * body, head, cape, skirt and arms get further wave-driven channels. Attack, charge and fly are
 * fixed keyframe sequences. Hover mixes a single lance keyframe with wave channels. createAnimator
 * maps integer states 1 to 4 to the attack, charge, fly and hover definitions and passes
 * idleAnimation as its second argument.
 */
package dev.elsazo.client.boss;

import dev.elsazo.client.anim.AnimationController;
import dev.elsazo.client.anim.AnimationUtil;

import net.minecraft.client.animation.AnimationDefinition;

/** Battle animations for the realm boss. */
public final class RealmBossAnimations {
    /**
     * The private constructor keeps the class from being instantiated outside itself; it only
     * holds static data.
     */
    private RealmBossAnimations() {}

    /**
     * Length in seconds of the idle loop. It is passed both to loopingBuilder and to every idle
     * channel, so the builder and all its channels share one length.
     */
    static final float ANIM_LENGTH = 1.6F;

    /**
     * Base z swing for each wing segment, indexed by segment number. It is multiplied by the
     * frequency argument to give maxAngle, for example 26, 22 and 16 when frequency is 1. The
     * array's length sets how many segments are generated, and WING_PHASES is read with the same
     * index, so the two arrays must stay the same length.
     */
    private static final float[] WING_LENGTHS = {26, 22, 16};
    /**
     * Time offset subtracted from t for each segment. Segment 1 lags segment 0 by 0.08 and segment
     * 2 by 0.16, so the motion ripples from one segment to the next.
     */
    private static final float[] WING_PHASES = {0.0F, 0.08F, 0.16F};

    /**
     * Adds a segment channel and a tip channel for each wing segment on both sides, then returns
     * the same builder so callers can keep chaining. For segment i with side s (+1 for l, -1 for
     * r), the segment's y is s*weight*sineWave(t-phase) and its z is
     * s*(maxAngle*smoothWave(t-phase) - stickyness*(1-0.15*i)). The tip's z is
     * s*0.6*maxAngle*smoothWave(t-phase-0.12), so each tip trails its segment by 0.12. Example:
     * with frequency 1, segment 2 gets maxAngle 16 and a tip amplitude of 9.6.
     */
    private static AnimationDefinition.Builder addWingAnimations(AnimationDefinition.Builder builder, float length, float frequency, float stickyness, float weight) {
        for (int i = 0; i < WING_LENGTHS.length; i++) {
            // Copied to an effectively final local because the lambdas below capture it; the
            // changing loop variable i could not be captured.
            int segment = i;
            // Side +1 builds the left wing names and -1 the right ones. The same value flips the
            // sign of every generated angle, so the two sides mirror each other.
            for (int side : new int[]{1, -1}) {
                // Float copy of side, captured by the lambdas in the same way as segment.
                float scale = side;
                // Produces names such as wing_l0 or wing_r2. The keyframe definitions below
                // address these same names directly, so renaming here breaks them.
                String wing = "wing_" + (side > 0 ? "l" : "r") + segment;
                // Amplitude of the main z swing. The idle call passes frequency 1.0, so it keeps
                // the table values unchanged.
                float maxAngle = WING_LENGTHS[segment] * frequency;
                // The stickyness offset shrinks by 0.15 per segment. With stickyness 10, the
                // offsets would be 10, 8.5 and 7 for segments 0 to 2. The offset is subtracted
                // before the side sign is applied, so both wings shift as mirror images. The idle
                // call passes 0, so the offset vanishes there.
                builder.m_232279_(wing, AnimationUtil.buildChannel(true, length, 12, t -> AnimationUtil.newVector3f(0, scale * weight * AnimationUtil.sineWave(t - WING_PHASES[segment]), scale * (maxAngle * AnimationUtil.smoothWave(t - WING_PHASES[segment]) - stickyness * (1.0F - segment * 0.15F)))));
                // The tip has no y term and uses 60 percent of its segment's amplitude.
                builder.m_232279_(wing + "_tip", AnimationUtil.buildChannel(true, length, 12, t -> AnimationUtil.newVector3f(0, 0, scale * maxAngle * 0.6F * AnimationUtil.smoothWave(t - WING_PHASES[segment] - 0.12F))));
            }
        }
        // Returning the builder lets the idle definition chain its other parts onto the result.
        return builder;
    }

    /**
     * Idle loop: the wing channels come first from addWingAnimations with frequency 1, no
     * stickyness and weight 6, and the remaining parts are chained onto the builder it returns.
     * Body and orbit share the same bob of 0.9*smoothWave(t-0.1), but unlike the other channels
     * they pass false as the first buildChannel argument. The cape sits at 3 plus 4 times its
     * wave. The arms use opposite signs so they move as a mirror pair. Head, cape, skirt and arms
     * each use their own phase offset.
     */
    static final AnimationDefinition idleAnimation =
            addWingAnimations(AnimationUtil.loopingBuilder(ANIM_LENGTH), ANIM_LENGTH, 1.0F, 0, 6)
                    .m_232279_("body", AnimationUtil.buildChannel(false, ANIM_LENGTH, 12, t -> AnimationUtil.newVector3f(0.0F, 0.9F * AnimationUtil.smoothWave(t - 0.1F), 0)))
                    .m_232279_("orbit", AnimationUtil.buildChannel(false, ANIM_LENGTH, 12, t -> AnimationUtil.newVector3f(0.0F, 0.9F * AnimationUtil.smoothWave(t - 0.1F), 0)))
                    .m_232279_("head", AnimationUtil.buildChannel(true, ANIM_LENGTH, 12, t -> AnimationUtil.newVector3f(2.0F * AnimationUtil.smoothWave(t - 0.2F), 0, 0)))
                    .m_232279_("cape", AnimationUtil.buildChannel(true, ANIM_LENGTH, 12, t -> AnimationUtil.newVector3f(3.0F + 4.0F * AnimationUtil.smoothWave(t - 0.3F), 0, 0)))
                    .m_232279_("skirt", AnimationUtil.buildChannel(true, ANIM_LENGTH, 12, t -> AnimationUtil.newVector3f(2.0F * AnimationUtil.smoothWave(t - 0.25F), 0, 0)))
                    .m_232279_("right_arm", AnimationUtil.buildChannel(true, ANIM_LENGTH, 12, t -> AnimationUtil.newVector3f(3.0F * AnimationUtil.sineWave(t), 0, 2.0F * AnimationUtil.smoothWave(t - 0.15F))))
                    .m_232279_("left_arm", AnimationUtil.buildChannel(true, ANIM_LENGTH, 12, t -> AnimationUtil.newVector3f(-3.0F * AnimationUtil.sineWave(t), 0, -2.0F * AnimationUtil.smoothWave(t - 0.15F))))
                    .m_232282_();

    /** Lance attack swing. */
    static final AnimationDefinition attackAnimation = AnimationUtil.builder(1.0F)
            .m_232279_("right_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.12F, 10, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, -145, 0, 0),
                    AnimationUtil.rotationKeyframe(0.75F, -135, 0, 0)))
            .m_232279_("left_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.12F, 8, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, -135, 0, -14),
                    AnimationUtil.rotationKeyframe(0.75F, -126, 0, -14)))
            .m_232279_("lance", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, -12, 0, 0),
                    AnimationUtil.rotationKeyframe(0.75F, -9, 0, 0)))
            .m_232279_("body", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.12F, 5, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, -8, 0, 0),
                    AnimationUtil.rotationKeyframe(0.75F, -6, 0, 0)))
            .m_232279_("head", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.12F, 4, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, -12, 0, 0),
                    AnimationUtil.rotationKeyframe(0.75F, -9, 0, 0)))
            .m_232279_("wing_l0", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, 0, 0, -14),
                    AnimationUtil.rotationKeyframe(0.75F, 0, 0, -12)))
            .m_232279_("wing_r0", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, 0, 0, 14),
                    AnimationUtil.rotationKeyframe(0.75F, 0, 0, 12)))
            .m_232282_();

    /** Wind-up and lance thrust (0.70 s). */
    static final AnimationDefinition chargeAnimation = AnimationUtil.builder(0.7F)
            .m_232279_("right_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, -100, 0, 0),
                    AnimationUtil.rotationKeyframe(0.10F, -135, 0, 0),
                    AnimationUtil.rotationKeyframe(0.25F, -55, 0, 0),
                    AnimationUtil.rotationKeyframe(0.45F, -63, 0, 0)))
            .m_232279_("lance", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, -20, 0, 0),
                    AnimationUtil.rotationKeyframe(0.10F, -10, 0, 0),
                    AnimationUtil.rotationKeyframe(0.25F, -80, 0, 0),
                    AnimationUtil.rotationKeyframe(0.45F, -66, 0, 0)))
            .m_232279_("left_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, -60, 0, 0),
                    AnimationUtil.rotationKeyframe(0.10F, -40, 0, 0),
                    AnimationUtil.rotationKeyframe(0.25F, -30, 0, 0),
                    AnimationUtil.rotationKeyframe(0.45F, -23, 0, 0)))
            .m_232279_("body", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, -5, 0, 0),
                    AnimationUtil.rotationKeyframe(0.10F, -8, -10, 0),
                    AnimationUtil.rotationKeyframe(0.25F, 10, 8, 0),
                    AnimationUtil.rotationKeyframe(0.45F, 5, 3, 0)))
            .m_232279_("body", AnimationUtil.positionChannel(
                    AnimationUtil.positionKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.positionKeyframe(0.10F, 0, 1, 0),
                    AnimationUtil.positionKeyframe(0.25F, 0, -0.6F, -2),
                    AnimationUtil.positionKeyframe(0.45F, 0, -0.2F, -1)))
            .m_232279_("head", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, -5, 0, 0),
                    AnimationUtil.rotationKeyframe(0.25F, 8, 0, 0),
                    AnimationUtil.rotationKeyframe(0.45F, 4, 0, 0)))
            .m_232282_();

    /** Single wing beat with body lean. */
    static final AnimationDefinition flyAnimation = AnimationUtil.builder(1.2F)
            .m_232279_("wing_l0", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.20F, 0, 0, 10),
                    AnimationUtil.rotationKeyframe(0.50F, 0, 13, -38),
                    AnimationUtil.rotationKeyframe(0.80F, 0, 12, -32)))
            .m_232279_("wing_r0", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.20F, 0, 0, -10),
                    AnimationUtil.rotationKeyframe(0.50F, 0, -13, 38),
                    AnimationUtil.rotationKeyframe(0.80F, 0, -12, 32)))
            .m_232279_("wing_l1", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.25F, 0, 0, 8),
                    AnimationUtil.rotationKeyframe(0.55F, 0, 11, -33),
                    AnimationUtil.rotationKeyframe(0.85F, 0, 10, -28)))
            .m_232279_("wing_r1", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.25F, 0, 0, -8),
                    AnimationUtil.rotationKeyframe(0.55F, 0, -11, 33),
                    AnimationUtil.rotationKeyframe(0.85F, 0, -10, 28)))
            .m_232279_("wing_l2", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.30F, 0, 0, 6),
                    AnimationUtil.rotationKeyframe(0.60F, 0, 9, -27),
                    AnimationUtil.rotationKeyframe(0.90F, 0, 8, -23)))
            .m_232279_("wing_r2", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.30F, 0, 0, -6),
                    AnimationUtil.rotationKeyframe(0.60F, 0, -9, 27),
                    AnimationUtil.rotationKeyframe(0.90F, 0, -8, 23)))
            .m_232279_("wing_l0_tip", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.45F, 0, 0, 15),
                    AnimationUtil.rotationKeyframe(0.70F, 0, 0, -12),
                    AnimationUtil.rotationKeyframe(0.90F, 0, 0, -9)))
            .m_232279_("wing_r0_tip", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.45F, 0, 0, -15),
                    AnimationUtil.rotationKeyframe(0.70F, 0, 0, 12),
                    AnimationUtil.rotationKeyframe(0.90F, 0, 0, 9)))
            .m_232279_("body", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.20F, 4, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, -6, 0, 0),
                    AnimationUtil.rotationKeyframe(0.80F, -4, 0, 0)))
            .m_232279_("right_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, 0, 0, 15)))
            .m_232279_("left_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 0, 0, 0),
                    AnimationUtil.rotationKeyframe(0.50F, 0, 0, -15)))
            .m_232282_();

    /** Looping hover pose. */
    static final AnimationDefinition hoverAnimation = AnimationUtil.loopingBuilder(2.0F)
            .m_232279_("right_arm", AnimationUtil.buildChannel(true, 2.0F, 8,
                    t -> AnimationUtil.newVector3f(-8.6f, 0, 57 + 3.0F * AnimationUtil.sineWave(t))))
            .m_232279_("left_arm", AnimationUtil.buildChannel(true, 2.0F, 8,
                    t -> AnimationUtil.newVector3f(-11.5f, 0, -54 - 3.0F * AnimationUtil.sineWave(t))))
            .m_232279_("lance", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.00F, 5, 0, 0)))
            .m_232279_("head", AnimationUtil.buildChannel(true, 2.0F, 8,
                    t -> AnimationUtil.newVector3f(-6 + 2.0F * AnimationUtil.sineWave(t), 0, 0)))
            .m_232279_("wing_l0", AnimationUtil.buildChannel(true, 2.0F, 8,
                    t -> AnimationUtil.newVector3f(0, 0, -17 + 2.0F * AnimationUtil.sineWave(t * 4.0F))))
            .m_232279_("wing_r0", AnimationUtil.buildChannel(true, 2.0F, 8,
                    t -> AnimationUtil.newVector3f(0, 0, 17 - 2.0F * AnimationUtil.sineWave(t * 4.0F))))
            .m_232279_("wing_l1", AnimationUtil.buildChannel(true, 2.0F, 8,
                    t -> AnimationUtil.newVector3f(0, 0, -15 + 2.0F * AnimationUtil.sineWave(t * 4.0F + 0.3F))))
            .m_232279_("wing_r1", AnimationUtil.buildChannel(true, 2.0F, 8,
                    t -> AnimationUtil.newVector3f(0, 0, 15 - 2.0F * AnimationUtil.sineWave(t * 4.0F + 0.3F))))
            .m_232282_();

    /**
     * Each call creates a new controller, while the animation definitions are shared static
     * instances. The arguments are a state-to-animation function, idleAnimation, and a
     * state-to-integer function. Both functions fall through to their default for any state
     * outside 1 to 4, which yields null and 8.
     */
    static AnimationController createAnimator() {
        return new AnimationController(state -> switch (state) {
            // States 1 to 4 select the keyframe definitions. Charge is the only one that gives
            // body both a rotation and a position channel, and hover's lance channel holds a
            // single keyframe at 5.
            case 1 -> attackAnimation;
            case 2 -> chargeAnimation;
            case 3 -> flyAnimation;
            case 4 -> hoverAnimation;
            default -> null;
        }, idleAnimation, state -> switch (state) {
            // In the second mapping, attack and fly share 5, charge gets 3 and hover gets 10.
            // Every other state, including those with no animation, gets 8.
            case 1, 3 -> 5;
            case 2 -> 3;
            case 4 -> 10;
            default -> 8;
        });
    }
}
