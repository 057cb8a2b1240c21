/*
 * Describes one boss visual effect as a flat record of numbers that the server builds and sends
 * and the client turns into a drawn effect. Each factory picks a TYPE_ constant and packs its
 * arguments into the shared slots: position, target, size, color, lifetime and two ints. So what
 * targetX or sourceId means depends on the type. write and read encode the twelve fields in one
 * fixed order, and handle passes the decoded record to BossEffectRenderer on the client's game
 * thread. sendTo pushes the record through NetworkHandler.CHANNEL to a whole dimension or to one
 * player.
 */
package dev.elsazo.boss;

import java.util.function.Supplier;

import dev.elsazo.client.boss.BossEffectRenderer;
import dev.elsazo.network.NetworkHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** A visual effect described as data: the server says what happens, the client draws it. */
public record BossEffectPacket(int type, double x, double y, double z,
                               double targetX, double targetY, double targetZ,
                               float size, int color, int lifetime, int sourceId, int targetId) {

    /**
     * write sends the type with writeByte, which keeps only its low 8 bits, and read gets it back
     * through readByte as a signed byte, so an id survives the trip only within 0 to 127.
     */
    public static final int TYPE_MARKER = 0;
    public static final int TYPE_STAR = 1;
    public static final int TYPE_RING = 2;
    public static final int TYPE_BEAM = 3;
    public static final int TYPE_LINK = 4;
    public static final int TYPE_SHOCK = 5;
    public static final int TYPE_GLOW = 6;
    public static final int TYPE_FLASH = 7;
    public static final int TYPE_SHAKE = 8;
    public static final int TYPE_VIGNETTE = 9;
    public static final int TYPE_DARKEN = 10;
    public static final int TYPE_VOIDSTAR = 11;
    public static final int TYPE_WORD = 12;
    public static final int TYPE_HALF = 13;
    public static final int TYPE_BAND = 14;

    /**
     * Mode values for star and marker, which carry them in the sourceId slot rather than in a
     * field of their own.
     */
    public static final int MODE_MOVE = 0;
    public static final int MODE_KNEEL = 1;

    /**
     * Single-point effects copy the position's three components into x, y and z and leave the
     * target slots zero; size and color pass through unchanged.
     */
    public static BossEffectPacket point(Vec3 position, float size, int lifetime, int color) {
        return new BossEffectPacket(TYPE_MARKER, position.f_82479_, position.f_82480_, position.f_82481_, 0, 0, 0, size, color, lifetime, 0, 0);
    }

    /**
     * The one-point star leaves the target slots all zero. Like the two-point form below, it fixes
     * size at 1.
     */
    public static BossEffectPacket line(Vec3 center, int lifetime, int color) {
        return new BossEffectPacket(TYPE_STAR, center.f_82479_, center.f_82480_, center.f_82481_, 0, 0, 0, 1f, color, lifetime, 0, 0);
    }

    /**
     * The order is swapped here: end fills x, y and z and start fills the target slots, so the
     * record's main position is where the star lands.
     */
    public static BossEffectPacket line(Vec3 start, Vec3 end, int lifetime, int color) {
        return new BossEffectPacket(TYPE_STAR, end.f_82479_, end.f_82480_, end.f_82481_, start.f_82479_, start.f_82480_, start.f_82481_, 1f, color, lifetime, 0, 0);
    }

    /**
     * arc reuses targetX for the vertical offset, so for TYPE_RING the target slots do not form a
     * point.
     */
    public static BossEffectPacket arc(Vec3 start, float size, float verticalOffset, int lifetime, int color) {
        return new BossEffectPacket(TYPE_RING, start.f_82479_, start.f_82480_, start.f_82481_, verticalOffset, 0, 0, size, color, lifetime, 0, 0);
    }

    public static BossEffectPacket beam(Vec3 start, Vec3 end, float size, int lifetime, int color) {
        return new BossEffectPacket(TYPE_BEAM, start.f_82479_, start.f_82480_, start.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, size, color, lifetime, 0, 0);
    }

    /**
     * The ribbon flag is stored as 1 or 0 in sourceId, while from and to fill the position and
     * target slots.
     */
    public static BossEffectPacket lightning(Vec3 from, Vec3 to, float size, int lifetime, int color, boolean ribbon) {
        return new BossEffectPacket(TYPE_VOIDSTAR, from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_, size, color, lifetime, ribbon ? 1 : 0, 0);
    }

    /**
     * link sends no coordinates: both entities' m_19879_ values go in sourceId and targetId, with
     * a fixed size of 0.12.
     */
    public static BossEffectPacket link(Entity a, Entity b, int lifetime, int color) {
        return new BossEffectPacket(TYPE_LINK, 0, 0, 0, 0, 0, 0, 0.12f, color, lifetime, a.m_19879_(), b.m_19879_());
    }

    public static BossEffectPacket spiral(Vec3 origin, float size, int lifetime, int color) {
        return new BossEffectPacket(TYPE_SHOCK, origin.f_82479_, origin.f_82480_, origin.f_82481_, 0, 0, 0, size, color, lifetime, 0, 0);
    }

    /**
     * burst puts the caster's m_19879_ value in sourceId and leaves every coordinate and targetId
     * at 0.
     */
    public static BossEffectPacket burst(Entity caster, float size, int lifetime, int color) {
        return new BossEffectPacket(TYPE_GLOW, 0, 0, 0, 0, 0, 0, size, color, lifetime, caster.m_19879_(), 0);
    }

    /**
     * Screen-wide overlays (column, pulse and swirl) carry only lifetime and color; position and
     * size stay zero.
     */
    public static BossEffectPacket column(int lifetime, int color) {
        return new BossEffectPacket(TYPE_FLASH, 0, 0, 0, 0, 0, 0, 0, color, lifetime, 0, 0);
    }

    public static BossEffectPacket star(Vec3 position, int mode, float size, int lifetime, int color) {
        return new BossEffectPacket(TYPE_WORD, position.f_82479_, position.f_82480_, position.f_82481_, 0, 0, 0, size, color, lifetime, mode, 0);
    }

    /**
     * trail and flare pass their extra heading or spin in targetX.
     */
    public static BossEffectPacket trail(Vec3 position, double heading, float size, int lifetime, int color) {
        return new BossEffectPacket(TYPE_HALF, position.f_82479_, position.f_82480_, position.f_82481_, heading, 0, 0, size, color, lifetime, 0, 0);
    }

    public static BossEffectPacket flare(Vec3 position, float spin, float size, int lifetime, int color) {
        return new BossEffectPacket(TYPE_BAND, position.f_82479_, position.f_82480_, position.f_82481_, spin, 0, 0, size, color, lifetime, 0, 0);
    }

    /**
     * rain is a TYPE_SHAKE packet with spread in targetX and lifetime fixed at 0, whereas
     * screenShake shares that type but puts strength in size and sends color 0.
     */
    public static BossEffectPacket rain(Vec3 position, float size, float spread, int color) {
        return new BossEffectPacket(TYPE_SHAKE, position.f_82479_, position.f_82480_, position.f_82481_, spread, 0, 0, size, color, 0, 0, 0);
    }

    public static BossEffectPacket pulse(int lifetime, int color) {
        return new BossEffectPacket(TYPE_DARKEN, 0, 0, 0, 0, 0, 0, 0, color, lifetime, 0, 0);
    }

    public static BossEffectPacket swirl(int lifetime, int color) {
        return new BossEffectPacket(TYPE_VIGNETTE, 0, 0, 0, 0, 0, 0, 0, color, lifetime, 0, 0);
    }

    /** The screen overlays: flash, pillar, fade and spiral(ticks, color) draw the fade (7). */
    public static BossEffectPacket flash(int lifetime, int color) { return column(lifetime, color); }
    public static BossEffectPacket pillar(int lifetime, int color) { return column(lifetime, color); }
    public static BossEffectPacket fade(int lifetime, int color) { return column(lifetime, color); }
    public static BossEffectPacket spiral(int lifetime, int color) { return column(lifetime, color); }

    /** aura and dome(ticks, color) draw the vignette (9). */
    public static BossEffectPacket aura(int lifetime, int color) { return swirl(lifetime, color); }
    public static BossEffectPacket dome(int lifetime, int color) { return swirl(lifetime, color); }

    /** tint, halo and ring(ticks, color) draw the tint (10). */
    public static BossEffectPacket tint(int lifetime, int color) { return pulse(lifetime, color); }
    public static BossEffectPacket halo(int lifetime, int color) { return pulse(lifetime, color); }
    public static BossEffectPacket ring(int lifetime, int color) { return pulse(lifetime, color); }

    /**
     * A camera shake (8) of the given strength around a point: the falloff radius travels in
     * targetX. pulse, impact, wave, burst and ring with two floats are the same shake.
     */
    public static BossEffectPacket screenShake(Vec3 position, float strength, float radius, int lifetime) {
        // Strength rides in the size slot and radius in targetX. For example, screenShake(pos, 2f,
        // 16f, 20) gives size 2.0, targetX 16.0, lifetime 20 and color 0.
        return new BossEffectPacket(TYPE_SHAKE, position.f_82479_, position.f_82480_, position.f_82481_, radius, 0, 0, strength, 0, lifetime, 0, 0);
    }
    /**
     * Overloads tell these shakes apart from the other ring, burst and pulse forms only by
     * parameter type. ring(p, 3f, 20, c) picks the expanding ring, because int is the more
     * specific match for the third argument. ring(p, 3f, 20f, 10) has a float there, so only the
     * shake applies.
     */
    public static BossEffectPacket pulse(Vec3 position, float strength, float radius, int lifetime) { return screenShake(position, strength, radius, lifetime); }
    public static BossEffectPacket impact(Vec3 position, float strength, float radius, int lifetime) { return screenShake(position, strength, radius, lifetime); }
    public static BossEffectPacket wave(Vec3 position, float strength, float radius, int lifetime) { return screenShake(position, strength, radius, lifetime); }
    public static BossEffectPacket burst(Vec3 position, float strength, float radius, int lifetime) { return screenShake(position, strength, radius, lifetime); }
    public static BossEffectPacket ring(Vec3 position, float strength, float radius, int lifetime) { return screenShake(position, strength, radius, lifetime); }

    /** ring and dome with one radius: the expanding ring (5). */
    public static BossEffectPacket ring(Vec3 origin, float size, int lifetime, int color) { return spiral(origin, size, lifetime, color); }
    /**
     * dome(Vec3, float, int, int) is the expanding ring, while dome(int, int) is the vignette.
     */
    public static BossEffectPacket dome(Vec3 origin, float size, int lifetime, int color) { return spiral(origin, size, lifetime, color); }

    /** ring with a radius and a height: the expanding wall (2). */
    public static BossEffectPacket ring(Vec3 start, float size, float height, int lifetime, int color) { return arc(start, size, height, lifetime, color); }

    /** burst and orbit at a point: the ground marker (0); orbit on an entity: its glow (6). */
    public static BossEffectPacket burst(Vec3 position, float size, int lifetime, int color) { return point(position, size, lifetime, color); }
    public static BossEffectPacket orbit(Vec3 position, float size, int lifetime, int color) { return point(position, size, lifetime, color); }
    /**
     * orbit on an entity goes through burst(Entity, ...) and so carries the caster id, while orbit
     * at a point carries none.
     */
    public static BossEffectPacket orbit(Entity caster, float size, int lifetime, int color) { return burst(caster, size, lifetime, color); }

    /** A star falling from the sky onto a point (1); comet and arc between two points fall from start to end. */
    public static BossEffectPacket point(Vec3 position, int lifetime, int color) { return line(position, lifetime, color); }
    /**
     * comet and arc go through line(start, end, ...), so end again lands in x, y and z.
     */
    public static BossEffectPacket comet(Vec3 start, Vec3 end, int lifetime, int color) { return line(start, end, lifetime, color); }
    public static BossEffectPacket arc(Vec3 start, Vec3 end, int lifetime, int color) { return line(start, end, lifetime, color); }

    /** The half-disc facing an angle (13). */
    public static BossEffectPacket spiral(Vec3 position, double heading, float size, int lifetime, int color) { return trail(position, heading, size, lifetime, color); }

    /** The band between an inner and an outer radius (14). */
    public static BossEffectPacket wave(Vec3 position, float inner, float outer, int lifetime, int color) { return flare(position, inner, outer, lifetime, color); }

    /** The floating word (12); the variant picks the word. */
    public static BossEffectPacket marker(Vec3 position, int mode, float size, int lifetime, int color) { return star(position, mode, size, lifetime, color); }

    /** The void star (11) without the growing flag. */
    public static BossEffectPacket lightning(Vec3 from, Vec3 to, float size, int lifetime, int color) { return lightning(from, to, size, lifetime, color, false); }

    /**
     * This order is the wire format, and nothing in the buffer marks where fields start or end.
     * read must consume the same twelve values in the same order, with the matching methods:
     * m_130130_ for color and both ids, and writeInt for lifetime. Changing one side alone
     * corrupts every field after the change.
     */
    public static void write(BossEffectPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.type);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeDouble(p.targetX);
        buf.writeDouble(p.targetY);
        buf.writeDouble(p.targetZ);
        buf.writeFloat(p.size);
        buf.m_130130_(p.color);
        buf.writeInt(p.lifetime);
        buf.m_130130_(p.sourceId);
        buf.m_130130_(p.targetId);
    }

    public static BossEffectPacket read(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so this single expression reads the
        // buffer in exactly the order write used.
        return new BossEffectPacket(
                buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.m_130242_(), buf.readInt(), buf.m_130242_(), buf.m_130242_()
        );
    }

    public static void handle(BossEffectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the call off the network thread onto the main thread. DistExecutor
        // runs the renderer only on the client, so a dedicated server that receives this packet
        // does nothing with it.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BossEffectRenderer.addEffect(msg)));
        // The packet is marked handled right away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    /** Show an effect to every player in the level's dimension. */
    public void sendTo(ServerLevel level) {
        // DIMENSION reaches the players in the dimension supplied by the level's m_46472_; players
        // elsewhere receive nothing.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.DIMENSION.with(level::m_46472_),
                this
        );
    }

    /** Show an effect to one player. */
    public void sendTo(ServerPlayer player) {
        // PLAYER targets exactly this one player through a supplier.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), this);
    }

    /**
     * Get-style getters mirror the record's own accessors for callers that use those names.
     */
    public int getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }
    public float getSize() { return size; }
    public int getColor() { return color; }
    public int getLifetime() { return lifetime; }
    public int getSourceId() { return sourceId; }
    public int getTargetId() { return targetId; }
}
