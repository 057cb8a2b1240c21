// Stand-in for Forge's ForgeChunkManager: plain, written from this mod's calls.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
}
