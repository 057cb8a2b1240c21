// Stand-in for Minecraft's MobCategory: plain, written from this mod's calls.
package net.minecraft.world.entity;

public enum MobCategory {
    ;
}
