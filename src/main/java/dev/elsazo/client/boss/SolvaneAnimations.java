/*
 * Builds Solvane's animation clips once, as static constants, and hands them to a PoseAnimator
 * keyed by an integer pose. Each clip starts from Anim.loop or Anim.once with a length in seconds,
 * adds one channel per named bone in turn, and ends with the builder's build call. In the looping
 * clips (idle, channel, seated, crunch), each wave's second argument repeats the clip length, for
 * example 4 for the 4-second idle and 0.6 for the crunch. The attack clips (charge, strike,
 * decree) use explicit timed keyframes whose last times, such as 0.80 in the 1.0-second charge,
 * fall before the clip ends. The body bone gets two channels in charge, strike, decree and crunch.
 */
package dev.elsazo.client.boss;

import dev.elsazo.client.anim.Anim;
import dev.elsazo.client.anim.PoseAnimator;

import net.minecraft.client.animation.AnimationDefinition;

/** Keyframe clips for {@link SolvaneModel}. */
public final class SolvaneAnimations {
    /**
     * The constructor is private and empty, so the class is never instantiated; every member is
     * static and is reached through the class.
     */
    private SolvaneAnimations() {}

    // ---------------- idle ----------------

    static final AnimationDefinition IDLE = Anim.loop(4.0F)
            .m_232279_("body", Anim.wave(false, 4, 8, t -> Anim.v(0, 1.1F * Anim.sin(t), 0)))
            .m_232279_("body", Anim.wave(true, 4, 8, t -> Anim.v(1.2F * Anim.sin(t + 0.25f), 0, 1.5F * Anim.sin(t))))
            .m_232279_("head", Anim.wave(true, 4, 8, t -> Anim.v(2.5F * Anim.sin(t + 0.15f), 4 * Anim.sin(t), 0)))
            .m_232279_("right_arm", Anim.wave(true, 4, 8, t -> Anim.v(3 * Anim.sin(t + 0.2f), 0, 2 * Anim.sin(t))))
            .m_232279_("left_arm", Anim.wave(true, 4, 8, t -> Anim.v(-3 * Anim.sin(t + 0.35f), 0, -3 * Anim.sin(t + 0.1f))))
            .m_232279_("sceptre", Anim.wave(true, 4, 8, t -> Anim.v(2 * Anim.sin(t + 0.3f), 0, 0)))
            // Cloak: drift like wind caught in it.
            .m_232279_("cape", Anim.wave(true, 4, 8, t -> Anim.v(3 + 6 * Anim.sin(t + 0.4f), 0, 0)))
            .m_232279_("cape_l", Anim.wave(true, 4, 8, t -> Anim.v(0, 5 * Anim.sin(t + 0.5f), 0)))
            .m_232279_("cape_r", Anim.wave(true, 4, 8, t -> Anim.v(0, -5 * Anim.sin(t + 0.6f), 0)))
            .m_232279_("skirt", Anim.wave(true, 4, 8, t -> Anim.v(1.5F * Anim.sin(t + 0.3f), 0, 0)))
            // Collar: a barely-there shift of weight.
            .m_232279_("collar", Anim.wave(true, 4, 8, t -> Anim.v(1 * Anim.sin(t + 0.2f), 0, 0)))
            .m_232282_();

    // ---------------- telegraphed attacks ----------------

    /** Charge: lift the sceptre high. */
    static final AnimationDefinition CHARGE = Anim.once(1.0F)
            .m_232279_("right_arm", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.12f, 12, 0, 0),
                    Anim.r(0.55f, -145, 0, 0),
                    Anim.r(0.80f, -134, 0, 0)))
            .m_232279_("left_arm", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.12f, 10, 0, 0),
                    Anim.r(0.55f, -142, 0, -12),
                    Anim.r(0.80f, -134, 0, -10)))
            .m_232279_("sceptre", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.12f, -10, 0, 0),
                    Anim.r(0.55f, 150, 0, 0),
                    Anim.r(0.80f, 146, 0, 0)))
            .m_232279_("body", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.12f, 6, 0, 0),
                    Anim.r(0.55f, -10, 0, 0),
                    Anim.r(0.80f, -7, 0, 0)))
            // A slight dip, then a rise as the sceptre lifts.
            .m_232279_("body", Anim.pos(Anim.p(0, 0, 0, 0),
                    Anim.p(0.12f, 0, -0.8F, 0),
                    Anim.p(0.55f, 0, 1.2F, 0),
                    Anim.p(0.80f, 0, 0.8F, 0)))
            .m_232279_("head", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.12f, 5, 0, 0),
                    Anim.r(0.55f, -14, 0, 0),
                    Anim.r(0.80f, -10, 0, 0)))
            .m_232279_("cape", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.12f, 6, 0, 0),
                    Anim.r(0.55f, 16, 0, 0),
                    Anim.r(0.80f, 12, 0, 0)))
            .m_232282_();

    /** Strike: a fast downward swing of the sceptre. */
    static final AnimationDefinition STRIKE = Anim.once(0.8F)
            .m_232279_("right_arm", Anim.rot(Anim.r(0, -120, 0, 0),
                    Anim.r(0.14f, -158, 0, 0),
                    Anim.r(0.28f, -40, 0, 0),
                    Anim.r(0.52f, -64, 0, 0)))
            .m_232279_("sceptre", Anim.rot(Anim.r(0, 140, 0, 0),
                    Anim.r(0.14f, 160, 0, 0),
                    Anim.r(0.28f, 116, 0, 0),
                    Anim.r(0.52f, 128, 0, 0)))
            .m_232279_("left_arm", Anim.rot(Anim.r(0, -40, 0, 0),
                    Anim.r(0.12f, -30, 10, 0),
                    Anim.r(0.28f, -55, 17, 0),
                    Anim.r(0.50f, -43, 17, 0)))
            // A light dip: pulling the throw back, then the lunge.
            .m_232279_("body", Anim.rot(Anim.r(0, -4, 0, 0),
                    Anim.r(0.12f, -8, -12, 0),
                    Anim.r(0.28f, 12, 10, 0),
                    Anim.r(0.50f, 6, 4, 0)))
            .m_232279_("body", Anim.pos(Anim.p(0, 0, 0, 0),
                    Anim.p(0.12f, 0, 1.0F, 0),
                    Anim.p(0.28f, 0, -1.2F, -1.5F),
                    Anim.p(0.50f, 0, -0.4F, -0.6F)))
            .m_232279_("head", Anim.rot(Anim.r(0, -6, 0, 0),
                    Anim.r(0.12f, -8, 0, 0),
                    Anim.r(0.28f, 10, 0, 0),
                    Anim.r(0.50f, 5, 0, 0)))
            .m_232279_("cape", Anim.rot(Anim.r(0, 6, 0, 0),
                    Anim.r(0.12f, -4, 0, 0),
                    Anim.r(0.35f, 16, 0, 0),
                    Anim.r(0.60f, 8, 0, 0)))
            .m_232282_();

    /** The Decree: both arms rise. Reads as a command. */
    static final AnimationDefinition DECREE = Anim.once(1.0F)
            .m_232279_("right_arm", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.15f, 10, 0, 0),
                    Anim.r(0.45f, -162, 0, -4),
                    Anim.r(0.70f, -152, 0, -4)))
            .m_232279_("sceptre", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.15f, -10, 0, 0),
                    Anim.r(0.45f, 162, 0, 0),
                    Anim.r(0.70f, 155, 0, 0)))
            .m_232279_("left_arm", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.30f, -25, 0, 4),
                    Anim.r(0.60f, -82, 0, 12),
                    Anim.r(0.85f, -74, 0, 10)))
            .m_232279_("body", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.45f, -5, 0, 0),
                    Anim.r(0.75f, 3, 0, 0)))
            // He leans into it: rising as the second hand comes up.
            .m_232279_("body", Anim.pos(Anim.p(0, 0, 0, 0),
                    Anim.p(0.45f, 0, 1.2F, 0),
                    Anim.p(0.75f, 0, 0.6F, 0)))
            .m_232279_("head", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.45f, -10, 0, 0),
                    Anim.r(0.75f, 6, 0, 0)))
            .m_232279_("cape", Anim.rot(Anim.r(0, 0, 0, 0),
                    Anim.r(0.45f, 14, 0, 0),
                    Anim.r(0.75f, 9, 0, 0)))
            .m_232282_();

    // ---------------- loops ----------------

    /** Channel: arms cradle the channelled power. */
    static final AnimationDefinition CHANNEL = Anim.loop(2.0F)
            .m_232279_("right_arm", Anim.wave(true, 2, 8, t -> Anim.v(3 - 3 * Anim.sin(t), 0, 62 + 4 * Anim.sin(t))))
            .m_232279_("left_arm", Anim.wave(true, 2, 8, t -> Anim.v(-8 + 3 * Anim.sin(t + 0.5f), 0, -58 - 4 * Anim.sin(t))))
            .m_232279_("sceptre", Anim.wave(true, 2, 8, t -> Anim.v(10 + 3 * Anim.sin(t), 0, 0)))
            .m_232279_("body", Anim.wave(false, 2, 8, t -> Anim.v(0, 1 + 0.6F * Anim.sin(t), 0)))
            .m_232279_("head", Anim.wave(true, 2, 8, t -> Anim.v(-8 + 2 * Anim.sin(t), 0, 0)))
            .m_232279_("cape", Anim.wave(true, 2, 8, t -> Anim.v(12 + 4 * Anim.sin(t + 0.3f), 0, 0)))
            .m_232279_("cape_l", Anim.wave(true, 2, 8, t -> Anim.v(0, 8 * Anim.sin(t), 0)))
            .m_232279_("cape_r", Anim.wave(true, 2, 8, t -> Anim.v(0, -8 * Anim.sin(t), 0)))
            .m_232282_();

    /** Seated: body lowered, skirt folded forward, arms resting. */
    static final AnimationDefinition SEATED = Anim.loop(3.0F)
            .m_232279_("body", Anim.wave(false, 3, 6, t -> Anim.v(0, -6 + 0.3F * Anim.sin(t), 0)))
            .m_232279_("skirt", Anim.rot(Anim.r(0, -77, 0, 0)))
            .m_232279_("right_arm", Anim.wave(true, 3, 6, t -> Anim.v(-11 + 1.5F * Anim.sin(t), 0, 10)))
            .m_232279_("left_arm", Anim.wave(true, 3, 6, t -> Anim.v(-23 + 1.5F * Anim.sin(t + 0.5f), 0, -7)))
            .m_232279_("sceptre", Anim.rot(Anim.r(0, 11, 0, 0)))
            .m_232279_("head", Anim.wave(true, 3, 6, t -> Anim.v(8.6F + 2 * Anim.sin(t), 0, 0)))
            .m_232279_("cape", Anim.rot(Anim.r(0, 20, 0, 0)))
            .m_232282_();

    /** The Crunch: hands tense like grasping, body shivering. */
    static final AnimationDefinition CRUNCH = Anim.loop(0.6F)
            .m_232279_("right_arm", Anim.wave(true, 0.6F, 6, t -> Anim.v(-49 + 3 * Anim.sin(t), 0, -41 + 2 * Anim.sin(t + 0.3f))))
            .m_232279_("left_arm", Anim.wave(true, 0.6F, 6, t -> Anim.v(-60 + 3 * Anim.sin(t + 0.5f), 0, 45 - 2 * Anim.sin(t))))
            .m_232279_("body", Anim.wave(true, 0.6F, 6, t -> Anim.v(8.6F + 2 * Anim.sin(t), 0, 0)))
            .m_232279_("body", Anim.wave(false, 0.6F, 6, t -> Anim.v(0, -0.5F + 0.4F * Anim.sin(t * 2), 0)))
            .m_232279_("head", Anim.wave(true, 0.6F, 6, t -> Anim.v(10 + 2 * Anim.sin(t), 0, 0)))
            .m_232279_("cape", Anim.wave(true, 0.6F, 6, t -> Anim.v(18 + 6 * Anim.sin(t), 0, 0)))
            .m_232282_();

    /**
     * Creates a new PoseAnimator on each call. It wires two lookups on the same integer pose, with
     * IDLE passed as a separate argument between them. How PoseAnimator uses IDLE and the per-pose
     * integers is decided in that class; this method only fixes the mapping. Tracing pose 4: the
     * first switch gives CHANNEL and the second gives 14. Pose 6 gives CRUNCH, but it has no case
     * in the second switch, so it takes the default of 8.
     */
    static PoseAnimator animator() {
        // Maps each pose to its clip: 1 charge, 2 strike, 3 decree, 4 channel, 5 seated, 6 crunch.
        return new PoseAnimator(pose -> switch (pose) {
            case 1 -> CHARGE;
            case 2 -> STRIKE;
            case 3 -> DECREE;
            case 4 -> CHANNEL;
            case 5 -> SEATED;
            case 6 -> CRUNCH;
            // Pose 0, negative poses and any pose above 6 return null here rather than IDLE. IDLE
            // reaches the animator only through the argument that follows this function.
            default -> null;
        }, IDLE, pose -> switch (pose) {
            // Maps each pose to an integer that travels alongside its clip: 5 for charge, 3 for
            // strike, 6 for decree, 14 for channel and 4 for seated. These are whole numbers and
            // do not follow the clip lengths in seconds, since strike is 0.8 seconds yet gets 3.
            case 1 -> 5;
            case 2 -> 3;
            case 3 -> 6;
            case 4 -> 14;
            case 5 -> 4;
            // Catches pose 6 and every unmapped pose, including 0, so this function always returns
            // a value, unlike the clip lookup. Adding a case 6 above would change crunch's value
            // from 8.
            default -> 8;
        });
    }
}
