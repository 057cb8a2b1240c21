// Stand-in for Minecraft's FluidState: plain, written from this mod's calls.
package net.minecraft.world.level.material;

/** A block's fluid. The stand-in world holds no fluids, so every fluid state is empty. */
public class FluidState {
    /** isEmpty */
    public boolean m_76178_() {
        return true;
    }
}
