// Stand-in for Minecraft's DimensionType: plain, written from this mod's calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasSkyLight;
    private final boolean hasCeiling;

    public DimensionType(boolean hasSkyLight, boolean hasCeiling) { this.hasSkyLight = hasSkyLight; this.hasCeiling = hasCeiling; }

    /** hasSkyLight */
    public boolean f_63856_() { return hasSkyLight; }
    /** hasCeiling */
    public boolean f_63857_() { return hasCeiling; }
}
