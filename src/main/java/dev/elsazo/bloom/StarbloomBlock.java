/*
 * Defines the placed Starbloom block, whose tier is mirrored in the LEVEL block-state property and
 * in StarbloomBlockEntity. Placement reads the tier from the item's NBT into the state. On the
 * server, placement also stamps the owner on the block entity and registers the position in
 * BloomSavedData. Replacement by a different block unregisters it. Right-clicking on the server
 * hands the player and block entity to StarbloomLogic.sendSync. Random display ticks spawn
 * particles tinted by the tier.
 */
package dev.elsazo.bloom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A placed Starbloom. Its level is kept in the block state and in {@link StarbloomBlockEntity};
 * placement and removal are recorded in {@link BloomSavedData}, and using it opens the upgrade
 * screen ({@link StarbloomLogic#sendSync}).
 */
public class StarbloomBlock extends Block implements EntityBlock {
    /**
     * Ranges from 1 to MAX_LEVEL (10), so every state value is a valid index into the level
     * tables.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.m_61631_("level", 1, StarbloomLevel.MAX_LEVEL);
    /**
     * A pillar in 1/16 units spanning 3 to 13 on x and z and the full height on y, centred in the
     * block.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 16, 13);

    public StarbloomBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The default state uses level 1, the lowest value the property allows.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LEVEL, 1));
    }

    @Override
    protected void m_7926_(@NotNull final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LEVEL);
    }

    @Override
    public BlockState m_5573_(@NotNull final BlockPlaceContext context) {
        // Items without a level place at 1. Out-of-range tags are clamped by
        // StarbloomLevel.getLevel.
        return this.m_49966_().m_61124_(LEVEL, StarbloomLevel.getLevel(context.m_43722_()));
    }

    @NotNull
    @Override
    public VoxelShape m_5940_(@NotNull final BlockState state, @NotNull final BlockGetter level,
                              @NotNull final BlockPos pos, @NotNull final CollisionContext context) {
        // The same shape is used at every level.
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull final BlockPos pos, @NotNull final BlockState state) {
        return new StarbloomBlockEntity(pos, state);
    }

    @NotNull
    @Override
    public RenderShape m_7514_(@NotNull final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6402_(@NotNull final Level level, @NotNull final BlockPos pos, @NotNull final BlockState state,
                        @Nullable final LivingEntity placer, @NotNull final ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // All three checks must pass: a server level, a server player as placer, and a block
        // entity already present. Placement by anything else records nothing.
        if (level instanceof final ServerLevel serverLevel && placer instanceof final ServerPlayer player
                && serverLevel.m_7702_(pos) instanceof final StarbloomBlockEntity blockEntity) {
            final int starLevel = StarbloomLevel.getLevel(stack);
            // The same PlayerIdentity UUID goes to the block entity and to BloomSavedData, so the
            // two records name the same owner.
            blockEntity.setOwner(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player), player.m_36316_().getName(), starLevel);
            BloomSavedData.get(serverLevel.m_7654_())
                    .put(serverLevel.m_46472_(), pos, dev.elsazo.data.PlayerIdentity.getPlayerUuid(player), starLevel);
        }
    }

    @Override
    public void m_6810_(@NotNull final BlockState state, @NotNull final Level level, @NotNull final BlockPos pos,
                        @NotNull final BlockState newState, final boolean moving) {
        // Skips changes that keep the same block, such as the LEVEL update done by setOwner, so a
        // tier change does not unregister the bloom.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof final ServerLevel serverLevel) {
            BloomSavedData.get(serverLevel.m_7654_()).remove(serverLevel.m_46472_(), pos);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @NotNull
    @Override
    public InteractionResult m_6227_(@NotNull final BlockState state, @NotNull final Level level, @NotNull final BlockPos pos,
                                     @NotNull final Player player, @NotNull final InteractionHand hand,
                                     @NotNull final BlockHitResult result) {
        // The client returns SUCCESS so the hand swings. The server sends the state that opens
        // the upgrade screen.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Nothing is sent if the block entity is missing or the player is not a server player.
        if (player instanceof final ServerPlayer serverPlayer && level.m_7702_(pos) instanceof final StarbloomBlockEntity blockEntity) {
            StarbloomLogic.sendSync(serverPlayer, blockEntity);
        }
        // The server reports CONSUME whether or not the screen was opened.
        return InteractionResult.CONSUME;
    }

    // Idle particles: dust tinted by the level colour, plus end rod sparks from level 7 up.
    @Override
    public void m_214162_(@NotNull final BlockState state, @NotNull final Level level,
                          @NotNull final BlockPos pos, @NotNull final RandomSource random) {
        final int starLevel = state.m_61143_(LEVEL);
        // The chance is (2 + level) in 12. Level 1 continues on 3 of 12 calls, and level 10 always
        // continues because every roll is below 12.
        if (random.m_188503_(12) >= 2 + starLevel) {
            return; // Higher levels sparkle more often.
        }
        final int color = StarbloomLevel.getParticleColor(starLevel);
        // Splits 0xRRGGBB into 0 to 1 floats. Example: 0xFFD54A gives 1.0, about 0.835 and about
        // 0.290, at particle scale 0.8.
        final DustParticleOptions dust = new DustParticleOptions(
                new Vector3f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f),
                0.8f);
        // Dust spawns on a ring of radius 0.25 to 0.45 around the block centre, 0.7 to 1.2 blocks
        // up, with a slight upward velocity.
        final double angle = random.m_188500_() * Math.PI * 2.0;
        final double radius = 0.25 + random.m_188500_() * 0.2;
        level.m_7106_(dust,
                pos.m_123341_() + 0.5 + Math.cos(angle) * radius,
                pos.m_123342_() + 0.7 + random.m_188500_() * 0.5,
                pos.m_123343_() + 0.5 + Math.sin(angle) * radius,
                0.0, 0.02, 0.0);
        // A quarter of the calls that pass the first roll add a second particle at the top centre,
        // with small random sideways drift.
        if (starLevel >= 7 && random.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_123810_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.85,
                    pos.m_123343_() + 0.5,
                    (random.m_188500_() - 0.5) * 0.04,
                    0.03,
                    (random.m_188500_() - 0.5) * 0.04);
        }
    }
}
