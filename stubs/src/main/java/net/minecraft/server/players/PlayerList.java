// Stand-in for Minecraft's PlayerList: real behaviour, written from this mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    /** players */
    private final List<ServerPlayer> f_11196_ = new ArrayList<>();

    /** broadcast: sends a packet to every player of the dimension within the radius, but the one
     *  excluded (the mod's camouflage mixin hooks here). */
    public void broadcast(@Nullable Player except, double x, double y, double z, double radius,
                          ResourceKey<Level> dimension, Packet<?> packet) {
        for (ServerPlayer player : f_11196_) {
            if (player == except || player.m_9236_().m_46472_() != dimension) {
                continue;
            }
            double dx = x - player.m_20185_();
            double dy = y - player.m_20186_();
            double dz = z - player.m_20189_();
            if (dx * dx + dy * dy + dz * dz < radius * radius) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }
    /** server */
    private final net.minecraft.server.MinecraftServer f_11195_;
    public PlayerList(net.minecraft.server.MinecraftServer server) { this.f_11195_ = server; }
    /** getServer */
    public net.minecraft.server.MinecraftServer m_7873_() { return f_11195_; }
    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return f_11196_; }
    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(java.util.UUID id) {
        for (ServerPlayer p : f_11196_) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : f_11196_) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    /** getPlayerCount */
    public int m_11309_() { return f_11196_.size(); }
    /** getMaxPlayers */
    public int m_11310_() { return 20; }
    /** getViewDistance */
    public int m_11312_() { return 10; }
    /** getPlayerNamesArray */
    public String[] m_11291_() { return f_11196_.stream().map(p -> p.m_36316_().getName()).toArray(String[]::new); }
    /** isOp */
    public boolean m_11303_(com.mojang.authlib.GameProfile profile) { return ops.contains(profile.getId()); }
    /**
     * Unlike Minecraft, operators are kept only in this in-memory set, never saved to or read from
     * the server's ops list.
     */
    private final java.util.Set<java.util.UUID> ops = new java.util.HashSet<>();
    /** op */
    public void m_5749_(com.mojang.authlib.GameProfile profile) { ops.add(profile.getId()); }
    /** deop */
    public void m_5750_(com.mojang.authlib.GameProfile profile) { ops.remove(profile.getId()); }
    /** broadcastSystemMessage */
    public void m_240416_(net.minecraft.network.chat.Component message, boolean overlay) {
        net.minecraft.commands.CommandSource.console().m_213846_(message);
        for (ServerPlayer p : f_11196_) p.m_240418_(message, overlay);
    }
    /** broadcastAll */
    public void m_11268_(Packet<?> packet) { for (ServerPlayer p : f_11196_) p.f_8906_.m_9829_(packet); }
    /** Adds a player who logged in (the host does this). */
    public void addPlayer(ServerPlayer player) { if (!f_11196_.contains(player)) f_11196_.add(player); f_11195_.m_129927_().m_10991_(player.m_36316_()); }
    /** remove */
    public void m_11286_(ServerPlayer player) { f_11196_.remove(player); }
    public ServerPlayer getPlayer(java.util.UUID id) { return m_11259_(id); }
    public List<ServerPlayer> getPlayers() { return m_11314_(); }
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        // respawn: a new player object in the respawn level (else the overworld), at the respawn point (else the
        // level's spawn), taking over the old one's connection; PlayerRespawnEvent follows
        f_11196_.remove(old);
        old.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        net.minecraft.server.level.ServerLevel level = f_11195_.m_129880_(old.m_8963_());
        if (level == null) level = f_11195_.m_129783_();
        ServerPlayer p = new ServerPlayer(f_11195_, level, old.m_36316_());
        p.f_8906_ = old.f_8906_;
        p.f_8906_.f_9743_ = p;
        p.m_9015_(old, keepEverything);
        // Unlike Minecraft, the stored respawn point is used without checking that its bed or
        // anchor still stands, and no respawn packet goes to the client.
        net.minecraft.core.BlockPos at = old.m_8961_() != null ? old.m_8961_() : level.m_220360_();
        p.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        level.m_7967_(p);
        f_11196_.add(p);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(p, keepEverything));
        return p;
    }
}
