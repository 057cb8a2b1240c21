// Stand-in for Forge's FakePlayerFactory: plain, written from this mod's calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private static final Map<Object, FakePlayer> PLAYERS = new HashMap<>();

    /** One fake player per level and profile. */
    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(java.util.List.of(level, profile), k -> new FakePlayer(level, profile));
    }

    /** Forgets the fake players of a level (when it unloads). */
    public static synchronized void unloadLevel(ServerLevel level) { PLAYERS.keySet().removeIf(k -> ((java.util.List<?>) k).get(0) == level); }
}
