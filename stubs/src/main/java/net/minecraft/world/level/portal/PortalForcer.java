// Stand-in for Minecraft's PortalForcer: plain, written from this mod's calls.
package net.minecraft.world.level.portal;

public class PortalForcer {
}
