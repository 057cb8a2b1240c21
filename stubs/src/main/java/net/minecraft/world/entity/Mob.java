// Stand-in for Minecraft's Mob: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class Mob {
}
