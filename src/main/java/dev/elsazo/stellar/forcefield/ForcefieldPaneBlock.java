/*
 * Block that forcefield panes are made of. Each override returns a fixed answer without reading
 * the state, level or position, so every pane behaves the same wherever it sits. isPane is how
 * ForcefieldEvents recognises a pane, by matching the block registered as PANE_BLOCK.
 */
package dev.elsazo.stellar.forcefield;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The block a forcefield is made of: immune to explosions and entities, never harvested and
 * never dropped.
 */
public class ForcefieldPaneBlock extends Block {
    public ForcefieldPaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public float getExplosionResistance(@NotNull BlockState state, @NotNull BlockGetter level,
                                        @NotNull BlockPos pos, @NotNull Explosion explosion) {
        return Float.MAX_VALUE;
    }

    /**
     * The empty body leaves the block in place when an explosion processes it, since nothing here
     * removes it.
     */
    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
    }

    @Override
    public boolean canDropFromExplosion(@NotNull BlockState state, @NotNull BlockGetter level,
                                        @NotNull BlockPos pos, @NotNull Explosion explosion) {
        return false;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return false;
    }

    @Override
    public @NotNull ItemStack getCloneItemStack(@NotNull BlockState state, @NotNull HitResult target,
                                                @NotNull BlockGetter level, @NotNull BlockPos pos,
                                                @NotNull Player player) {
        return ItemStack.f_41583_;
    }

    /** Hides faces between neighbouring panes. */
    @Override
    public boolean m_6104_(@NotNull BlockState state, @NotNull BlockState other, @NotNull Direction face) {
        // Example: facing another pane this returns true for that face; facing stone it defers to
        // the superclass.
        return other.m_60713_(this) || super.m_6104_(state, other, face);
    }

    @Override
    public boolean m_7420_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return true;
    }

    @Override
    public float m_7749_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return 1.0F;
    }

    public static boolean isPane(@Nullable BlockState state) {
        // A null state counts as not a pane, and PANE_BLOCK.get() needs the block registry filled,
        // so this is usable only after registration.
        return state != null && state.m_60713_(ModRegistry.PANE_BLOCK.get());
    }
}
