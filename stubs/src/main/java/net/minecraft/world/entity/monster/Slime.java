// Stand-in for Minecraft's Slime: plain, written from this mod's calls.
package net.minecraft.world.entity.monster;

public class Slime {
}
