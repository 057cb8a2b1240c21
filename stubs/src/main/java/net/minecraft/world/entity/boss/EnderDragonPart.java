// Stand-in for Minecraft's EnderDragonPart: plain, written from this mod's calls.
package net.minecraft.world.entity.boss;

public class EnderDragonPart extends net.minecraft.world.entity.Entity {
    public EnderDragonPart(net.minecraft.world.entity.Entity parent, String name, float w, float h) { super(parent.m_6095_(), parent.m_9236_()); this.f_31010_ = parent; }
    /** parentMob */
    public final net.minecraft.world.entity.Entity f_31010_;
}
