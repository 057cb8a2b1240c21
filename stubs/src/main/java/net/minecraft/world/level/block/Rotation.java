// Stand-in for Minecraft's Rotation: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public enum Rotation {
    ;
}
