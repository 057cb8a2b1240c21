// Stand-in for Minecraft's LightLayer: plain, written from this mod's calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
