/*
 * Shows short coloured messages above the hotbar, each with a sound, and drops quick repeats.
 * Server players go through repeat(), which keeps each player's last message text and server tick
 * in LAST and drops an identical text within QUIET_TICKS; the entry is cleared at logout. Other
 * players get the text without sound or throttling.
 */
package dev.elsazo.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Permission feedback shown above the hotbar, with a sound.
 *
 * <p>An identical message is not sent to the same player twice within half a second.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class MessageThrottle {
	private record Last(String key, long tick) {}

	private static final Map<UUID, Last> LAST = TrackedCollections.registerMap(new HashMap<>());
	private static final int QUIET_TICKS = 10;

	private MessageThrottle() {}

	/**
	 * Messages are compared by their rendered text, so two components built differently but
	 * reading the same count as one. A dropped repeat keeps the stored tick: a text at tick 100
	 * and again at 105 is dropped (5 < 10), and again at 110 is sent.
	 */
	private static boolean repeat(ServerPlayer p, Component msg) {
		String key = msg.getString();
		long now = p.f_8924_.m_129921_();
		Last last = LAST.get(p.m_20148_());
		if (last != null && last.key.equals(key) && now - last.tick < QUIET_TICKS) return true;
		LAST.put(p.m_20148_(), new Last(key, now));
		return false;
	}

	private static void send(Player player, Component msg, ChatFormatting color, SoundEvent sound, float pitch) {
		if (player instanceof ServerPlayer p) {
			// When f_8906_ is null, nothing is sent and the throttle map is left unchanged,
			// because repeat() is never reached.
			if (p.f_8906_ == null || repeat(p, msg)) return;
			p.m_5661_(msg.m_6881_().m_130940_(color), true);
			p.m_6330_(sound, SoundSource.PLAYERS, 0.5f, pitch);
			return;
		}
		player.m_5661_(msg.m_6881_().m_130940_(color), true);
	}

	public static void sendError(Player p, Component msg) {
		send(p, msg, ChatFormatting.RED, SoundEvents.f_12209_.m_203334_(), 0.7f);
	}

	public static void sendSuccess(Player p, Component msg) {
		send(p, msg, ChatFormatting.GREEN, SoundEvents.f_12216_.m_203334_(), 1.6f);
	}

	/** Neither a denial nor a success: a state the player could do something about. */
	public static void isDuplicateMessage(Player p, Component msg) {
		send(p, msg, ChatFormatting.GOLD, SoundEvents.f_144243_, 1.2f);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		LAST.remove(event.getEntity().m_20148_());
	}
}
