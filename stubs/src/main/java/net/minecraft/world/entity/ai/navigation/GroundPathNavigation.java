// Stand-in for Minecraft's GroundPathNavigation: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
