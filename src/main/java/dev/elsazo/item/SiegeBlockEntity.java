package dev.elsazo.item;

import dev.elsazo.CommonConfig;
import dev.elsazo.core.RaidLog;
import dev.elsazo.core.WardDefense;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.BlockEntityRegistry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The armed Siege Charge. Counts down, then runs the siege hit. */
public class SiegeBlockEntity extends BlockEntity {

    /**
     * -1 means no fuse yet. On its first run the ticker then starts a full configured fuse.
     */
    private int fuseTicks = -1; // -1 = not armed yet
    @Nullable private UUID placerId;
    /** Canonical attacker identity, used for the siege hit when the fuse runs out. */
    @Nullable private UUID attackerId;

    public SiegeBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.siegeChargeBlockEntity.get(), pos, state);
    }

    /** Arm with a fresh fuse. */
    public void arm(ServerPlayer placer) {
        this.fuseTicks = CommonConfig.siegeChargeFuseTicks.get();
        this.placerId = placer.m_20148_();
        // placerId is only used to find the online player for the result message. attackerId is
        // what the siege hit is given.
        this.attackerId = PlayerIdentity.getPlayerUuid(placer);
        m_6596_();
        // Raid log: a siege was launched against whoever's ward covers the target.
        ZoneState z = WardGuard.findSiegeTarget(placer.f_8924_, placer.m_9236_().m_46472_(),
                f_58858_.m_123341_() + 0.5, f_58858_.m_123343_() + 0.5,
                attackerId);
        // With no ward in reach the charge still arms, but nothing is logged and no zap is queued.
        if (z != null) {
            RaidLog.log(placer.f_8924_, z.ownerId, RaidLog.EventType.SIEGE,
                    placer.m_36316_().getName(), "", f_58858_);
            // Let the target ward's defense react to the charge.
            if (f_58857_ instanceof ServerLevel sl) {
                WardDefense.queueZap(placer, sl, f_58858_, z);
            }
        }
    }

    public int getFuseTicks() {
        return fuseTicks;
    }

    /** Ticker. Plays a building fizz + smoke, then detonates when the fuse runs out. */
    public static void tickSiege(Level level, BlockPos pos, SiegeBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        // Covers a charge that was never armed, or that was loaded without a Fuse tag. Such a
        // charge may have no placer or attacker.
        if (be.fuseTicks < 0) be.fuseTicks = CommonConfig.siegeChargeFuseTicks.get();

        double px = pos.m_123341_() + 0.5, py = pos.m_123342_() + 0.8, pz = pos.m_123343_() + 0.5;
        // Fuse spark + rising smoke.
        if (be.fuseTicks % 2 == 0) {
            sl.m_8767_(ParticleTypes.f_123762_, px, py, pz, 2, 0.08, 0.05, 0.08, 0.01);
        }
        if (be.fuseTicks % 20 == 0) {
            // Rising fizz as it's about to go.
            float pitch = 1.0f + (float) (CommonConfig.siegeChargeFuseTicks.get() - be.fuseTicks) / CommonConfig.siegeChargeFuseTicks.get();
            sl.m_5594_(null, pos, SoundEvents.f_12215_.m_203334_(), SoundSource.BLOCKS, 1.5f, pitch);
            sl.m_8767_(ParticleTypes.f_123744_, px, py, pz, 4, 0.1, 0.1, 0.1, 0.02);
        }
        // Plays once, 10 ticks before detonation.
        if (be.fuseTicks == 10) {
            sl.m_5594_(null, pos, SoundEvents.f_12376_, SoundSource.BLOCKS, 1.5f, 0.6f);
        }

        // The decrement comes before the check, so a fuse of N goes off on the Nth tick call. A
        // fuse of 100 counts 100 down to 1, then detonates.
        be.fuseTicks--;
        if (be.fuseTicks > 0) return;

        // Detonate.
        sl.m_7471_(pos, false);
        // The block is already removed here. A null result means there was no target, and the
        // placer is told so in gray.
        ServerPlayer placer = be.placerId == null ? null : sl.m_7654_().m_6846_().m_11259_(be.placerId);
        // Run the hit even if the placer is offline; placer may be null.
        Component result = WardGuard.siegeHit(sl, pos, be.attackerId, placer);
        if (placer != null) {
            placer.m_5661_(result == null
                    ? Component.m_237115_("message.elsazo.siege.no_target").m_130940_(ChatFormatting.GRAY)
                    : result.m_6881_().m_130940_(ChatFormatting.GOLD), false);
        }
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Fuse", fuseTicks);
        if (placerId != null) tag.m_128362_("Placer", placerId);
        if (attackerId != null) tag.m_128362_("Attacker", attackerId);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Fuse tag restores -1, so the ticker restarts a full fuse instead of detonating
        // at once.
        fuseTicks = tag.m_128441_("Fuse") ? tag.m_128451_("Fuse") : -1;
        placerId = tag.m_128403_("Placer") ? tag.m_128342_("Placer") : null;
        attackerId = tag.m_128403_("Attacker") ? tag.m_128342_("Attacker") : null;
    }
}
