// Stand-in for Minecraft's IntegerProperty: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}
