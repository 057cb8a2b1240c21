// Stand-in for Minecraft's ServerBossEvent: plain, written from this mod's calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    /**
     * Unlike Minecraft, adding or removing a player here sends no boss bar packet.
     */
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /** addPlayer */
    public void m_6543_(ServerPlayer player) { players.add(player); }
    /** removePlayer */
    public void m_6539_(ServerPlayer player) { players.remove(player); }
    /** removeAllPlayers */
    public void m_7706_() { players.clear(); }
    /** getPlayers */
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableCollection(players); }
}
