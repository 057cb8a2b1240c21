/*
 * Static helpers for building vanilla keyframe animations. They create rotation or position
 * keyframes that share one interpolation constant, and wrap them into channels. buildChannel
 * samples a function at evenly spaced points to produce a looping channel. The wave functions
 * supply periodic values for such samplers.
 */
package dev.elsazo.client.anim;

import java.util.function.Function;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

import org.joml.Vector3f;

public final class AnimationUtil {
    private AnimationUtil() {
    }

    public static Keyframe rotationKeyframe(float timestamp, float x, float y, float z) {
        return new Keyframe(timestamp, KeyframeAnimations.m_253186_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    public static Keyframe positionKeyframe(float timestamp, float x, float y, float z) {
        return new Keyframe(timestamp, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232230_);
    }

    public static AnimationChannel rotationChannel(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes);
    }

    public static AnimationChannel positionChannel(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.f_232250_, keyframes);
    }

    public static AnimationChannel buildChannel(boolean rotation, float length, int keyframes, Function<Float, Vector3f> sampler) {
        // There are keyframes + 1 frames because both ends are included. keyframes must be
        // positive, since progress divides by it.
        Keyframe[] frames = new Keyframe[keyframes + 1];
        for (int index = 0; index <= keyframes; index++) {
            float progress = index / (float) keyframes;
            // Taking progress % 1 makes the final frame sample 0, the same as the first, so the
            // loop closes. For example, keyframes 4 with length 2 gives times 0, 0.5, 1, 1.5, 2
            // and samples 0, 0.25, 0.5, 0.75, 0.
            Vector3f value = sampler.apply(progress % 1F);
            frames[index] = rotation
                    ? rotationKeyframe(progress * length, value.x, value.y, value.z)
                    : positionKeyframe(progress * length, value.x, value.y, value.z);
        }
        return rotation ? rotationChannel(frames) : positionChannel(frames);
    }

    public static Vector3f newVector3f(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    /**
     * One full period per unit of progress, so 0.25 gives 1 and 0.5 gives 0.
     */
    public static float sineWave(float progress) {
        return (float) Math.sin(progress * Math.PI * 2F);
    }

    public static float smoothWave(float progress) {
        float cycle = progress % 1F;
        // The second modulo wraps negative input into [0, 1), so -0.25 becomes 0.75.
        cycle = (cycle % 1F + 1F) % 1F;
        float rise = 0.35F;
        // The wave rises from -1 to 1 over the first 35% of the cycle and falls back over the
        // remaining 65%, both with smoothstep easing. For example, cycle 0.175 and cycle 0.675
        // both return 0.
        if (cycle < rise) {
            float x = cycle / rise;
            float eased = x * x * (3F - 2F * x);
            return -1F + 2F * eased;
        }
        float descend = (cycle - rise) / 0.65F;
        float eased = descend * descend * (3F - 2F * descend);
        return 1F - 2F * eased;
    }

    public static AnimationDefinition.Builder builder(float length) {
        return AnimationDefinition.Builder.m_232275_(length);
    }

    public static AnimationDefinition.Builder loopingBuilder(float length) {
        return AnimationDefinition.Builder.m_232275_(length).m_232274_();
    }
}
