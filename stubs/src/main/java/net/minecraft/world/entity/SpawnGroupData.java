// Stand-in for Minecraft's SpawnGroupData: plain, written from this mod's calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
