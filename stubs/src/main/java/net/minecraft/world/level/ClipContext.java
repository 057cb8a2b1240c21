// Stand-in for Minecraft's ClipContext: plain, written from this mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final net.minecraft.world.entity.Entity entity;

    /**
     * The block and fluid modes and the entity are stored but never read, unlike in Minecraft.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    /** getTo */
    public Vec3 m_45693_() { return to; }
    /** getFrom */
    public Vec3 m_45702_() { return from; }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;
    }
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;
    }
}
