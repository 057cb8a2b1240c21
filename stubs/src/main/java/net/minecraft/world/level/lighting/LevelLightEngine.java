// Stand-in for Minecraft's LevelLightEngine: plain, written from this mod's calls.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
