/*
 * Sends a one-off Ultima Weapon effect, described by a kind code, two points, an entity id and a
 * tick count. send picks the recipients: players whose distance to the segment between the points
 * is within range, minus players from whom camouflage hides both endpoints. On the client, handle
 * passes the decoded packet to UltimaFx.
 */
package dev.elsazo.network;

import dev.elsazo.client.ultima.UltimaFx;
import dev.elsazo.core.Camouflage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A one-off visual effect for the Ultima Weapon, sent only to players near the effect's segment.
 */
public record UltimaFxPacket(int kind, double x, double y, double z, double x2, double y2, double z2,
        int entityId, int ticks) {

    /**
     * Kind codes. encode writes each one as a single byte.
     */
    public static final int BEAM = 0;
    public static final int SWEEP = 1;
    public static final int STRIKE = 2;
    public static final int CHARGED = 3;
    public static final int TITAN = 4;
    public static final int REAPER = 5;

    public static void encode(UltimaFxPacket pkt, FriendlyByteBuf buf) {
        // The kind is sent as one byte, so only values that fit in a byte survive the round trip.
        buf.writeByte(pkt.kind);
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.y);
        buf.writeDouble(pkt.z);
        buf.writeDouble(pkt.x2);
        buf.writeDouble(pkt.y2);
        buf.writeDouble(pkt.z2);
        // The order of these writes is the wire format that decode reads back.
        buf.m_130130_(pkt.entityId);
        buf.m_130130_(pkt.ticks);
    }

    public static UltimaFxPacket decode(FriendlyByteBuf buf) {
        return new UltimaFxPacket(buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The effect runs on the main thread and only on a physical client.
     */
    public static void handle(UltimaFxPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> UltimaFx.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sends to every player within {@code range} of the segment from {@code from} to {@code to},
     * skipping players from whom camouflage hides both endpoints.
     */
    public static void send(ServerLevel level, Vec3 from, Vec3 to,
            double range, UltimaFxPacket pkt) {
        // Distance is measured to the nearest point on the segment.
        Vec3 axis = to.m_82546_(from);
        // The squared length of the segment, used to scale the projection below.
        double den = axis.m_82556_();
        for (ServerPlayer p : level.m_6907_()) {
            // A player is skipped only when both endpoints are hidden. If either end is visible,
            // the player still gets the effect.
            if (Camouflage.anyActive() && Camouflage.hiddenFrom(p, level.m_46472_(), from.f_82479_, from.f_82481_) != null
                    && Camouflage.hiddenFrom(p, level.m_46472_(), to.f_82479_, to.f_82481_) != null) continue;
            Vec3 pos = p.m_20182_();
            // Projects the player onto the segment and clamps t to 0..1. From (0,0,0) to (10,0,0),
            // a player at (4,3,0) gives t = 40/100 = 0.4, closest point (4,0,0), squared distance
            // 9. A zero-length segment uses t = 0, the start point.
            double t = den < 1.0e-6 ? 0 : Math.max(0, Math.min(1, pos.m_82546_(from).m_82526_(axis) / den));
            // Squared distances are compared, so with range 4 the player in that example (9 ≤ 16)
            // receives the packet.
            if (pos.m_82557_(from.m_82549_(axis.m_82490_(t))) <= range * range) {
                EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }
}
