/*
 * Tracks a planted charge's fuse countdown and the two player ids needed to resolve it. arm
 * records the planter and attacker and asks WardService for a siege target; if there is one, it
 * logs a raid and alerts WardDefense. serverTick then runs on the server each tick, emitting smoke
 * and sounds. When the fuse runs out it removes the block, detonates through WardService and tells
 * the planter the outcome if they are online. The save and load pair keeps fuse, placer and
 * attacker, so a reloaded charge resumes its countdown.
 */
package dev.elsazo.item;

import dev.elsazo.CommonConfig;
import dev.elsazo.core.RaidLog;
import dev.elsazo.core.WardDefense;
import dev.elsazo.core.WardService;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.Identity;
import dev.elsazo.registry.ModBlockEntities;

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

/**
 * A planted siege charge: ticks its fuse down, then detonates server-side through
 * {@link WardService}.
 */
public class SiegeChargeBlockEntity extends BlockEntity {
    /**
     * -1 means no fuse is set; serverTick replaces any negative value with the configured length
     * on its next run.
     */
    private int fuse = -1;
    @Nullable private UUID placer;
    /**
     * Taken from Identity.uuid rather than from placer's source, and this is the id handed to
     * WardService for targeting and detonation.
     */
    @Nullable private UUID attacker;

    public SiegeChargeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SIEGE_CHARGE.get(), pos, state);
    }

    /** Called once when planted. The attacker is recorded now. */
    public void arm(ServerPlayer player) {
        this.fuse = CommonConfig.siegeChargeFuseTicks.get();
        this.placer = player.m_20148_();
        this.attacker = Identity.uuid(player);
        this.m_6596_();

        // Record the siege against the target's owner and notify its defenses.
        CoreRecord target = WardService.siegeTarget(player.f_8924_,
                player.m_9236_().m_46472_(), f_58858_.m_123341_() + 0.5, f_58858_.m_123343_() + 0.5, attacker);
        // With no target nothing is logged or alerted, yet the fuse still burns and the charge
        // still detonates.
        if (target != null) {
            RaidLog.log(player.f_8924_, target.owner, RaidLog.Type.SIEGE,
                    player.m_36316_().getName(), "", f_58858_);
            if (f_58857_ instanceof ServerLevel sl) {
                WardDefense.armed(player, sl, f_58858_, target);
            }
        }
    }

    public int fuse() { return fuse; }

    public static void serverTick(Level level, BlockPos pos, SiegeChargeBlockEntity be) {
        // Client-side copies return here, so effects and detonation happen only on the server.
        if (!(level instanceof ServerLevel sl)) return;

        // Loaded without a fuse (or never armed): arm on first tick.
        if (be.fuse < 0) be.fuse = CommonConfig.siegeChargeFuseTicks.get();

        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.8, z = pos.m_123343_() + 0.5;

        // The fuse smokes, and its ticking rises in pitch as it burns down.
        if (be.fuse % 2 == 0) {
            sl.m_8767_(ParticleTypes.f_123762_, x, y, z, 2, 0.08, 0.05, 0.08, 0.01);
        }
        if (be.fuse % 20 == 0) {
            // Pitch climbs from 1.0 toward 2.0; with a 200-tick fuse, at fuse 100 it is 1 +
            // 100/200 = 1.5.
            float pitch = 1.0f + (CommonConfig.siegeChargeFuseTicks.get() - be.fuse)
                    / (float) CommonConfig.siegeChargeFuseTicks.get();
            sl.m_5594_(null, pos, SoundEvents.f_12215_.m_203334_(),
                    SoundSource.BLOCKS, 1.5f, pitch);
            sl.m_8767_(ParticleTypes.f_123744_, x, y, z, 4, 0.1, 0.1, 0.1, 0.02);
        }
        // Ten ticks before detonation: a final warning sound.
        if (be.fuse == 10) {
            sl.m_5594_(null, pos, SoundEvents.f_12376_,
                    SoundSource.BLOCKS, 1.5f, 0.6f);
        }

        be.fuse--;
        // Decrementing before the check means a fuse of N gives N ticks of effects, and detonation
        // happens on the tick the fuse reaches 0.
        if (be.fuse > 0) return;

        // Detonate: the charge is spent either way.
        sl.m_7471_(pos, false);
        // An unset or offline placer yields null, which is passed on and skips the chat message.
        ServerPlayer placer = be.placer == null ? null : sl.m_7654_().m_6846_().m_11259_(be.placer);
        Component result = WardService.detonate(sl, pos, be.attacker, placer);

        // A null result means no target was hit, shown in gray; otherwise the detonation result is
        // shown in gold.
        if (placer != null) {
            placer.m_5661_(result == null
                            ? Component.m_237115_("message.elsazo.siege.no_target")
                                    .m_130940_(ChatFormatting.GRAY)
                            : result.m_6881_()
                                    .m_130940_(ChatFormatting.GOLD),
                    false);
        }
    }

    // ---- persistence ----
    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Fuse", fuse);
        // Placer and Attacker are written only when set, matching the load side, which reads
        // absent keys back as null.
        if (placer != null) tag.m_128362_("Placer", placer);
        if (attacker != null) tag.m_128362_("Attacker", attacker);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Fuse loads as -1, so the charge restarts with a full configured fuse.
        fuse = tag.m_128441_("Fuse") ? tag.m_128451_("Fuse") : -1;
        placer = tag.m_128403_("Placer") ? tag.m_128342_("Placer") : null;
        attacker = tag.m_128403_("Attacker") ? tag.m_128342_("Attacker") : null;
    }
}
