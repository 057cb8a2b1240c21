// Stand-in for Minecraft's ChunkHolder: plain, written from this mod's calls.
package net.minecraft.server.level;

public class ChunkHolder {
    public static class ChunkLoadingFailure {
    }
}
