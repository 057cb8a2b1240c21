// Stand-in for Minecraft's Explosion: plain, written from this mod's calls.
package net.minecraft.world.level;

public class Explosion {
}
