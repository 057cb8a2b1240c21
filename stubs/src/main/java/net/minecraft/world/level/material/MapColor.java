// Stand-in for Minecraft's MapColor: plain, written from this mod's calls.
package net.minecraft.world.level.material;

public class MapColor {
}
