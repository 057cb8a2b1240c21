// Stand-in for Minecraft's GameRules: plain, written from this mod's calls.
package net.minecraft.world.level;

public class GameRules {
}
