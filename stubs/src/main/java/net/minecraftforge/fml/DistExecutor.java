// Stand-in for Forge's DistExecutor: plain, written from this mod's calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
