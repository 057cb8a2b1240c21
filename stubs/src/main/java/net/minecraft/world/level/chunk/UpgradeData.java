// Stand-in for Minecraft's UpgradeData: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class UpgradeData {
}
