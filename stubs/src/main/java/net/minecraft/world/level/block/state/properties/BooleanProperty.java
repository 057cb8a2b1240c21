// Stand-in for Minecraft's BooleanProperty: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
