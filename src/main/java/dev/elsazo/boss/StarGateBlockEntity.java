package dev.elsazo.boss;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A gate block's entity: remembers who placed the gate and keeps the realm
 * portal above it in step with the events.
 *
 * The realm portal above the stone exists only while an event is open for
 * this kind of gate.
 */
public class StarGateBlockEntity extends BlockEntity {

  /**
   * Stays null for gates not placed by a player. Such gates are neither saved with an owner nor
   * re-registered on load.
   */
  @Nullable
  private UUID owner;

  public StarGateBlockEntity(BlockPos pos, BlockState state) {
    super(BossRegistry.GATE_BE.get(), pos, state);
  }

  @Nullable
  public UUID owner() {
    return owner;
  }

  public void setOwner(@Nullable UUID owner) {
    this.owner = owner;
    m_6596_();
  }

  // ----------------------------------------------------------------- ticking

  public static void serverTick(Level level, BlockPos pos, BlockState state, StarGateBlockEntity be) {
    // Every 10 ticks, staggered by position so gates don't all update together.
    if (!(level instanceof ServerLevel lvl) || (lvl.m_46467_() + pos.m_121878_()) % 10 != 0) {
      // The remainder may be negative for negative sums, but it still hits 0 exactly once every 10
      // ticks.
      return;
    }

    boolean celestial = StarGateBlock.isCelestial(state);
    if (RealmEvent.portalsOpenFor(celestial)) placePortal(lvl, pos, celestial);
    else clearPortal(lvl, pos);
  }

  static void placePortal(ServerLevel lvl, BlockPos gate, boolean celestial) {
    // Never tear a hole in somebody else's build: the two blocks above the
    // gate have to be air or already portal.
    BlockState want = BossRegistry.REALM_PORTAL.get().m_49966_()
      .m_61124_(RealmPortalBlock.CELESTIAL, celestial);
    // Both blocks are checked before any is written, so a portal is never left half placed.
    for (int i = 1; i <= 2; i++) {
      BlockState s = lvl.m_8055_(gate.m_6630_(i));
      if (!s.m_60795_() && !s.m_60713_(BossRegistry.REALM_PORTAL.get())) return;
    }
    for (int i = 1; i <= 2; i++) {
      // Only differing states are written. Flag 2 sends the change to clients without neighbour
      // updates.
      if (lvl.m_8055_(gate.m_6630_(i)) != want) {
        lvl.m_7731_(gate.m_6630_(i), want, 2);
      }
    }
  }

  static void clearPortal(ServerLevel lvl, BlockPos gate) {
    for (int i = 1; i <= 2; i++) {
      // Only portal blocks are removed; anything else above the gate is left untouched.
      if (lvl.m_8055_(gate.m_6630_(i)).m_60713_(BossRegistry.REALM_PORTAL.get())) {
        lvl.m_7731_(gate.m_6630_(i), Blocks.f_50016_.m_49966_(), 2);
      }
    }
  }

  // ----------------------------------------------------------------- lifecycle

  /**
   * On load, re-register an owned gate with the BossState.
   */
  @Override
  public void onLoad() {
    super.onLoad();
    // Unowned gates are skipped here; only gates with a saved owner are registered again.
    if (f_58857_ instanceof ServerLevel lvl && owner != null) {
      BossState.get(lvl.m_7654_()).putGate(lvl.m_46472_(), f_58858_, owner,
        StarGateBlock.isCelestial(m_58900_()));
    }
  }

  @Override
  protected void m_183515_(@NotNull CompoundTag tag) {
    super.m_183515_(tag);
    if (owner != null) tag.m_128362_("Owner", owner);
  }

  @Override
  public void m_142466_(@NotNull CompoundTag tag) {
    super.m_142466_(tag);
    // A missing tag reads back as no owner.
    owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
  }
}
