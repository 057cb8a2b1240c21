// Stand-in for Minecraft's ClipContext: plain, written from this mod's calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        ;
    }
    public enum Fluid {
        ;
    }
}
