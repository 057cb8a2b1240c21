// Stand-in for Minecraft's Pig: plain, written from this mod's calls.
package net.minecraft.world.entity.animal;

public class Pig extends net.minecraft.world.entity.PathfinderMob {
    public Pig(net.minecraft.world.entity.EntityType<? extends Pig> type, net.minecraft.world.level.Level level) { super(type, level); }
}
