package dev.elsazo.data;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Идентичность игрока: основной UUID и личности (#1..#N).
 * Основная личность — обычный UUID игрока. Личность #N сводится к стабильному производному UUID.
 */
public final class PlayerIdentity {
    private PlayerIdentity() {
    }

    /** Текущая личность игрока на сервере; вне сервера — собственный UUID. */
    public static UUID getPlayerUuid(Player player) {
        // On the server this returns the active persona, which may differ from the account UUID.
        return player instanceof ServerPlayer sp
            ? ZoneManager.get(sp.f_8924_).resolveId(sp.m_20148_())
            : player.m_20148_();
    }

    /** Личность [index] игрока. Основная (0) — основной UUID; N>0 — стабильный производный UUID. */
    public static UUID personaOf(UUID base, int index) {
        if (index <= 0) return base;
        // Name-based UUID of the base UUID plus index, so it is the same on every run. Changing
        // this text changes every derived UUID, and data saved under the old ones no longer
        // matches.
        return UUID.nameUUIDFromBytes((base + "#elsazo-persona-" + index).getBytes(StandardCharsets.UTF_8));
    }

    /** Онлайн-игрок по его текущей личности — или null, когда такого нет. */
    @Nullable
    public static ServerPlayer findPlayer(MinecraftServer server, UUID playerUuid) {
        // Matches on the current persona, so a player online under another persona is not found.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (getPlayerUuid(player).equals(playerUuid)) return player;
        }
        return null;
    }

    /** Имя для сообщений: ник + `#N` для не-основной личности; иначе первые 8 символов UUID. */
    public static String displayName(MinecraftServer server, UUID playerUuid) {
        ServerPlayer player = findPlayer(server, playerUuid);
        if (player != null) {
            int index = ZoneManager.get(server).activePersonaIndex(player.m_20148_());
            return player.m_36316_().getName() + (index > 0 ? "#" + index : "");
        }
        // Players not online show as the first eight characters of the UUID.
        return playerUuid.toString().substring(0, 8);
    }
}
