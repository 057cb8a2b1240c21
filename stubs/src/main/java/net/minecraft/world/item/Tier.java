// Stand-in for Minecraft's Tier: plain, written from this mod's calls.
package net.minecraft.world.item;

public interface Tier {
}
