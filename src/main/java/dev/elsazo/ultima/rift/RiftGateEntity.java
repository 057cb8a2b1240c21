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

/** Short-lived gate that sends players who touch it into the Rift. It is not saved. */
public class RiftGateEntity extends Entity {

	/**
	 * Level time at which each player was last sent in, keyed by UUID. Entries are never removed,
	 * but the map lives only as long as the gate.
	 */
	private final Map<UUID, Long> bounced = new HashMap<>();
	/**
	 * Stays -1 until the first server tick, which sets it from level time.
	 */
	private long openedAt = -1;

	public RiftGateEntity(EntityType<? extends RiftGateEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
		this.m_20242_(true);
	}

	@Override
	protected void m_8097_() {}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_9236_().f_46443_) return;
		long now = m_9236_().m_46467_();
		if (openedAt < 0) openedAt = now;
		// The gate closes after 100 ticks.
		if (f_19797_ > 100 || now - openedAt > 100) {
			m_146870_();
			return;
		}
		if (f_19797_ < 4) return; // short delay before the gate starts taking players
		// Anyone touching the gate is sent in, at most once per 20 ticks, unless they just left.
		for (ServerPlayer p : m_9236_().m_6443_(ServerPlayer.class,
				m_20191_().m_82400_(0.1D), LivingEntity::m_6084_)) {
			if (RiftService.justLeft(p)) continue;
			Long last = bounced.get(p.m_20148_());
			// Without this 20-tick gap, a player standing in the gate would be sent in on every
			// tick.
			if (last != null && now - last < 20) continue;
			bounced.put(p.m_20148_(), now);
			RiftService.enter(p, this);
		}
	}

	@Override public boolean m_6087_() { return false; }
	@Override public boolean m_6094_() { return false; }
	@Override public boolean m_142391_() { return false; }
	@Override public boolean m_6783_(double dist) { return dist < 16384.0D; }
	@Override protected void m_7378_(@NotNull CompoundTag tag) {}
	@Override protected void m_7380_(@NotNull CompoundTag tag) {}

	@Override
	public @NotNull Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
