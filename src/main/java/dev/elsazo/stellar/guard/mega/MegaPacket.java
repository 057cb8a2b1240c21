/*
 * One visual-effect message sent from server to clients. It carries an effect type, a kind, source
 * and target points, an entity id where −1 is the encoding's no-entity value, and a tick count.
 * sendToNearby chooses the recipients by claims and distance and sends through
 * GuardNetwork.CHANNEL. encode and decode define the wire layout and must stay in the same order.
 * handle queues the work and runs EffectRenderer.spawnEffect only on the client.
 */
package dev.elsazo.stellar.guard.mega;

import dev.elsazo.client.stellar.guard.EffectRenderer;
import dev.elsazo.stellar.guard.GuardNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Effect packet sent from the server to nearby clients,
 * carrying a source point and a target point.
 */
public record MegaPacket(int type, int kind, double sourceX, double sourceY, double sourceZ, double targetX, double targetY, double targetZ, int entityId, int ticks) {

    /**
     * These values are what travels in the type field, so both sides must use the same numbering.
     */
    public static final int ARRIVE = 0;
    public static final int LEAVE = 1;
    public static final int WARP = 2;
    public static final int JUDGMENT_MARK = 3;
    public static final int JUDGMENT_STRIKE = 4;
    public static final int SUPERNOVA = 5;
    public static final int CHAINS = 6;
    public static final int GRAVITY = 7;
    public static final int CURSE = 8;
    public static final int TIDAL = 9;
    public static final int ALIGN_CHARGE = 10;
    public static final int ALIGN_FIRE = 11;
    public static final int REBIRTH = 12;
    public static final int REBIRTH_BREAK = 13;
    public static final int ORB_BLOCK = 14;
    public static final int HORIZON_EAT = 15;
    public static final int DEATH = 16;
    public static final int STARLIGHT = 17;

    /**
     * Convenience constructor that unpacks the two points into the six coordinates.
     */
    public MegaPacket(int type, int kind, Vec3 sourcePos, Vec3 targetPos, int entityId, int ticks) {
        this(type, kind, sourcePos.f_82479_, sourcePos.f_82480_, sourcePos.f_82481_, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, entityId, ticks);
    }

    /**
     * Builds a new Vec3 from the coordinates on each call.
     */
    public Vec3 sourcePos() {
        return new Vec3(this.sourceX, this.sourceY, this.sourceZ);
    }

    public Vec3 targetPos() {
        return new Vec3(this.targetX, this.targetY, this.targetZ);
    }

    public static void sendToNearby(ServerLevel level, MegaPacket msgPacket) {
        for (var player : level.m_6907_()) {
            // skip players for whom both ends lie in claims
            if (dev.elsazo.core.ClaimCache.hasClaims()
                    && dev.elsazo.core.ClaimCache.findClaimAt(player, level.m_46472_(), msgPacket.sourceX, msgPacket.sourceZ) != null
                    && dev.elsazo.core.ClaimCache.findClaimAt(player, level.m_46472_(), msgPacket.targetX, msgPacket.targetZ) != null) continue;
            // only send to players near either end
            if (player.m_20275_(msgPacket.sourceX, msgPacket.sourceY, msgPacket.sourceZ) < 192.0D * 192.0D
                    || player.m_20275_(msgPacket.targetX, msgPacket.targetY, msgPacket.targetZ) < 192.0D * 192.0D) {
                GuardNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        msgPacket
                );
            }
        }
    }

    // Encode: Write bytes in the exact order we'll read them back
    public static void encode(MegaPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.type);
        buf.m_130130_(packet.kind);
        buf.writeDouble(packet.sourceX);
        buf.writeDouble(packet.sourceY);
        buf.writeDouble(packet.sourceZ);
        buf.writeDouble(packet.targetX);
        buf.writeDouble(packet.targetY);
        buf.writeDouble(packet.targetZ);
        // The id is sent shifted by one, so −1 goes out as 0 and decode subtracts the 1 back.
        buf.m_130130_(packet.entityId + 1); // shifted so -1 encodes as 0
        buf.m_130130_(packet.ticks);
    }

    // Decode: Read the bytes in the same order they were written
    public static MegaPacket decode(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the reads happen in constructor parameter
        // order, which matches encode field for field.
        return new MegaPacket(buf.m_130242_(), buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_() - 1, buf.m_130242_());
    }

    // Handle: spawn the effect on the client
    public static void handle(MegaPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The work runs on the main thread. DistExecutor runs the inner lambda only on the client,
        // so EffectRenderer is not touched on a dedicated server.
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                EffectRenderer.spawnEffect(packet);
            });
        });
        // The packet is marked handled straight away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    // getters

    public int getType() { return this.type; }
    /**
     * These get-style accessors return the same fields as the record's own accessors.
     */
    public int getKind() { return this.kind; }

    public double getSourceX() { return this.sourceX; }
    public double getSourceY() { return this.sourceY; }
    public double getSourceZ() { return this.sourceZ; }

    public double getTargetX() { return this.targetX; }
    public double getTargetY() { return this.targetY; }
    public double getTargetZ() { return this.targetZ; }

    public int getEntityId() { return this.entityId; }

    public int getTicks() { return this.ticks; }
}
