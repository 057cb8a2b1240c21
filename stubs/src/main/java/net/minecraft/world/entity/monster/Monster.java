// Stand-in for Minecraft's Monster: plain, written from this mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.*;

public abstract class Monster extends PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
    protected Monster(EntityType<? extends Monster> type, net.minecraft.world.level.Level level) { super(type, level); this.f_21364_ = 5; }
    /** createMonsterAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33035_() { return Mob.m_21552_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_); }
    @Override protected boolean m_8028_() { return true; }
}
