/*
 * Provides a thin, walk-through portal column that must stand on a realm block, either directly or
 * on top of one other such column. Neighbour updates keep checking that support and turn the block
 * into air once it is gone. On the server, a player who touches the block is passed to the realm
 * teleport, along with the support position and the CELESTIAL state value. On the client, that
 * same value picks the look of the idle particles.
 */
package dev.elsazo.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A portal block standing on a realm block. Players walking into it are sent through the realm teleport.
 * It has no collision and disappears when it loses its support.
 */
public class CelestialBlock extends Block {

    /**
     * Defaults to false in the constructor; its value is handed to the realm teleport on contact
     * and also switches the particle style.
     */
    public static final BooleanProperty CELESTIAL = BooleanProperty.m_61465_("celestial");

    /**
     * A 10 by 10 pixel column centred in the block and the full 16 pixels tall, used as the
     * outline while collision stays empty.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3.0, 0.0, 3.0, 13.0, 16.0, 13.0);

    public CelestialBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(CELESTIAL, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(CELESTIAL);
    }

    @Override public @NotNull VoxelShape m_5940_(@NotNull BlockState s, @NotNull BlockGetter level, @NotNull BlockPos p, @NotNull CollisionContext ctx) {
        return SHAPE;
    }

    @Override public @NotNull VoxelShape m_5939_(@NotNull BlockState s, @NotNull BlockGetter level, @NotNull BlockPos p, @NotNull CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    @Override public @NotNull BlockState m_7417_(@NotNull BlockState s, @NotNull Direction dir, @NotNull BlockState n, @NotNull LevelAccessor level, @NotNull BlockPos p, @NotNull BlockPos np) {
        // Runs on every neighbour change: if findSupport no longer finds a realm block the state
        // becomes air, so knocking out the block underneath removes the portal.
        return findSupport(level, p) == null ? Blocks.f_50016_.m_49966_() : s;
    }

    // the realm block directly below, or the one two below when stacked on another of these blocks
    static @Nullable BlockPos findSupport(BlockGetter level, BlockPos pos) {
        // Example: a block at y=65 above a realm block at y=64 gets 64 back; a block at y=66 on
        // another of these at 65 on the realm block at 64 also gets 64. A third block stacked at
        // 67 finds nothing and turns to air on its next update.
        if (RealmBlock.isRealmBlock(level.m_8055_(pos.m_7495_()))) return pos.m_7495_();
        if (level.m_8055_(pos.m_7495_()).m_60734_() instanceof CelestialBlock
                && RealmBlock.isRealmBlock(level.m_8055_(pos.m_6625_(2)))) {
            return pos.m_6625_(2);
        }
        return null;
    }

    @Override public void m_7892_(@NotNull BlockState s, @NotNull Level level, @NotNull BlockPos pos, @NotNull Entity e) {
        // Teleporting is server-side work, so the client ignores contact.
        if (level.f_46443_) return;
        // Only server players react, and not while riding something or in spectator mode.
        if (!(e instanceof ServerPlayer player) || player.m_20159_() || player.m_5833_()) return;
        BlockPos support = findSupport(level, pos);
        // Nothing happens if the support has vanished before the block itself has updated away.
        if (support != null) RealmTeleport.useRealmBlock(player, support, s.m_61143_(CELESTIAL));
    }

    @Override public void m_214162_(@NotNull BlockState s, @NotNull Level level, @NotNull BlockPos pos, @NotNull RandomSource rand) {
        boolean paid = s.m_61143_(CELESTIAL);
        // Two particles per call, placed between 0.15 and 0.85 across the block in x and z and
        // anywhere in its height.
        for (int i = 0; i < 2; i++) {
            double x = pos.m_123341_() + 0.15 + rand.m_188500_() * 0.7;
            double y = pos.m_123342_() + rand.m_188500_();
            double z = pos.m_123343_() + 0.15 + rand.m_188500_() * 0.7;
            if (paid) {
                // A coin flip between two dust colours when the state flag is set.
                level.m_7106_(new DustParticleOptions(rand.m_188499_()
                        ? new Vector3f(1.0f, 0.8f, 0.3f) : new Vector3f(0.7f, 0.4f, 1.0f), 1.0f), x, y, z, 0, 0, 0);
            } else {
                // When the flag is clear, a different particle is used, rising slowly at 0.03 per
                // tick.
                level.m_7106_(ParticleTypes.f_123810_, x, y, z, 0, 0.03, 0);
            }
        }
        // About one call in 12 plays a sound at half volume, with a pitch between 0.6 and 1.0.
        if (rand.m_188503_(12) == 0) {
            level.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    SoundEvents.f_144243_, SoundSource.BLOCKS, 0.5f, 0.6f + rand.m_188501_() * 0.4f, false);
        }
    }

    @Override public @NotNull ItemStack m_7397_(@NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull BlockState state) {
        // Picking the block gives an empty stack, so it can't be copied into an inventory this
        // way.
        return ItemStack.f_41583_;
    }
}
