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
 * Smoke clouds standing in the world for a while, and the line-of-sight test that checks them.
 * <p>
 * Clouds are kept in a list rather than as entities; they expire on their own and are cleared when
 * the server stops.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class SmokeService {

    /** How far a cloud reaches. */
    public static final double RADIUS = 6.0;
    /** 12 s. */
    public static final int DURATION = 240;
    /** Lines of sight between two points this close are never hidden by smoke. */
    public static final double CLOSE = 4.0;

    /**
     * until is an absolute game time of the cloud's own level.
     */
    private record Cloud(ResourceKey<Level> dim, Vec3 centre, long until) {}

    /**
     * Not saved with the world, so clouds vanish on restart.
     */
    private static final List<Cloud> CLOUDS = new ArrayList<>();

    private SmokeService() {}

    public static void add(ServerLevel level, Vec3 at) {
        CLOUDS.add(new Cloud(level.m_46472_(), at, level.m_46467_() + DURATION));
        level.m_8767_(ParticleTypes.f_123778_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 40, 2.0, 1.5, 2.0, 0.02);
    }

    /**
     * Is smoke between these points? True when a live cloud in this level stands within
     * {@link #RADIUS} of the segment, unless the points are within {@link #CLOSE} of each other.
     */
    public static boolean hides(Level level, Vec3 from, Vec3 to) {
        // Points 4 blocks apart or less are never hidden.
        if (CLOUDS.isEmpty() || from.m_82554_(to) <= CLOSE) return false;
        long now = level.m_46467_();
        for (Cloud c : CLOUDS) {
            // Expired clouds may still be listed until the next tick sweep, so until is checked
            // here too.
            if (c.until > now && c.dim.equals(level.m_46472_())
                    && segmentDistance(from, to, c.centre) < RADIUS) return true;
        }
        return false;
    }

    private static double segmentDistance(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len2 = ab.m_82556_();
        // Projects p onto the segment, clamped to its ends. For a=(0,0,0), b=(10,0,0) and
        // p=(5,3,0), t = 0.5 and the distance is 3. A zero-length segment measures from a.
        double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, p.m_82546_(a).m_82526_(ab) / len2));
        return a.m_82549_(ab.m_82490_(t)).m_82554_(p);
    }

    /** Expire old clouds and keep the visible haze going. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase.
        if (event.phase != TickEvent.Phase.END || CLOUDS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        CLOUDS.removeIf(c -> {
            ServerLevel l = server.m_129880_(c.dim);
            // Clouds in levels no longer loaded are dropped as well.
            return l == null || l.m_46467_() >= c.until;
        });
        // Haze every 4 ticks. Since 20 is a multiple of 4, the effect check inside still fires
        // every 20 ticks.
        if (server.m_129921_() % 4 != 0) return;
        for (Cloud c : CLOUDS) {
            ServerLevel l = server.m_129880_(c.dim);
            if (l == null) continue;
            l.m_8767_(ParticleTypes.f_123777_, c.centre.f_82479_, c.centre.f_82480_ + 1, c.centre.f_82481_,
                    14, RADIUS * 0.45, 1.6, RADIUS * 0.45, 0.005);
            l.m_8767_(ParticleTypes.f_123755_, c.centre.f_82479_, c.centre.f_82480_ + 1, c.centre.f_82481_,
                    10, RADIUS * 0.5, RADIUS * 0.2, RADIUS * 0.5, 0.01);
            // Players standing inside a cloud get a short effect.
            if (server.m_129921_() % 20 == 0) {
                for (ServerPlayer p : l.m_6907_()) {
                    // Measured one block above the feet. The 40-tick effect outlasts the 20-tick
                    // refresh, so it holds while the player stays inside.
                    if (p.m_20182_().m_82520_(0, 1, 0).m_82554_(c.centre) < RADIUS) {
                        p.m_7292_(new MobEffectInstance(
                                MobEffects.f_19610_, 40, 0, false, false, true));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CLOUDS.clear();
    }
}
