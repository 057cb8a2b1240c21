// Stand-in for Minecraft's TripWireHookBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class TripWireHookBlock {
}
