/*
 * Blends keyframe animations on a model, keeping per-entity playback state so it can cross-fade
 * between animation ids. Each animate call does three things. It notices an id change and records
 * the old id and start time. It applies the default definition at full weight. It then mixes the
 * previous and current definitions with complementary smoothstep weights over the blend time for
 * the new id.
 */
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

public final class AnimationController {
    private final IntFunction<AnimationDefinition> definitionLookup;
    private final AnimationDefinition defaultDefinition;
    private final IntFunction<Integer> blendTimeLookup;
    /**
     * Weak keys let an entity's playback state be dropped once nothing else references that
     * entity.
     */
    private final Map<Entity, PlaybackState> states = new WeakHashMap<>();
    /**
     * This single vector is shared by every applyDefinition call on this controller.
     */
    private final Vector3f scratchVector = new Vector3f();

    public AnimationController(IntFunction<AnimationDefinition> definitionLookup, AnimationDefinition defaultDefinition, IntFunction<Integer> blendTimeLookup) {
        this.definitionLookup = definitionLookup;
        this.defaultDefinition = defaultDefinition;
        this.blendTimeLookup = blendTimeLookup;
    }

    public void animate(HierarchicalModel<?> model, Entity entity, int stateId, float ageInTicks) {
        PlaybackState playback = states.computeIfAbsent(entity, target -> new PlaybackState());
        // The very first id for an entity only sets current. transitionStart then stays at -1000,
        // so the blend is already 1 and nothing fades in.
        if (stateId != playback.currentId) {
            if (playback.currentId != Integer.MIN_VALUE) {
                playback.previousId = playback.currentId;
                playback.previousStart = playback.currentStart;
                playback.transitionStart = ageInTicks;
                // The blend time is clamped to at least 1 tick, which keeps the division below
                // nonzero.
                playback.transitionDuration = Math.max(1, blendTimeLookup.apply(stateId));
            }
            playback.currentId = stateId;
            playback.currentStart = ageInTicks;
        }
        if (defaultDefinition != null) {
            applyDefinition(model, defaultDefinition, ageInTicks, 1F);
        }
        float transition = Mth.m_14036_((ageInTicks - playback.transitionStart) / playback.transitionDuration, 0F, 1F);
        // This is a smoothstep of the linear progress. With 6 ticks, 3 ticks after a switch gives
        // t = 0.5 and a blend of 0.5, while 1.5 ticks gives t = 0.25 and a blend of about 0.156.
        float blend = transition * transition * (3F - 2F * transition);
        if (blend < 1F && playback.previousId != Integer.MIN_VALUE) {
            AnimationDefinition previous = definitionLookup.apply(playback.previousId);
            if (previous != null) {
                // Switching again mid-fade makes the interrupted current id the new previous,
                // restarting the fade from zero.
                applyDefinition(model, previous, ageInTicks - playback.previousStart, 1F - blend);
            }
        }
        AnimationDefinition current = definitionLookup.apply(playback.currentId);
        if (current != null) {
            applyDefinition(model, current, ageInTicks - playback.currentStart, blend);
        }
    }

    private void applyDefinition(HierarchicalModel<?> model, AnimationDefinition definition, float elapsedTicks, float weight) {
        // The negated comparison also rejects a NaN weight, not just near-zero ones.
        if (!(weight > 0.001F)) {
            return;
        }
        // Ticks are converted to milliseconds at 50 per tick, and negative elapsed time is clamped
        // to 0.
        KeyframeAnimations.m_232319_(model, definition, (long) (Math.max(0F, elapsedTicks) * 50F), weight, scratchVector);
    }

    private static final class PlaybackState {
        /**
         * Integer.MIN_VALUE marks "no id yet", so it cannot serve as a real animation id.
         */
        int currentId = Integer.MIN_VALUE;
        float currentStart;
        int previousId = Integer.MIN_VALUE;
        float previousStart;
        float transitionStart = -1000F;
        int transitionDuration = 6;
    }
}
