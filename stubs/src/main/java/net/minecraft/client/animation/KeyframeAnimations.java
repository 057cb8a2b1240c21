// Stand-in for Minecraft's KeyframeAnimations: plain, written from this mod's calls.
package net.minecraft.client.animation;

import net.minecraft.client.model.HierarchicalModel;

import org.joml.Vector3f;

public class KeyframeAnimations {
    /** animate: poses the model's bones (rendering does nothing here). */
    public static void m_232319_(HierarchicalModel<?> model, AnimationDefinition definition, long accumulatedTime,
                                 float scale, Vector3f animationVecCache) {
    }

    /** degreeVec */
    public static Vector3f m_253186_(float degreesX, float degreesY, float degreesZ) {
        return new Vector3f((float) Math.toRadians(degreesX), (float) Math.toRadians(degreesY), (float) Math.toRadians(degreesZ));
    }

    /** posVec */
    public static Vector3f m_253126_(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }
}
