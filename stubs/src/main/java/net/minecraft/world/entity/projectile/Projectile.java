// Stand-in for Minecraft's Projectile: its owner, the shot's motion, hits dispatched to onHitEntity or onHitBlock; otherwise plain.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Something shot or thrown, remembering who shot it. */
public class Projectile extends Entity {
    @Nullable
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(@Nullable Entity owner) {
        this.owner = owner;
    }

    /** getOwner */
    @Nullable
    public Entity m_19749_() {
        return owner;
    }

    /** shoot: sets the motion along (x, y, z) at the given speed */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length > 0) {
            m_20256_(new Vec3(x / length * velocity, y / length * velocity, z / length * velocity));
        }
    }

    /** shootFromRotation */
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double rx = Math.toRadians(xRot);
        double ry = Math.toRadians(yRot);
        double rr = Math.toRadians(xRot + roll);
        m_6686_(-Math.sin(ry) * Math.cos(rx), -Math.sin(rr), Math.cos(ry) * Math.cos(rx), velocity, inaccuracy);
    }

    /** onHit: an entity hit goes to onHitEntity, a block hit to onHitBlock */
    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) m_5790_((net.minecraft.world.phys.EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) m_8060_((net.minecraft.world.phys.BlockHitResult) hit);
    }
    /** onHitEntity */
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult hit) {}
    /** onHitBlock */
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult hit) {}
    /** canHitEntity */
    protected boolean m_5603_(Entity target) { return target.m_6084_() && !target.m_5833_() && target != owner; }
}
