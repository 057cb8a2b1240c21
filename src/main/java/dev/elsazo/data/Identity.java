package dev.elsazo.data;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A player's <em>identity</em>: the persona they currently play as, which is
 * not necessarily their account UUID. Keyed mod data uses the UUID returned here.
 */
public final class Identity {
    private Identity() {}

    /**
     * Who {@code player} is, to us.
     *
     * <p>Server side it consults the persona registry. Client side it falls back
     * to the player's own UUID.
     */
    public static UUID uuid(Player player) {
        // Each server-side call looks the persona up in the registry.
        return player instanceof ServerPlayer sp
            ? EmcRegistry.get(sp.f_8924_).personaOf(sp.m_20148_())
            : player.m_20148_();
    }

    /** The UUID of persona {@code index} of {@code real}; index 0 or below is the account itself. Deterministic, never stored. */
    public static UUID persona(UUID real, int index) {
        // A name-based UUID is deterministic, so the same account and index always give the same
        // persona. Changing the string format would orphan every persona-keyed record.
        return index <= 0 ? real
            : UUID.nameUUIDFromBytes((real + "#elsazo-persona-" + index).getBytes(StandardCharsets.UTF_8));
    }

    /** The online player currently BEING that identity, if any. Linear scan. */
    public static @Nullable ServerPlayer find(MinecraftServer server, UUID identity) {
        // Each player's identity is resolved through uuid(), costing one registry lookup per
        // online player.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (uuid(p).equals(identity)) return p;
        return null;
    }

    /** A display name for {@code identity}: the online player's name plus {@code #n}
     *  for a persona, or the first 8 characters of the UUID when offline. */
    public static String name(MinecraftServer server, UUID identity) {
        ServerPlayer p = find(server, identity);
        if (p != null) {
            int n = EmcRegistry.get(server).personaIndex(p.m_20148_());
            // This uses the account UUID, the same one uuid() resolves. Index 2 shows as "Name#2".
            return p.m_36316_().getName() + (n > 0 ? "#" + n : "");
        }
        String id = identity.toString();
        // For example, 123e4567-e89b-... shows as "123e4567".
        return id.substring(0, 8);
    }

}
