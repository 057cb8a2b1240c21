// Stand-in for Minecraft's DecoratedPotBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class DecoratedPotBlock {
}
