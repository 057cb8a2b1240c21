/*
 * A block with two variants, chosen by hasRing, each backed by a RealmBlockEntity. When a server
 * player places it, that player's UUID is stored as the block entity's owner and registered with
 * BossSaveData under the dimension, position and variant. When the block is replaced by a
 * different block, the portal column above is cleared, and the saved entry is dropped unless the
 * replacement is also a RealmBlock. Block-entity ticking is delegated to RealmBlockEntity.tick,
 * and the random display callback draws the particles.
 */
package dev.elsazo.boss;

import dev.elsazo.data.PlayerIdentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The EMC Stargate block, in an active and a dormant variant.
 */
public class RealmBlock extends BaseEntityBlock {
    /** true = the active stargate, false = the dormant one. */
    public final boolean hasRing;

    public RealmBlock(boolean hasRing, BlockBehaviour.Properties properties) {
        super(properties);
        this.hasRing = hasRing;
    }

    public static boolean isRealmBlock(BlockState state) {
        return state.m_60734_() instanceof RealmBlock;
    }

    /** True when the stargate is the active variant. */
    public static boolean isActiveRealmBlock(BlockState state) {
        // Checks the block behind the state, so both variants pass isRealmBlock but only the one
        // with hasRing passes here.
        return state.m_60734_() instanceof RealmBlock realm && realm.hasRing;
    }

    @Override
    @NotNull
    public RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new RealmBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state,
                                                                  @NotNull BlockEntityType<T> type) {
        // Returns no ticker when level.f_46443_ is true, so RealmBlockEntity.tick only runs on
        // levels where that flag is false.
        return level.f_46443_
                ? null
                : m_152132_(type, BossRegistry.stargateBlockEntity.get(), (lvl, p, s, be) ->
                        RealmBlockEntity.tick(lvl, p, s, be));
    }

    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                        @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);

        // Both checks must pass, so a placement with no ServerPlayer as placer leaves the block
        // with no owner and no saved entry.
        if (!(level instanceof ServerLevel serverLevel) || !(placer instanceof ServerPlayer player)) {
            return;
        }

        if (!(level.m_7702_(pos) instanceof RealmBlockEntity realmBlock)) {
            return;
        }

        realmBlock.setOwnerId(PlayerIdentity.getPlayerUuid(player));
        // The saved entry is keyed by dimension and position and carries the same owner UUID as
        // the block entity, plus this variant's flag.
        BossSaveData.get(serverLevel.m_7654_())
                .track(serverLevel.m_46472_(), pos, PlayerIdentity.getPlayerUuid(player), this.hasRing);
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean isMoving) {
        // Runs only when the block itself changes, not on a state change within the same block.
        // Swapping active for dormant still clears the portal column.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            RealmBlockEntity.clearStructure(serverLevel, pos);
            // A swap between RealmBlock variants keeps the saved entry, so only removal or
            // replacement by another block untracks the position.
            if (!isRealmBlock(newState)) {
                BossSaveData.get(serverLevel.m_7654_())
                        .untrack(serverLevel.m_46472_(), pos);
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    // --- animation ----------
    // The active stargate has three motes (two gold, one violet) circling it
    // on an 80-tick cycle plus occasional end rods; the dormant one only
    // sparse end rods.

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        // Particle origin: the horizontal centre of the block, just above its top face.
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 1.02;
        double cz = pos.m_123343_() + 0.5;
        if (!hasRing) {
            // Not every tick: a dormant gate should read quiet.
            if (random.m_188503_(3) == 0) {
                // Random offset up to 0.4 either side on x and z, rising at 0.02 to 0.05.
                level.m_7106_(ParticleTypes.f_123810_,
                        cx + (random.m_188500_() - 0.5) * 0.8, cy,
                        cz + (random.m_188500_() - 0.5) * 0.8,
                        0, 0.02 + random.m_188500_() * 0.03, 0);
            }
            return;
        }
        // Game time maps to one full turn every 80 ticks. For example, tick 20 gives 20/80 × 2π =
        // π/2, a quarter turn.
        float phase = (level.m_46467_() % 80L) / 80.0f * (float) (Math.PI * 2);
        for (int i = 0; i < 3; i++) {
            // Offsets of 2π/3 space the three motes 120 degrees apart.
            float a = phase + i * (float) (Math.PI * 2) / 3f;
            // the second mote is violet, the others gold
            Vector3f colour = i == 1 ? new Vector3f(0.72f, 0.42f, 1f) : new Vector3f(1f, 0.82f, 0.35f);
            // Orbit radius is 0.85. The height swings ±0.15 around cy − 0.3 at twice the angle, so
            // each mote bobs twice per lap.
            level.m_7106_(new DustParticleOptions(colour, 0.9f),
                    cx + Mth.m_14089_(a) * 0.85, cy - 0.3 + Mth.m_14031_(a * 2) * 0.15,
                    cz + Mth.m_14031_(a) * 0.85, 0, 0, 0);
        }
        // About one call in four adds the dormant gate's particle type, with a tighter ±0.3 spread
        // and a fixed rise of 0.05.
        if (random.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_123810_,
                    cx + (random.m_188500_() - 0.5) * 0.6, cy,
                    cz + (random.m_188500_() - 0.5) * 0.6,
                    0, 0.05, 0);
        }
    }
}
