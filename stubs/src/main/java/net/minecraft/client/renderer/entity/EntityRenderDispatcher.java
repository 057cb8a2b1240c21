// Stand-in for Minecraft's EntityRenderDispatcher: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;
public class EntityRenderDispatcher {
    /** camera */
    public net.minecraft.client.Camera f_114358_ = new net.minecraft.client.Camera();

    /** cameraOrientation */
    public Quaternionf m_253208_() {
        return new Quaternionf();
    }

    /** distanceToSqr */
    public double m_114471_(Entity entity) {
        return 0.0D;
    }
}
