// Stand-in for Minecraft's Camera: plain, written from this mod's calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Quaternionf rotation = new Quaternionf();

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getLookVector */
    public Vector3f m_253058_() {
        return forwards;
    }

    /** rotation */
    public Quaternionf m_253121_() {
        return rotation;
    }
}
