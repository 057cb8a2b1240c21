// Stand-in for Minecraft's JukeboxBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class JukeboxBlock {
}
