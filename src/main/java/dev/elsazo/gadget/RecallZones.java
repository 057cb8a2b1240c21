package dev.elsazo.gadget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Recall block zones — short-lived fields that block any recall/teleport path
 * longer than {@link #TRIGGER_DISTANCE} whose straight line passes within
 * {@link #ZONE_RADIUS} of a zone. Players inside get an effect and everyone
 * nearby sees particles. Purely server-side state + a server tick loop;
 * expired zones are removed.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class RecallZones {

    /**
     * A path is blocked if its closest point to a zone centre is under this many blocks.
     */
    public static final double ZONE_RADIUS = 6.0;
    public static final int ZONE_LIFETIME_TICKS = 240;     // 12s
    public static final double TRIGGER_DISTANCE = 4.0;     // paths no longer than this are never blocked

    private record Zone(ResourceKey<Level> dim, Vec3 center, long expiresAt) {}

    /**
     * Read and written from the server tick and from event handlers.
     */
    private static final List<Zone> ZONES = new ArrayList<>();

    private RecallZones() {}

    /** Adds a zone at {@code center} and plays a burst there. */
    public static void addZone(ServerLevel level, Vec3 center) {
        // The expiry is measured in that level's own game time.
        ZONES.add(new Zone(level.m_46472_(), center, level.m_46467_() + ZONE_LIFETIME_TICKS));
        level.m_8767_(ParticleTypes.f_123778_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 40, 2.0, 1.5, 2.0, 0.02);
    }

    /** Would a recall from {@code from} to {@code to} cut through any live block zone? */
    public static boolean isPathBlocked(Level level, Vec3 from, Vec3 to) {
        // Points within 4 blocks of each other are never blocked.
        if (ZONES.isEmpty() || from.m_82554_(to) <= TRIGGER_DISTANCE) {
            return false; // a short hop can't "cross" a zone
        }
        long now = level.m_46467_();
        for (Zone zone : ZONES) {
            // Expired zones that haven't been swept yet, and zones in other dimensions, are
            // ignored.
            if (zone.expiresAt <= now || !zone.dim.equals(level.m_46472_())) {
                continue;
            }
            // From (0,0,0) to (10,0,0), a zone at (5,3,0) is 3 blocks away, so the path is
            // blocked.
            if (distanceToSegment(from, to, zone.center) < ZONE_RADIUS) {
                return true;
            }
        }
        return false;
    }

    /** Shortest distance from point {@code p} to the from→to segment. */
    private static double distanceToSegment(Vec3 from, Vec3 to, Vec3 p) {
        Vec3 seg = to.m_82546_(from);
        double lengthSq = seg.m_82556_();
        // A near-zero length segment is treated as a single point to avoid dividing by zero.
        if (lengthSq < 1.0e-9) {
            return from.m_82554_(p);
        }
        // t is the projection of p onto the segment, clamped to [0, 1] so the nearest point stays
        // between the ends.
        double t = Math.max(0.0, Math.min(1.0, p.m_82546_(from).m_82526_(seg) / lengthSq));
        return from.m_82549_(seg.m_82490_(t)).m_82554_(p);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ZONES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Zones are also dropped once their dimension is no longer loaded.
        ZONES.removeIf(zone -> {
            ServerLevel level = server.m_129880_(zone.dim);
            return level == null || level.m_46467_() >= zone.expiresAt;
        });
        // Particles run every 4 ticks, five times a second.
        if (server.m_129921_() % 4 != 0) {
            return;
        }
        // zone particles, and an effect on players inside
        for (Zone zone : ZONES) {
            ServerLevel level = server.m_129880_(zone.dim);
            if (level == null) {
                continue;
            }
            level.m_8767_(ParticleTypes.f_123777_, zone.center.f_82479_, zone.center.f_82480_ + 1.0, zone.center.f_82481_,
                    14, 2.7, 1.6, 2.7, 0.005);
            level.m_8767_(ParticleTypes.f_123755_, zone.center.f_82479_, zone.center.f_82480_ + 1.0, zone.center.f_82481_,
                    10, 3.0, 1.2, 3.0, 0.01);
            // once a second, apply the effect to anyone inside
            if (server.m_129921_() % 20 == 0) {
                for (ServerPlayer player : level.m_6907_()) {
                    // Distance is measured from one block above the player's feet.
                    if (player.m_20182_().m_82520_(0.0, 1.0, 0.0).m_82554_(zone.center) < ZONE_RADIUS) {
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false, true));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The list is static, so it is cleared to keep zones from carrying over into the next
        // server run.
        ZONES.clear();
    }
}
