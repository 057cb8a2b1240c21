// Stand-in for Minecraft's LecternBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class LecternBlock {
}
