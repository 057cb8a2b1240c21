// Stand-in for Minecraft's TooltipComponent: plain, written from this mod's calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
