// Stand-in for Minecraft's Level: plain, written from this mod's calls.
package net.minecraft.world.level;

public class Level {
}
