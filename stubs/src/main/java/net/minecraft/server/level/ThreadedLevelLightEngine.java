// Stand-in for Minecraft's ThreadedLevelLightEngine: plain, written from this mod's calls.
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
}
