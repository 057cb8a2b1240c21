// Stand-in for Minecraft's Pose: plain, written from this mod's calls.
package net.minecraft.world.entity;

public enum Pose {
    ;
}
