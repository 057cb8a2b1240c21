package dev.elsazo.core;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Fuel warnings sent to a core's owner, each with a gold prefix and a sound.
 */
public final class FuelMessages {
	private FuelMessages() {}

	/** Whether a core should speak at all; a missing record counts as allowing it. */
	public static boolean enabled(MinecraftServer server, UUID owner) {
		ZoneState core = ZoneManager.get(server).getZone(owner);
		// An owner with no core record still gets warnings.
		return core == null || core.fuelAlerts;
	}

	/** Warns the owner, if they are online and alerting is switched on for them. */
	public static boolean sendFuelMessage(MinecraftServer server, UUID owner, Component message) {
		// Returns false when nothing was shown, either because alerts are off or because the owner
		// is offline.
		if (!enabled(server, owner)) return false;
		ServerPlayer p = PlayerIdentity.findPlayer(server, owner);
		if (p == null) return false;
		p.m_213846_(Component.m_237115_("message.elsazo.fuel.prefix").m_130940_(ChatFormatting.GOLD)
			.m_7220_(message.m_6881_().m_130940_(ChatFormatting.YELLOW)));
		p.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.BLOCKS, 0.7f, 0.8f);
		return true;
	}
}
