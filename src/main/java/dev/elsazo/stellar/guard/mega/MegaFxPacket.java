/*
 * Carries one visual-effect cue from the server to nearby clients: an effect type from the
 * constants below, a kind, two endpoints, an entity id and a tick count. send chooses recipients
 * one player at a time. encode and decode write and read the fields in one fixed order. handle
 * passes the decoded packet to MegaFx on the client's main thread, and nothing is sent back.
 */
package dev.elsazo.stellar.guard.mega;

import dev.elsazo.client.stellar.guard.MegaFx;
import dev.elsazo.core.Camouflage;
import dev.elsazo.stellar.guard.GuardNetwork;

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
 * One-way server→client cosmetic cue.
 */
public record MegaFxPacket(int type, int kind,
                           double ax, double ay, double az,
                           double bx, double by, double bz,
                           int entity, int ticks) {

    /**
     * Values for the type field; they travel as plain ints, so both sides must agree on every
     * number.
     */
    public static final int ARRIVE = 0, LEAVE = 1, WARP = 2, JUDGMENT_MARK = 3, JUDGMENT_STRIKE = 4, SUPERNOVA = 5,
            CHAINS = 6, GRAVITY = 7, CURSE = 8, TIDAL = 9, ALIGN_CHARGE = 10, ALIGN_FIRE = 11,
            REBIRTH = 12, REBIRTH_BREAK = 13, ORB_BLOCK = 14, HORIZON_EAT = 15, DEATH = 16, STARLIGHT = 17;

    /**
     * Copies the x, y and z components of from into the a fields and those of to into the b
     * fields.
     */
    public MegaFxPacket(int type, int kind, Vec3 from, Vec3 to, int entity, int ticks) {
        this(type, kind, from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_, entity, ticks);
    }

    /**
     * a() and b() build a new Vec3 from the stored endpoint on each call.
     */
    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    /** Everyone within 192 blocks of either end, skipping players camouflage hides from both ends. */
    public static void send(ServerLevel level, MegaFxPacket pkt) {
        in:
        for (ServerPlayer p : level.m_6907_()) {
            // A player is skipped only when camouflage is active and hides them from both
            // endpoints. The hidden check passes x and z only, so height plays no part in it.
            if (Camouflage.anyActive()
                    && Camouflage.hiddenFrom(p, level.m_46472_(), pkt.ax, pkt.az) != null
                    && Camouflage.hiddenFrom(p, level.m_46472_(), pkt.bx, pkt.bz) != null) continue in;
            // Squared distances are compared with 192 squared (36864), which avoids a square root.
            // A player 150 blocks from a and 300 from b still qualifies through a.
            if (p.m_20275_(pkt.ax, pkt.ay, pkt.az) < 192.0 * 192.0
                    || p.m_20275_(pkt.bx, pkt.by, pkt.bz) < 192.0 * 192.0)
                GuardNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
        }
    }

    public static void encode(MegaFxPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.type);
        buf.m_130130_(p.kind);
        buf.writeDouble(p.ax);
        buf.writeDouble(p.ay);
        buf.writeDouble(p.az);
        buf.writeDouble(p.bx);
        buf.writeDouble(p.by);
        buf.writeDouble(p.bz);
        // Entity is written shifted up by one, so -1 goes out as 0; decode subtracts the one
        // again.
        buf.m_130130_(p.entity + 1);
        buf.m_130130_(p.ticks);
    }

    public static MegaFxPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads happen in exactly the order
        // encode wrote the values.
        return new MegaFxPacket(buf.m_130242_(), buf.m_130242_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.m_130242_() - 1, buf.m_130242_());
    }

    public static void handle(MegaFxPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the receiver's main thread and runs only on a client, so a
        // dedicated server never touches MegaFx.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MegaFx.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
