// Stand-in for Minecraft's Slime: plain, written from this mod's calls.
package net.minecraft.world.entity.monster;

public class Slime extends net.minecraft.world.entity.Mob implements Enemy {
    public Slime(net.minecraft.world.entity.EntityType<? extends Slime> type, net.minecraft.world.level.Level level) { super(type, level); }

    /** getSize */
    public int m_33632_() { return 1; }
}
