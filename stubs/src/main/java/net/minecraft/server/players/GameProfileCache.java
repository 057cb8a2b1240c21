// Stand-in for Minecraft's GameProfileCache: plain, written from this mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The profiles of players seen on this server, by id and by name. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    /** add */
    public void m_10991_(GameProfile p) {
        if (p.getId() != null) byId.put(p.getId(), p);
        if (p.getName() != null) byName.put(p.getName().toLowerCase(java.util.Locale.ROOT), p);
    }
    /** get(name) */
    public Optional<GameProfile> m_10996_(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(java.util.Locale.ROOT))); }
    /** get(id) */
    public Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
