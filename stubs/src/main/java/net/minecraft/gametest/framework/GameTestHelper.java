// Stand-in for Minecraft's GameTestHelper: plain, written from this mod's calls.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
