// Stand-in for Minecraft's CreativeModeTab: plain, written from this mod's calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}
