// Stand-in for Minecraft's BlockUtil: plain, written from this mod's calls.
package net.minecraft;

public class BlockUtil {
    /** A rectangle of blocks found or built (a portal's inside). */
    public static class FoundRectangle {
        public final net.minecraft.core.BlockPos minCorner;
        public final int axis1Size;
        public final int axis2Size;

        public FoundRectangle(net.minecraft.core.BlockPos minCorner, int axis1Size, int axis2Size) {
            this.minCorner = minCorner;
            this.axis1Size = axis1Size;
            this.axis2Size = axis2Size;
        }
    }
}
