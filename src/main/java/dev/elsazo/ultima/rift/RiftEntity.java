/*
 * Portal entity that moves server players into the rift for a short window after it appears. It
 * has no physics or gravity and persists no data. On each server tick it closes once either its
 * own tick count or the world time since its first tick passes 100. After a four-tick grace
 * period, each live player touching its box who is not on exit cooldown is passed to
 * RiftManager.enterRift. Each player can enter at most once per 20 ticks.
 */
package dev.elsazo.ultima.rift;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

/**
 * A short-lived rift portal. For up to 100 ticks it sends living server players inside its
 * box into the rift, then removes itself.
 */
public class RiftEntity extends Entity {
    /**
     * Game time of each player's last entry, keyed by entity UUID, used for the 20-tick spacing.
     */
    private final Map<UUID, Long> lastTickByPlayer = new HashMap<>();
    /**
     * -1 means not yet ticked on the server; set from world game time on the first server tick.
     */
    private long firstTick = -1;

    public RiftEntity(EntityType<? extends RiftEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the portal fixed where it was spawned.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All timing and teleporting happen on the server; the client copy only ticks the base
        // entity.
        if (this.m_9236_().f_46443_) {
            return;
        }
        long now = this.m_9236_().m_46467_();
        if (firstTick < 0) {
            firstTick = now;
        }
        // Two clocks are checked so the portal still closes if its tick count stalls. For example,
        // with firstTick at 1000 the portal is removed at game time 1101, since 101 is more than
        // 100.
        if (this.f_19797_ > 100 || now - firstTick > 100) {
            // The portal closes after 100 ticks.
            this.m_146870_();
            return;
        }
        // Nobody is taken during the first four ticks.
        if (this.f_19797_ < 4) return;
        // Players whose box meets the portal's box grown by 0.1 on every side, limited to living
        // ones.
        for (ServerPlayer player : this.m_9236_().m_6443_(ServerPlayer.class,
                this.m_20191_().m_82400_(0.1), LivingEntity::m_6084_)) {
            // Players on exit cooldown are skipped without recording a time, so they can enter as
            // soon as the cooldown ends.
            if (RiftManager.isOnExitCooldown(player)) {
                continue;
            }
            // At most one entry per player every 20 ticks.
            Long last = lastTickByPlayer.get(player.m_20148_());
            // For example, a player who entered at game time 40 is ignored at 59, since 19 is less
            // than 20, and taken again at 60.
            if (last == null || now - last >= 20) {
                lastTickByPlayer.put(player.m_20148_(), now);
                RiftManager.enterRift(player, this);
            }
        }
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        // 16384 is 128 squared, so the client draws the portal within 128 blocks.
        return distance < 16384.0;
    }

    /**
     * Nothing is read or written here, so firstTick and the entry map start fresh whenever the
     * entity is loaded.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {}

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {}

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet, so the client can create this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
