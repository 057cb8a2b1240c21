// Stand-in for Minecraft's Enemy: plain, written from this mod's calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
