// Stand-in for Minecraft's TooltipFlag: plain, written from this mod's calls.
package net.minecraft.world.item;

public class TooltipFlag {
}
