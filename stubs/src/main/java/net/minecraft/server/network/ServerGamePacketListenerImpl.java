// Stand-in for Minecraft's ServerGamePacketListenerImpl: a chunk sent to this machine's client's player waits, by place, for the client to read it; other packets are dropped.
package net.minecraft.server.network;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** A player's connection. Nothing goes over a wire here: a chunk sent to this machine's client's player waits for the client (Host reads it), the rest is dropped. */
public class ServerGamePacketListenerImpl {
    /** The chunks sent that the client has not read yet, by place (a chunk sent again replaces the one waiting). */
    public final java.util.Map<net.minecraft.world.level.ChunkPos, net.minecraft.world.level.chunk.LevelChunk> chunks = new java.util.HashMap<>();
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
        // kept only for this machine's client: its player, or the player joining as it
        var local = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket c && net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT
                && (local == null || local.m_36316_().getName().equals(f_9743_.m_36316_().getName()))) chunks.put(c.chunk().m_7697_(), c.chunk());
    }
    /** teleport(x, y, z, yaw, pitch, relative): the player is moved at once */
    public void m_9780_(double x, double y, double z, float yaw, float pitch, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative) { f_9743_.m_7678_(x, y, z, yaw, pitch); }
}
