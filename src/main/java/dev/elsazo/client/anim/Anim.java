package dev.elsazo.client.anim;

import java.util.function.Function;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

import org.joml.Vector3f;

/**
 * Small helpers for building vanilla keyframe animations in code.
 */
public final class Anim {
	private Anim() {
	}

	/** One rotation key, in degrees. */
	public static Keyframe r(float time, float x, float y, float z) {
		return new Keyframe(time, KeyframeAnimations.m_253186_(x, y, z),
				AnimationChannel.Interpolations.f_232230_);
	}

	/** One position key, in model pixels. */
	public static Keyframe p(float time, float x, float y, float z) {
		return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z),
				AnimationChannel.Interpolations.f_232230_);
	}

	public static AnimationChannel rot(Keyframe... keys) {
		return new AnimationChannel(AnimationChannel.Targets.f_232251_, keys);
	}

	public static AnimationChannel pos(Keyframe... keys) {
		return new AnimationChannel(AnimationChannel.Targets.f_232250_, keys);
	}

	/**
	 * A wave function sampled to keyframes: {@code f} takes a phase in [0,1) and
	 * returns the offset to play at that moment of a loop {@code len} seconds long.
	 */
	public static AnimationChannel wave(boolean rotation, float len, int samples,
										Function<Float, Vector3f> f) {
		// samples + 1 keys, because the last key lands at t = 1 and t % 1 brings it back to phase
		// 0, so the loop closes without a jump. samples must be at least 1. For example, samples 4
		// and len 2 give keys at 0, 0.5, 1, 1.5 and 2 seconds, with phases 0, .25, .5, .75 and 0.
		Keyframe[] keys = new Keyframe[samples + 1];
		for (int i = 0; i <= samples; i++) {
			float t = (float) i / samples;
			Vector3f v = f.apply(t % 1f);
			keys[i] = rotation
					? r(t * len, v.x, v.y, v.z)
					: p(t * len, v.x, v.y, v.z);
		}
		return rotation ? rot(keys) : pos(keys);
	}

	public static Vector3f v(float x, float y, float z) {
		return new Vector3f(x, y, z);
	}

	/** One full sine period over a phase of 0..1. */
	public static float sin(float phase) {
		return (float) Math.sin(phase * Math.PI * 2);
	}

	/** A pulse from -1 to 1: a quick smoothstep rise over the first 35% of the phase, a slower fall back. */
	public static float beat(float phase) {
		// Wraps any phase, negative too, into [0,1): -0.25 becomes 0.75.
		float p = (phase % 1f + 1f) % 1f;
		if (p < 0.35f) {
			float k = p / 0.35f;
			// Reaches 1 at p = 0.35, where the fall begins. The fall ends at -1 as p nears 1,
			// matching the start, so loops are continuous.
			return -1f + 2f * (k * k * (3 - 2 * k));
		}
		float k = (p - 0.35f) / 0.65f;
		return 1f - 2f * (k * k * (3 - 2 * k));
	}

	public static AnimationDefinition.Builder once(float seconds) {
		return AnimationDefinition.Builder.m_232275_(seconds);
	}

	public static AnimationDefinition.Builder loop(float seconds) {
		// Same as once, but the definition is marked to loop.
		return AnimationDefinition.Builder.m_232275_(seconds).m_232274_();
	}
}
