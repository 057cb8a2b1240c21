// Stand-in for Minecraft's OwnableEntity: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class OwnableEntity {
}
