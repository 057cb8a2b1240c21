// Stand-in for Minecraft's FluidState: empty or of its fluid, with its block and the fluid's tag; otherwise plain.
package net.minecraft.world.level.material;

/** A block's fluid: empty for most blocks; a liquid block holds a source of its fluid. */
public class FluidState {
    private final Fluid fluid;
    private final net.minecraft.world.level.block.state.BlockState block;

    /** The empty fluid. */
    public FluidState() {
        this(null, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
    }

    /** A source of the fluid, as the liquid block's state. */
    public FluidState(Fluid fluid, net.minecraft.world.level.block.state.BlockState block) {
        this.fluid = fluid;
        this.block = block;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == null;
    }

    /** isSource */
    public boolean m_76170_() {
        return fluid != null;
    }

    /** createLegacyBlock */
    public net.minecraft.world.level.block.state.BlockState m_76188_() {
        return block;
    }

        /** is(TagKey) */
    public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) {
        return fluid != null && tag.equals(fluid.tag);
    }
}
