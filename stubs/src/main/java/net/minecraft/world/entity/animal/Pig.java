// Stand-in for Minecraft's Pig: plain, written from this mod's calls.
package net.minecraft.world.entity.animal;

public class Pig {
}
