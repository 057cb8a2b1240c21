package dev.elsazo.client.anim;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntFunction;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Drives a model from a set of numbered poses, per entity. When the pose
 * changes, the previous one fades out while the new one fades in; an optional
 * extra layer plays at full weight underneath.
 */
public final class PoseAnimator {
	/** Pose -> vanilla animation definition (null poses play none). */
	private final IntFunction<AnimationDefinition> poses;
	private final AnimationDefinition layer;
	private final IntFunction<Integer> blendInto;

	/**
	 * Weak keys let an entry go once its entity is otherwise unreachable.
	 */
	private final Map<Entity, State> states = new WeakHashMap<>();
	/**
	 * One scratch vector reused by every call, so one animator must not run on several threads at
	 * once.
	 */
	private final Vector3f cache = new Vector3f();

	private static final class State {
		/**
		 * MIN_VALUE marks "no pose yet", so it cannot be used as a real pose.
		 */
		int pose = Integer.MIN_VALUE;
		float start;
		int prevPose = Integer.MIN_VALUE;
		float prevStart;
		/**
		 * Far in the past, so before any switch k clamps to 1 and the current pose plays at full
		 * weight.
		 */
		float switchedAt = -1000;
		int blend = 6;
	}

	/**
	 * @param poses     pose -> its vanilla {@link AnimationDefinition} (null = nothing)
	 * @param layer     extra animation played under every pose, or null
	 * @param blendInto how many ticks to blend a pose in from whatever ran, by destination
	 */
	public PoseAnimator(IntFunction<AnimationDefinition> poses,
						AnimationDefinition layer,
						IntFunction<Integer> blendInto) {
		this.poses = poses;
		this.layer = layer;
		this.blendInto = blendInto;
	}

	/** @param age the entity's animation time, in ticks */
	public void apply(HierarchicalModel<?> model, Entity entity, int pose, float age) {
		State state = states.computeIfAbsent(entity, e -> new State());
		if (pose != state.pose) {
			if (state.pose != Integer.MIN_VALUE) { // first pose shows instantly
				state.prevPose = state.pose;
				state.prevStart = state.start;
				state.switchedAt = age;
				// At least 1, so the division below never uses zero or a negative length.
				state.blend = Math.max(1, blendInto.apply(pose));
			}
			state.pose = pose;
			state.start = age;
		}
		if (layer != null)
			run(model, layer, age, 1f);
		// For example, with blend 6, 3 ticks after a switch k = 0.5. Smoothstep keeps it at 0.5,
		// so both poses play at half weight.
		float k = Mth.m_14036_((age - state.switchedAt) / state.blend, 0f, 1f);
		k = k * k * (3 - 2 * k); // smoothstep
		// Once k reaches 1, the previous pose is no longer played.
		if (k < 1f && state.prevPose != Integer.MIN_VALUE) {
			AnimationDefinition prev = poses.apply(state.prevPose);
			if (prev != null)
				run(model, prev, age - state.prevStart, 1f - k);
		}
		AnimationDefinition now = poses.apply(state.pose);
		if (now != null)
			run(model, now, age - state.start, k);
	}

	private void run(HierarchicalModel<?> model, AnimationDefinition def, float ticks, float scale) {
		// Near-zero weights are skipped entirely.
		if (scale > 0.001f)
			KeyframeAnimations.m_232319_(model, def, (long) (Math.max(0, ticks) * 50f), scale, cache);
	}
}
