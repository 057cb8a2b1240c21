package dev.elsazo.boss;

import dev.elsazo.client.boss.BossFx;
import dev.elsazo.network.EmcNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Tells clients to show a boss visual effect. Sent from the server
 * through the shared channel.
 */
public record BossFxPacket(int type, double x, double y, double z,
                           double x2, double y2, double z2,
                           float size, int ticks, int color,
                           int a, int b) {

    /** A void star moving from {@code from} to {@code to}, optionally growing. */
    public static BossFxPacket voidStar(Vec3 from, Vec3 to, float radius, int ticks, int color, boolean grow) {
        // The grow flag travels in a as 1 or 0; b is unused.
        return new BossFxPacket(VOIDSTAR, from.f_82479_, from.f_82480_, from.f_82481_,
                to.f_82479_, to.f_82480_, to.f_82481_, radius, ticks, color, grow ? 1 : 0, 0);
    }

    /**
     * These ids are the wire values the client's BossFx sees. The codec writes type as a single
     * byte and reads it back signed, so ids must stay within 0 to 127 and must match on both
     * sides.
     */
    public static final int MARKER = 0, STAR = 1, RING = 2, BEAM = 3, CHAIN = 4,
            SHOCK = 5, GLOW = 6, FLASH = 7, SHAKE = 8, VIGNETTE = 9,
            DARKEN = 10, VOIDSTAR = 11, WORD = 12, HALF = 13, BAND = 14;

    /** Word ids for {@link #WORD} packets. */
    public static final int WORD_MOVE = 0, WORD_KNEEL = 1;

    /** A word shown at a point. */
    public static BossFxPacket word(Vec3 at, int word, float scale, int ticks, int color) {
        return new BossFxPacket(WORD, at.f_82479_, at.f_82480_, at.f_82481_,
                0, 0, 0, scale, ticks, color, word, 0);
    }

    /** Half of a circle around {@code centre}, oriented by {@code angle}. */
    public static BossFxPacket half(Vec3 centre, double angle, float radius, int ticks, int color) {
        // x2 carries the angle, not a coordinate.
        return new BossFxPacket(HALF, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                angle, 0, 0, radius, ticks, color, 0, 0);
    }

    /** A band around {@code centre} between radii {@code r0} and {@code r1}. */
    public static BossFxPacket band(Vec3 centre, float r0, float r1, int ticks, int color) {
        // Fields are reused per type: here x2 carries the inner radius r0 and size the outer
        // radius r1, so the client has to read x2 and size by type.
        return new BossFxPacket(BAND, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                r0, 0, 0, r1, ticks, color, 0, 0);
    }

    /** A screen shake of the given strength within a radius of a point. */
    public static BossFxPacket shake(Vec3 at, float strength, float radius, int ticks) {
        // Here x2 carries the radius and size the strength, the reverse of what the parameter
        // order suggests.
        return new BossFxPacket(SHAKE, at.f_82479_, at.f_82480_, at.f_82481_,
                radius, 0, 0, strength, ticks, 0, 0, 0);
    }

    /** A screen-edge vignette, {@code ticks} long, tinted {@code color}. */
    public static BossFxPacket vignette(int ticks, int color) {
        return new BossFxPacket(VIGNETTE, 0, 0, 0, 0, 0, 0, 0, ticks, color, 0, 0);
    }

    /** A darkening of the view over {@code ticks}, tinted {@code color}. */
    public static BossFxPacket darken(int ticks, int color) {
        return new BossFxPacket(DARKEN, 0, 0, 0, 0, 0, 0, 0, ticks, color, 0, 0);
    }

    /** Deliver this packet to one player. */
    public void sendTo(ServerPlayer p) {
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), this);
    }

    /** A marker at a point. */
    public static BossFxPacket marker(Vec3 at, float radius, int ticks, int color) {
        return new BossFxPacket(MARKER, at.f_82479_, at.f_82480_, at.f_82481_,
                0, 0, 0, radius, ticks, color, 0, 0);
    }

    /** A star at a point. */
    public static BossFxPacket star(Vec3 at, int ticks, int color) {
        return new BossFxPacket(STAR, at.f_82479_, at.f_82480_, at.f_82481_,
                0, 0, 0, 1f, ticks, color, 0, 0);
    }

    /**
     * A star travelling from {@code from} to land at {@code to}; the
     * landing point goes in the primary position, the origin in the second.
     */
    public static BossFxPacket skyStar(Vec3 from, Vec3 to, int ticks, int color) {
        // Type STAR with a non-zero second position; star() leaves x2..z2 at zero.
        return new BossFxPacket(STAR, to.f_82479_, to.f_82480_, to.f_82481_,
                from.f_82479_, from.f_82480_, from.f_82481_, 1f, ticks, color, 0, 0);
    }

    /** A ring expanding to {@code maxR} at a height. */
    public static BossFxPacket ring(Vec3 at, float maxR, float height, int ticks, int color) {
        // x2 carries the height and size the maximum radius.
        return new BossFxPacket(RING, at.f_82479_, at.f_82480_, at.f_82481_,
                height, 0, 0, maxR, ticks, color, 0, 0);
    }

    /** A beam of light drawn from one point to another. */
    public static BossFxPacket beam(Vec3 from, Vec3 to, float width, int ticks, int color) {
        return new BossFxPacket(BEAM, from.f_82479_, from.f_82480_, from.f_82481_,
                to.f_82479_, to.f_82480_, to.f_82481_, width, ticks, color, 0, 0);
    }

    /** A chain between two entities, identified by entity id. */
    public static BossFxPacket chain(Entity from, Entity to, int ticks, int color) {
        // Only a and b matter here. The position fields are zero and size is a fixed 0.12.
        return new BossFxPacket(CHAIN, 0, 0, 0, 0, 0, 0, 0.12f, ticks, color,
                from.m_19879_(), to.m_19879_());
    }

    /** A shockwave expanding to {@code maxR} from a point. */
    public static BossFxPacket shock(Vec3 at, float maxR, int ticks, int color) {
        return new BossFxPacket(SHOCK, at.f_82479_, at.f_82480_, at.f_82481_,
                0, 0, 0, maxR, ticks, color, 0, 0);
    }

    /** A glow around an entity, identified by entity id. */
    public static BossFxPacket glow(Entity e, float radius, int ticks, int color) {
        // a carries the entity id and every position field is zero.
        return new BossFxPacket(GLOW, 0, 0, 0, 0, 0, 0, radius, ticks, color,
                e.m_19879_(), 0);
    }

    /** A full-screen flash. */
    public static BossFxPacket flash(int ticks, int color) {
        return new BossFxPacket(FLASH, 0, 0, 0, 0, 0, 0, 0, ticks, color, 0, 0);
    }

    /** Deliver this packet to every player in the level's dimension. */
    public void send(net.minecraft.server.level.ServerLevel lvl) {
        EmcNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(lvl::m_46472_), this);
    }

    // ===== wire codec =====

    public static void encode(BossFxPacket p, FriendlyByteBuf buf) {
        // encode and decode must keep the same field order and the same write/read pairing,
        // because nothing in the stream marks where a field starts.
        buf.writeByte(p.type);
        buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
        buf.writeDouble(p.x2); buf.writeDouble(p.y2); buf.writeDouble(p.z2);
        buf.writeFloat(p.size);
        // ticks, a and b use one write call and decode reads them with its matching call. Changing
        // one side alone shifts every later field.
        buf.m_130130_(p.ticks);
        buf.writeInt(p.color);
        buf.m_130130_(p.a);
        buf.m_130130_(p.b);
    }

    public static BossFxPacket decode(FriendlyByteBuf buf) {
        return new BossFxPacket(buf.readByte(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.m_130242_(), buf.readInt(),
                buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(BossFxPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run at once. Any dist other than the client skips it, so
        // a dedicated server never touches BossFx.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BossFx.add(p)));
        // Marked handled on every side, even where nothing is queued.
        ctx.get().setPacketHandled(true);
    }
}
