// Stand-in for Minecraft's ServerGamePacketListenerImpl: plain, written from this mod's calls.
package net.minecraft.server.network;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** A player's connection. Nothing goes over a wire here: a packet sent is dropped. */
public class ServerGamePacketListenerImpl {
    /** player */
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        m_243119_(packet, null);
    }

    /** send, with a callback */
    public void m_243119_(Packet<?> packet, @Nullable PacketSendListener callback) {
        send(packet, callback);
    }

    /** teleport: moves the player */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        f_9743_.m_7678_(x, y, z, yaw, pitch);
    }

    /** send (the mod's camouflage mixin hooks here, under this name). */
    public void send(Packet<?> packet, @Nullable PacketSendListener callback) {
    }
    /** teleport(x, y, z, yaw, pitch, relative): the player is moved at once */
    public void m_9780_(double x, double y, double z, float yaw, float pitch, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative) { f_9743_.m_7678_(x, y, z, yaw, pitch); }
}
