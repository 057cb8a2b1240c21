// Stand-in for Minecraft's FluidState: plain, written from this mod's calls.
package net.minecraft.world.level.material;

/** A block's fluid. The stand-in world holds no fluids, so every fluid state is empty. */
public class FluidState {
    /** isEmpty */
    public boolean m_76178_() {
        return true;
    }

    /** isSource */
    public boolean m_76170_() {
        return false;
    }

    /** createLegacyBlock */
    public net.minecraft.world.level.block.state.BlockState m_76188_() {
        return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

        /** is(TagKey): no fluid, so no tag. */
    public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) {
        return false;
    }
}
