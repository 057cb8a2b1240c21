/*
 * Builds the boss model's animation clips once as static AnimationDefinition constants and hands
 * them to an AnimationController through createAnimationSet. Four clips (IDLE, ROAR, RECOVER,
 * HURT) start from AnimationUtil.loopingBuilder and are mostly made of channels sampled from
 * sine-based lambdas by AnimationUtil.buildChannel. The other three (ATTACK, CAST, SLAM) start
 * from AnimationUtil.builder and list explicit rotation and position keyframes per part. Each
 * constant is one chain of m_232279_ calls, each naming a model part, ending in m_232282_, whose
 * result is the AnimationDefinition the field holds. createAnimationSet ties six of the clips to
 * integer indices and a per-index number, and passes IDLE to the controller separately.
 */
package dev.elsazo.client.boss;

import dev.elsazo.client.anim.AnimationController;
import dev.elsazo.client.anim.AnimationUtil;
import net.minecraft.client.animation.AnimationDefinition;

/**
 * Final with a private constructor and only static members; the clip fields have package access,
 * so only code in dev.elsazo.client.boss can read them.
 */
public final class BossAnimations {

    /**
     * Private so the class cannot be instantiated; everything is reached statically.
     */
    private BossAnimations() {
    }

    /**
     * Looping idle clip of length 4.0F in which every buildChannel call repeats that 4.0F and a
     * count of 8, so changing the loop length means changing every channel with it. Phase shifts
     * such as time + 0.25F move each part's wave along time so the parts do not peak together.
     * body is added twice, once with false and a y-only value and once with true and x and z
     * values. The cape term 3.0F + 6.0F * wave sits at 3.0F whenever the wave term is 0, and
     * cape_l and cape_r use +5.0F and -5.0F so they mirror each other.
     */
    static final AnimationDefinition IDLE = AnimationUtil.loopingBuilder(4.0F)
            .m_232279_("body", AnimationUtil.buildChannel(false, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(0.0F, 1.1F * AnimationUtil.sineWave(time), 0.0F)))
            .m_232279_("body", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(1.2F * AnimationUtil.sineWave(time + 0.25F), 0.0F,
                            1.5F * AnimationUtil.sineWave(time))))
            .m_232279_("head", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(2.5F * AnimationUtil.sineWave(time + 0.15F),
                            4.0F * AnimationUtil.sineWave(time), 0.0F)))
            .m_232279_("right_arm", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(3.0F * AnimationUtil.sineWave(time + 0.2F), 0.0F,
                            2.0F * AnimationUtil.sineWave(time))))
            .m_232279_("left_arm", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(-3.0F * AnimationUtil.sineWave(time + 0.35F), 0.0F,
                            -3.0F * AnimationUtil.sineWave(time + 0.1F))))
            .m_232279_("sceptre", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(2.0F * AnimationUtil.sineWave(time + 0.3F), 0.0F, 0.0F)))
            .m_232279_("cape", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(3.0F + 6.0F * AnimationUtil.sineWave(time + 0.4F), 0.0F, 0.0F)))
            .m_232279_("cape_l", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(0.0F, 5.0F * AnimationUtil.sineWave(time + 0.5F), 0.0F)))
            .m_232279_("cape_r", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(0.0F, -5.0F * AnimationUtil.sineWave(time + 0.6F), 0.0F)))
            .m_232279_("skirt", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(1.5F * AnimationUtil.sineWave(time + 0.3F), 0.0F, 0.0F)))
            .m_232279_("collar", AnimationUtil.buildChannel(true, 4.0F, 8,
                    time -> AnimationUtil.newVector3f(1.0F * AnimationUtil.sineWave(time + 0.2F), 0.0F, 0.0F)))
            .m_232282_();

    /**
     * One-shot attack clip of length 1.0F. In every channel the keyframe times run 0.0F, 0.12F,
     * 0.55F, 0.80F and the first key is all zeros. At 0.12F each part makes a small move against
     * the coming swing (right_arm +12, sceptre -10), then at 0.55F it swings hard the other way
     * (right_arm -145, sceptre +150) and eases back slightly at 0.80F (right_arm -134). body gets
     * both a rotation and a position channel, its y position dipping to -0.8F before rising to
     * 1.2F. The last key at 0.80F leaves 0.2F of the 1.0F length after it.
     */
    static final AnimationDefinition ATTACK = AnimationUtil.builder(1.0F)
            .m_232279_("right_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, 12.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.55F, -145.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.80F, -134.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, 10.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.55F, -142.0F, 0.0F, -12.0F),
                    AnimationUtil.rotationKeyframe(0.80F, -134.0F, 0.0F, -10.0F)))
            .m_232279_("sceptre", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, -10.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.55F, 150.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.80F, 146.0F, 0.0F, 0.0F)))
            .m_232279_("body", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, 6.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.55F, -10.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.80F, -7.0F, 0.0F, 0.0F)))
            .m_232279_("body", AnimationUtil.positionChannel(
                    AnimationUtil.positionKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.positionKeyframe(0.12F, 0.0F, -0.8F, 0.0F),
                    AnimationUtil.positionKeyframe(0.55F, 0.0F, 1.2F, 0.0F),
                    AnimationUtil.positionKeyframe(0.80F, 0.0F, 0.8F, 0.0F)))
            .m_232279_("head", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, 5.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.55F, -14.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.80F, -10.0F, 0.0F, 0.0F)))
            .m_232279_("cape", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, 6.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.55F, 16.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.80F, 12.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * One-shot cast clip of length 0.8F. Unlike ATTACK, the first keys are not zero (right_arm
     * -120, sceptre 140, left_arm -40), so the pose starts already raised. right_arm goes from
     * -158 at 0.14F to -40 at 0.28F, a change of 118 in 0.14F, the fastest move here. Key times
     * differ between channels (0.14F and 0.52F for right_arm and sceptre, 0.12F and 0.50F for most
     * others), and the cape's last key at 0.60F is the latest, still inside 0.8F.
     */
    static final AnimationDefinition CAST = AnimationUtil.builder(0.8F)
            .m_232279_("right_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, -120.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.14F, -158.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.28F, -40.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.52F, -64.0F, 0.0F, 0.0F)))
            .m_232279_("sceptre", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 140.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.14F, 160.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.28F, 116.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.52F, 128.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, -40.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, -30.0F, 10.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.28F, -55.0F, 17.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.50F, -43.0F, 17.0F, 0.0F)))
            .m_232279_("body", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, -4.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, -8.0F, -12.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.28F, 12.0F, 10.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.50F, 6.0F, 4.0F, 0.0F)))
            .m_232279_("body", AnimationUtil.positionChannel(
                    AnimationUtil.positionKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.positionKeyframe(0.12F, 0.0F, 1.0F, 0.0F),
                    AnimationUtil.positionKeyframe(0.28F, 0.0F, -1.2F, -1.5F),
                    AnimationUtil.positionKeyframe(0.50F, 0.0F, -0.4F, -0.6F)))
            .m_232279_("head", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, -6.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, -8.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.28F, 10.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.50F, 5.0F, 0.0F, 0.0F)))
            .m_232279_("cape", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 6.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.12F, -4.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.35F, 16.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.60F, 8.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * One-shot slam clip of length 1.0F. right_arm and sceptre peak together at 0.45F (-162 and
     * +162), the same time the body position reaches y 1.2F and the head -10. left_arm lags,
     * peaking at 0.60F with its last key at 0.85F. body, head and cape use only three keys, at
     * 0.0F, 0.45F and 0.75F.
     */
    static final AnimationDefinition SLAM = AnimationUtil.builder(1.0F)
            .m_232279_("right_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.15F, 10.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.45F, -162.0F, 0.0F, -4.0F),
                    AnimationUtil.rotationKeyframe(0.70F, -152.0F, 0.0F, -4.0F)))
            .m_232279_("sceptre", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.15F, -10.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.45F, 162.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.70F, 155.0F, 0.0F, 0.0F)))
            .m_232279_("left_arm", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.30F, -25.0F, 0.0F, 4.0F),
                    AnimationUtil.rotationKeyframe(0.60F, -82.0F, 0.0F, 12.0F),
                    AnimationUtil.rotationKeyframe(0.85F, -74.0F, 0.0F, 10.0F)))
            .m_232279_("body", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.45F, -5.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.75F, 3.0F, 0.0F, 0.0F)))
            .m_232279_("body", AnimationUtil.positionChannel(
                    AnimationUtil.positionKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.positionKeyframe(0.45F, 0.0F, 1.2F, 0.0F),
                    AnimationUtil.positionKeyframe(0.75F, 0.0F, 0.6F, 0.0F)))
            .m_232279_("head", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.45F, -10.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.75F, 6.0F, 0.0F, 0.0F)))
            .m_232279_("cape", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 0.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.45F, 14.0F, 0.0F, 0.0F),
                    AnimationUtil.rotationKeyframe(0.75F, 9.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * Looping roar clip of length 2.0F with a count of 8 per channel. The arms carry large fixed z
     * offsets, 62.0F and -58.0F, with a 4.0F wobble on top. right_arm's x term 3.0F - 3.0F * wave
     * is 0 when the wave returns 1. The body's false channel is 1.0F + 0.6F * wave, so for waves
     * within -1 to 1 it stays between 0.4F and 1.6F. cape_l and cape_r use +8.0F and -8.0F on the
     * same unshifted time, so they mirror exactly.
     */
    static final AnimationDefinition ROAR = AnimationUtil.loopingBuilder(2.0F)
            .m_232279_("right_arm", AnimationUtil.buildChannel(true, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(3.0F - 3.0F * AnimationUtil.sineWave(time), 0.0F,
                            62.0F + 4.0F * AnimationUtil.sineWave(time))))
            .m_232279_("left_arm", AnimationUtil.buildChannel(true, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(-8.0F + 3.0F * AnimationUtil.sineWave(time + 0.5F), 0.0F,
                            -58.0F - 4.0F * AnimationUtil.sineWave(time))))
            .m_232279_("sceptre", AnimationUtil.buildChannel(true, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(10.0F + 3.0F * AnimationUtil.sineWave(time), 0.0F, 0.0F)))
            .m_232279_("body", AnimationUtil.buildChannel(false, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(0.0F, 1.0F + 0.6F * AnimationUtil.sineWave(time), 0.0F)))
            .m_232279_("head", AnimationUtil.buildChannel(true, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(-8.0F + 2.0F * AnimationUtil.sineWave(time), 0.0F, 0.0F)))
            .m_232279_("cape", AnimationUtil.buildChannel(true, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(12.0F + 4.0F * AnimationUtil.sineWave(time + 0.3F), 0.0F, 0.0F)))
            .m_232279_("cape_l", AnimationUtil.buildChannel(true, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(0.0F, 8.0F * AnimationUtil.sineWave(time), 0.0F)))
            .m_232279_("cape_r", AnimationUtil.buildChannel(true, 2.0F, 8,
                    time -> AnimationUtil.newVector3f(0.0F, -8.0F * AnimationUtil.sineWave(time), 0.0F)))
            .m_232282_();

    /**
     * Looping recovery clip of length 3.0F with a count of 6 on its sampled channels. skirt,
     * sceptre and cape each get a rotationChannel with a single keyframe at 0.0F (-77, 11 and 20),
     * so there is no second key to move towards. The body's false channel, -6.0F + 0.3F * wave,
     * wobbles slightly around -6.0F. The arms keep fixed z values of 10.0F and -7.0F while x sways
     * by 1.5F.
     */
    static final AnimationDefinition RECOVER = AnimationUtil.loopingBuilder(3.0F)
            .m_232279_("body", AnimationUtil.buildChannel(false, 3.0F, 6,
                    time -> AnimationUtil.newVector3f(0.0F, -6.0F + 0.3F * AnimationUtil.sineWave(time), 0.0F)))
            .m_232279_("skirt", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, -77.0F, 0.0F, 0.0F)))
            .m_232279_("right_arm", AnimationUtil.buildChannel(true, 3.0F, 6,
                    time -> AnimationUtil.newVector3f(-11.0F + 1.5F * AnimationUtil.sineWave(time), 0.0F, 10.0F)))
            .m_232279_("left_arm", AnimationUtil.buildChannel(true, 3.0F, 6,
                    time -> AnimationUtil.newVector3f(-23.0F + 1.5F * AnimationUtil.sineWave(time + 0.5F), 0.0F, -7.0F)))
            .m_232279_("sceptre", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 11.0F, 0.0F, 0.0F)))
            .m_232279_("head", AnimationUtil.buildChannel(true, 3.0F, 6,
                    time -> AnimationUtil.newVector3f(8.6F + 2.0F * AnimationUtil.sineWave(time), 0.0F, 0.0F)))
            .m_232279_("cape", AnimationUtil.rotationChannel(
                    AnimationUtil.rotationKeyframe(0.0F, 20.0F, 0.0F, 0.0F)))
            .m_232282_();

    /**
     * Looping hurt clip of length 0.6F, the shortest here, with a count of 6. body gets two
     * channels: a true one with x 8.6F + 2.0F * wave, and a false one whose wave takes time *
     * 2.0F, so its argument advances twice as fast as every other channel's. left_arm's z term
     * 45.0F - 2.0F * wave runs against right_arm's -41.0F base.
     */
    static final AnimationDefinition HURT = AnimationUtil.loopingBuilder(0.6F)
            .m_232279_("right_arm", AnimationUtil.buildChannel(true, 0.6F, 6,
                    time -> AnimationUtil.newVector3f(-49.0F + 3.0F * AnimationUtil.sineWave(time), 0.0F,
                            -41.0F + 2.0F * AnimationUtil.sineWave(time + 0.3F))))
            .m_232279_("left_arm", AnimationUtil.buildChannel(true, 0.6F, 6,
                    time -> AnimationUtil.newVector3f(-60.0F + 3.0F * AnimationUtil.sineWave(time + 0.5F), 0.0F,
                            45.0F - 2.0F * AnimationUtil.sineWave(time))))
            .m_232279_("body", AnimationUtil.buildChannel(true, 0.6F, 6,
                    time -> AnimationUtil.newVector3f(8.6F + 2.0F * AnimationUtil.sineWave(time), 0.0F, 0.0F)))
            .m_232279_("body", AnimationUtil.buildChannel(false, 0.6F, 6,
                    time -> AnimationUtil.newVector3f(0.0F, -0.5F + 0.4F * AnimationUtil.sineWave(time * 2.0F), 0.0F)))
            .m_232279_("head", AnimationUtil.buildChannel(true, 0.6F, 6,
                    time -> AnimationUtil.newVector3f(10.0F + 2.0F * AnimationUtil.sineWave(time), 0.0F, 0.0F)))
            .m_232279_("cape", AnimationUtil.buildChannel(true, 0.6F, 6,
                    time -> AnimationUtil.newVector3f(18.0F + 6.0F * AnimationUtil.sineWave(time), 0.0F, 0.0F)))
            .m_232282_();

    /**
     * Returns a new controller on each call. The constructor takes, in this order, the
     * index-to-clip function, IDLE, and the index-to-number function, so swapping them changes
     * what the controller receives.
     */
    static AnimationController createAnimationSet() {
        return new AnimationController(
                // Maps an animation index to its definition; unknown indices give null.
                animIndex -> {
                    // Index 0, negative indices and anything above 6 reach the default and give
                    // null. IDLE has no case because it is passed on its own as the second
                    // argument.
                    return switch (animIndex) {
                        // Indices 1 to 6 follow the order in which the clips are declared, with
                        // IDLE left out.
                        case 1 -> ATTACK;
                        case 2 -> CAST;
                        case 3 -> SLAM;
                        case 4 -> ROAR;
                        case 5 -> RECOVER;
                        // HURT is index 6 here but has no case in the number switch below, so it
                        // gets the default there.
                        case 6 -> HURT;
                        default -> null;
                    };
                },
                IDLE,
                // Per-index value, 8 for any other index.
                animIndex -> switch (animIndex) {
                    // ATTACK (index 1) maps to 5.
                    case 1 -> 5;
                    case 2 -> 3;
                    case 3 -> 6;
                    // ROAR (index 4) maps to 14, the largest value in this switch.
                    case 4 -> 14;
                    case 5 -> 4;
                    // Index 6 (HURT), index 0 and every unmapped index all receive 8, so HURT
                    // shares the fallback value rather than having its own.
                    default -> 8;
                });
    }
}
