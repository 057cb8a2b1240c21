/*
 * Describes a visual effect sent from server to clients: a type code, an origin, a direction
 * vector, a color and a duration. broadcast chooses the recipients by their distance to the
 * segment between two points. handle gives the packet to UltimaRenderer.onSwingPacket on the
 * client main thread. encode and decode must keep the same field order.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.core.ClaimCache;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record BeamEffectPacket(
        int type,
        double x, double y, double z,
        double dx, double dy, double dz,
        int color,
        int duration
) {
    /**
     * These are the type codes. type is written as a single byte and read back signed, so only
     * values from -128 to 127 return unchanged.
     */
    public static final int TYPE_SPARK = 0;
    public static final int TYPE_BEAM = 1;
    public static final int TYPE_RING = 2;
    public static final int TYPE_BURST = 3;
    public static final int TYPE_PULSE = 4;
    public static final int TYPE_SURGE = 5;

    public static void encode(BeamEffectPacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.type);
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.y);
        buf.writeDouble(pkt.z);
        buf.writeDouble(pkt.dx);
        buf.writeDouble(pkt.dy);
        buf.writeDouble(pkt.dz);
        buf.m_130130_(pkt.color);
        buf.m_130130_(pkt.duration);
    }

    public static BeamEffectPacket decode(FriendlyByteBuf buf) {
        return new BeamEffectPacket(
                buf.readByte(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.m_130242_(),
                buf.m_130242_()
        );
    }

    public static void handle(BeamEffectPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.ultima.UltimaRenderer.onSwingPacket(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sends the packet to every player within maxDist of the segment from start to end,
     * skipping players for whom both ends lie in a claim.
     */
    public static void broadcast(ServerLevel level, Vec3 start, Vec3 end, double maxDist, BeamEffectPacket pkt) {
        Vec3 diff = end.m_82546_(start);
        double lenSqr = diff.m_82556_();

        for (ServerPlayer p : level.m_6907_()) {
            // A player is skipped only when claims exist and both endpoints, tested on x and z
            // alone, lie in a claim that findClaimAt returns for that player.
            if (ClaimCache.hasClaims()
                    && ClaimCache.findClaimAt(p, level.m_46472_(), start.f_82479_, start.f_82481_) != null
                    && ClaimCache.findClaimAt(p, level.m_46472_(), end.f_82479_, end.f_82481_) != null) {
                continue;
            }

            Vec3 playerPos = p.m_20182_();
            Vec3 toStart = playerPos.m_82546_(start);
            // t projects the player's position onto the line through start and end. A length under
            // 1e-6, as when start equals end, treats the segment as the point start and avoids
            // dividing by zero.
            double t = (lenSqr < 1e-6) ? 0.0 : toStart.m_82526_(diff) / lenSqr;
            // Clamping t to 0..1 keeps the closest point on the segment. A player behind start
            // gets t = 0 and is measured to start itself.
            t = Math.max(0.0, Math.min(1.0, t));

            Vec3 closest = start.m_82549_(diff.m_82490_(t));
            // Squared distances are compared. With maxDist 32, a player 30 blocks from the closest
            // point gets the packet, because 900 <= 1024.
            if (playerPos.m_82557_(closest) <= maxDist * maxDist) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    public int getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getDx() { return dx; }
    public double getDy() { return dy; }
    public double getDz() { return dz; }
    public int getColor() { return color; }
    public int getDuration() { return duration; }
}
