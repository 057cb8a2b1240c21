// Stand-in for Minecraft's MobSpawnType: plain, written from this mod's calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, EVENT
}
