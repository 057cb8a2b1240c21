// Stand-in for Minecraft's LiquidBlock: its fluid state is a source of its fluid; otherwise plain.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** getFluidState: a source of its fluid */
    @Override
    public FluidState m_5888_(BlockState state) {
        return new FluidState(fluid, state);
    }
}
