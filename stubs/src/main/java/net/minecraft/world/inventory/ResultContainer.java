// Stand-in for Minecraft's ResultContainer: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class ResultContainer {
}
