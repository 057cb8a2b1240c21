package dev.elsazo.core;

import net.minecraft.server.level.ServerPlayer;

/**
 * Undoes a client's predicted change after the server refused it.
 */
public final class MenuSync {
	private MenuSync() {}

	/** Re-sends the player's inventory, and any open container, on the next server task. */
	public static void refreshMenu(ServerPlayer player) {
		player.f_8924_.execute(() -> {
			player.f_36095_.m_150429_();
			// The open container is re-sent only if it is not the inventory's own menu, so that
			// menu is not sent twice.
			if (player.f_36096_ != player.f_36095_) player.f_36096_.m_150429_();
		});
	}
}
