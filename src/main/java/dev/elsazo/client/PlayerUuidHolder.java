package dev.elsazo.client;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one UUID. Until it is set, isCurrentPlayer always returns false.
 */
public final class PlayerUuidHolder {

	@Nullable
	private static volatile UUID playerUuid;

	private PlayerUuidHolder() {
	}

	public static void setPlayerUuid(final UUID playerUuid) {
		PlayerUuidHolder.playerUuid = playerUuid;
	}

	/**
	 * @return {@code true} if the specified UUID is equal to the currently stored
	 *         UUID and if both are present.
	 */
	public static boolean isCurrentPlayer(@Nullable final UUID uuid) {
		// The volatile field is read once, so the null check and equals see the same value.
		var playerUuid = PlayerUuidHolder.playerUuid;
		return uuid != null && playerUuid != null && playerUuid.equals(uuid);
	}
}
