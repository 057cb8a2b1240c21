/*
 * Defines the gate block for both gate kinds, told apart by the celestial flag. When a server
 * player places a gate, the placer's UUID goes into the gate's block entity and the gate is
 * registered in BossState. Replacing the block with a different one clears the portal above it,
 * and unregisters the gate unless the new block is also a gate. On the server, each gate's block
 * entity ticks through StarGateBlockEntity.serverTick, which opens or clears the portal; the
 * client side only draws particles.
 */
package dev.elsazo.boss;

import dev.elsazo.data.Identity;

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
 * The gate block.
 *
 * One class for both gates; {@link #celestial} picks which events open it and
 * the particles it shows.
 */
public class StarGateBlock extends BaseEntityBlock {

  /**
   * Fixed for each block instance; isCelestial reads it back from a state, and it is saved with
   * the gate's BossState registration.
   */
  public final boolean celestial;

  public StarGateBlock(boolean celestial, BlockBehaviour.Properties props) {
    super(props);
    this.celestial = celestial;
  }

  public static boolean isGate(BlockState s) {
    return s.m_60734_() instanceof StarGateBlock;
  }

  public static boolean isCelestial(BlockState s) {
    return s.m_60734_() instanceof StarGateBlock g && g.celestial;
  }

  @Override
  public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
    return RenderShape.MODEL;
  }

  @Override
  public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
    return new StarGateBlockEntity(pos, state);
  }

  @Override
  public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
    @NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
    // Client levels get no ticker; on the server the helper returns serverTick only when the
    // requested type is the gate entity type.
    return level.f_46443_ ? null :
      m_152132_(type, BossRegistry.GATE_BE.get(), StarGateBlockEntity::serverTick);
  }

  @Override
  public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                          @Nullable LivingEntity placer, @NotNull ItemStack stack) {
    super.m_6402_(level, pos, state, placer, stack);
    // A gate placed by anything other than a server player keeps a null owner and is never
    // registered, and onLoad also skips unowned gates.
    if (level instanceof ServerLevel lvl && placer instanceof ServerPlayer sp
      && level.m_7702_(pos) instanceof StarGateBlockEntity be) {
      be.setOwner(Identity.uuid(sp));
      BossState.get(lvl.m_7654_()).putGate(lvl.m_46472_(), pos, Identity.uuid(sp), celestial);
    }
  }

  @Override
  public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                       @NotNull BlockState newState, boolean moving) {
    // Skipped when only the state of the same block changes. Turning into the other gate kind
    // still clears the portal but keeps the BossState entry.
    if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel lvl) {
      // The gate is gone: the portal above it must not stay behind.
      StarGateBlockEntity.clearPortal(lvl, pos);
      if (!isGate(newState)) BossState.get(lvl.m_7654_()).removeGate(lvl.m_46472_(), pos);
    }
    super.m_6810_(state, level, pos, newState, moving);
  }

  @Override
  public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                          @NotNull RandomSource r) {
    double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_() + 1.02, cz = pos.m_123343_() + 0.5;
    if (!celestial) {
      // Plain gate: roughly one tick in three, one particle rises from a point within 0.4 of the
      // centre.
      if (r.m_188503_(3) == 0) {
        level.m_7106_(ParticleTypes.f_123810_,
          cx + (r.m_188500_() - 0.5) * 0.8, cy, cz + (r.m_188500_() - 0.5) * 0.8,
          0, 0.02 + r.m_188500_() * 0.03, 0);
      }
      return;
    }
    // Three points circling over the stone.
    float t = (level.m_46467_() % 80) / 80f * 6.2831855f;
    for (int i = 0; i < 3; i++) {
      float a = t + i * 6.2831855f / 3;
      Vector3f c = i == 1 ? new Vector3f(0.72f, 0.42f, 1f) : new Vector3f(1f, 0.82f, 0.35f);
      // Height bobs by 0.15 at twice the orbit rate, centred 0.3 below the base height.
      level.m_7106_(new DustParticleOptions(c, 0.9f),
        cx + Mth.m_14089_(a) * 0.85, cy - 0.3 + Mth.m_14031_(a * 2) * 0.15, cz + Mth.m_14031_(a) * 0.85,
        0, 0, 0);
    }
    // About one tick in four, a particle also rises from within 0.3 of the centre.
    if (r.m_188503_(4) == 0) {
      level.m_7106_(ParticleTypes.f_123810_,
        cx + (r.m_188500_() - 0.5) * 0.6, cy, cz + (r.m_188500_() - 0.5) * 0.6,
        0, 0.05, 0);
    }
  }
}
