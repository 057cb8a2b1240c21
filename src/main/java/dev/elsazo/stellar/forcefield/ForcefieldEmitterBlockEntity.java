/*
 * Concrete forcefield entity for the emitter, built with the registered emitter type. Its link
 * hooks add or remove this position under the owner in ForcefieldManager, passing the level, while
 * the base class decides when each hook runs.
 */
package dev.elsazo.stellar.forcefield;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ForcefieldEmitterBlockEntity extends ForcefieldBlockEntity {
    public ForcefieldEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.EMITTER_BLOCK_ENTITY_TYPE.get(), pos, state);
    }

    @Override
    protected void linkToController() {
        ForcefieldManager.addForcefieldBlock(this.f_58857_, this.owner, this.f_58858_);
    }

    @Override
    protected void unlinkFromController() {
        ForcefieldManager.removeForcefieldBlock(this.f_58857_, this.owner, this.f_58858_);
    }
}
