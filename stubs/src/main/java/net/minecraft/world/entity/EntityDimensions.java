// Stand-in for Minecraft's EntityDimensions: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class EntityDimensions {
}
