/*
 * Defines a slim portal block that can stand only on a stargate, either directly or stacked on one
 * other portal block. Every gate lookup goes through gateBelow: the neighbour-update hook replaces
 * the block when no gate is found, and the contact hook passes a ServerPlayer, the gate position
 * and the CELESTIAL flag to RealmService.tryEnter. The flag starts false and also chooses between
 * coloured dust and drifting particles in the random display effect, which sometimes plays a
 * sound.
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
 * A walk-through trigger seated atop a stargate. Players stepping into it
 * try to enter the realm through the gate beneath.
 */
public class RealmPortalBlock extends Block {

    /** Selects the celestial particles and is passed on when a player enters. */
    public static final BooleanProperty CELESTIAL = BooleanProperty.m_61465_("celestial");

    /** A slim column in the middle of the block. */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 16, 13);

    public RealmPortalBlock(BlockBehaviour.Properties props) {
        super(props);
        // CELESTIAL has to be registered in the state definition below, or setting its default
        // here would have no property to set.
        m_49959_(f_49792_.m_61090_().m_61124_(CELESTIAL, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(CELESTIAL);
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                                        @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // Spans 3 to 13 of 16 on x and z at full height, so it is a 10/16-wide column used for
        // contact, not for blocking.
        return SHAPE;
    }

    // It never "collides" in terms of blocking movement, even though it has a shape (used for triggering).
    @Override
    public @NotNull VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level,
                                                 @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    /**
     * The stargate this portal serves: either directly below, or two below
     * when another portal block sits in between. Null if there is none.
     */
    static @Nullable BlockPos gateBelow(BlockGetter level, BlockPos pos) {
        // Only two layers are checked. A portal at y=65 over a gate at 64 returns 64, and a portal
        // at 66 above that one also returns 64. A portal at 67 matches neither test and returns
        // null.
        if (StarGateBlock.isGate(level.m_8055_(pos.m_7495_()))) return pos.m_7495_();
        if (level.m_8055_(pos.m_7495_()).m_60734_() instanceof RealmPortalBlock
                && StarGateBlock.isGate(level.m_8055_(pos.m_6625_(2))))
            return pos.m_6625_(2);
        return null;
    }

    /**
     * Every neighbour change runs the check again. If it finds no gate, the block is replaced with
     * Blocks.f_50016_'s default state, and otherwise the state stays unchanged.
     */
    @Override
    public @NotNull BlockState m_7417_(@NotNull BlockState state, @NotNull Direction dir,
                                           @NotNull BlockState other, @NotNull LevelAccessor level,
                                           @NotNull BlockPos pos, @NotNull BlockPos otherPos) {
        // Vanish once no gate is beneath.
        return gateBelow(level, pos) == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public void m_7892_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Entity entity) {
        // Acts only for a ServerPlayer, and only after the level flag and the two player checks
        // all come out false.
        if (level.f_46443_ || !(entity instanceof ServerPlayer sp) || sp.m_20159_() || sp.m_5833_()) return;
        BlockPos gate = gateBelow(level, pos);
        // The gate position, not the portal's own position, goes to tryEnter, so a stacked portal
        // enters through the same gate as the one beneath it.
        if (gate != null) RealmService.tryEnter(sp, gate, state.m_61143_(CELESTIAL));
    }

    // --- effects ------------------------------------------------------------

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull RandomSource r) {
        boolean celestial = state.m_61143_(CELESTIAL);
        // Two particles per call. x and z fall in [0.15, 0.85) of the block, so a draw of 0.5
        // gives pos + 0.5, and y covers the whole block height.
        for (int i = 0; i < 2; i++) {
            double x = pos.m_123341_() + 0.15 + r.m_188500_() * 0.70;
            double y = pos.m_123342_() + r.m_188500_();
            double z = pos.m_123343_() + 0.15 + r.m_188500_() * 0.70;
            if (celestial) {
                // Each dust particle picks one of the two colours at random and has no velocity,
                // while non-celestial particles rise at 0.03.
                Vector3f col = r.m_188499_() ? new Vector3f(1.0f, 0.8f, 0.3f) : new Vector3f(0.7f, 0.4f, 1.0f);
                level.m_7106_(new DustParticleOptions(col, 1.0f), x, y, z, 0.0, 0.0, 0.0);
            } else {
                level.m_7106_(ParticleTypes.f_123810_, x, y, z, 0.0, 0.03, 0.0);
            }
        }
        // The sound has a 1-in-12 chance per call and plays at the block centre, with pitch
        // between 0.6 and 1.0.
        if (r.m_188503_(12) == 0) {
            level.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    SoundEvents.f_144243_, SoundSource.BLOCKS, 0.5f, 0.6f + r.m_188501_() * 0.4f, false);
        }
    }

    @Override
    public @NotNull ItemStack m_7397_(@NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull BlockState state) {
        return ItemStack.f_41583_;
    }
}
