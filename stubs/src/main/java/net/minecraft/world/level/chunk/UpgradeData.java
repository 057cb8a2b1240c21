// Stand-in for Minecraft's UpgradeData: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

/** Old-format fixes a chunk still needs; the stand-in world has none. */
public class UpgradeData {
    /** EMPTY */
    public static final UpgradeData f_63320_ = new UpgradeData();
}
