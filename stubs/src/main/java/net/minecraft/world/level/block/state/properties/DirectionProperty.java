// Stand-in for Minecraft's DirectionProperty: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty {
}
