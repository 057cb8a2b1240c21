// Stand-in for Minecraft's Property: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public class Property {
}
