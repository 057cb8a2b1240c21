// Stand-in for Minecraft's RelativeMovement: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class RelativeMovement {
}
