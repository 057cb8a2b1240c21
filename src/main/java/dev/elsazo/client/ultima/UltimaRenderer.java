/*
 * Draws client-side visual effects for players holding an UltimaItem and for BeamEffectPacket
 * events. onSwingPacket sorts each packet by type. Types 4 and 5 set expiry ticks in slowedUntil
 * and markedUntil. Every other type becomes a TimedSwing stamped with its arrival tick, and some
 * also shake the screen. Once per frame at the after-translucent-blocks stage, onRenderLevel
 * expires old swings, gathers nearby holders, collects their trail points by weapon mode, then
 * draws a dark translucent pass followed by a glow pass over the same camera-relative pose. All
 * shapes end in drawVertex through drawQuad, drawTube or drawQuadBand, and the static tint fields
 * carry colour from collectArcs into addTrailPoint, so those calls must run in that order.
 */
package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.ClientConfig;
import dev.elsazo.client.ScreenShake;
import dev.elsazo.network.BeamEffectPacket;
import dev.elsazo.ultima.UltimaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Subscribed to the client event bus, so onLogout and onRenderLevel are invoked by the bus; all
 * state is static and shared by every call.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class UltimaRenderer {

    private UltimaRenderer() {
    }

    /**
     * Pairs an effect packet with the tick it arrived on; age is the current tick minus startTick
     * plus the partial tick, and the entry is dropped once that tick difference exceeds the
     * packet's duration.
     */
    private record TimedSwing(BeamEffectPacket packet, long startTick) {
    }

    /**
     * Added to by onSwingPacket, then pruned and iterated each frame by onRenderLevel; the
     * copy-on-write list lets removeIf and the draw loops work on snapshots while new swings are
     * added.
     */
    private static final List<TimedSwing> activeSwings = new CopyOnWriteArrayList<>();
    /**
     * Maps an entity key to the tick at which its slowed state ends; isSlowed counts it as active
     * only while the current tick is below that value.
     */
    private static final Map<Integer, Long> slowedUntil = new ConcurrentHashMap<>();
    /**
     * Same layout as slowedUntil, read by isMarked.
     */
    private static final Map<Integer, Long> markedUntil = new ConcurrentHashMap<>();

    /** Entity ids and end ticks belong to the world being left. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        slowedUntil.clear();
        markedUntil.clear();
    }

    /**
     * Base purple for trails, cylinders and bolt halos; the scythe and slash code blends from it
     * toward red 1.0, green 0.06, blue 0.08.
     */
    private static final float purpleRed = 0.62f;
    private static final float purpleGreen = 0.16f;
    private static final float purpleBlue = 1.0f;
    /**
     * Pale tint for lightning cores, helices and hotspot rings.
     */
    private static final float glowRed = 0.93f;
    private static final float glowGreen = 0.80f;
    private static final float glowBlue = 1.0f;

    // Colour given to trail points by addTrailPoint; reset for every player in collectArcs.
    private static float tintRed = purpleRed;
    private static float tintGreen = purpleGreen;
    private static float tintBlue = purpleBlue;

    /**
     * Dispatches one packet by type. Types 5 and 4 update the marked and slowed expiry maps and
     * stop there. Every other type is queued as a TimedSwing stamped with the current tick, and
     * types 0 and 2 may also shake the screen depending on the local player's distance. Does
     * nothing while there is no world or no local player.
     */
    public static void onSwingPacket(BeamEffectPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // Type 5: a duration of zero or less removes the mark at once. Otherwise it lasts duration
        // ticks from now; for example, tick 1000 with duration 60 stays marked through tick 1059.
        // The color field is the key that isMarked compares against.
        if (packet.type() == 5) {
            if (packet.duration() <= 0) {
                markedUntil.remove(packet.color());
            } else {
                markedUntil.put(packet.color(), mc.f_91073_.m_46467_() + packet.duration());
            }
            return;
        }
        // Type 4 follows the same rule for the slowed map.
        if (packet.type() == 4) {
            if (packet.duration() <= 0) {
                slowedUntil.remove(packet.color());
            } else {
                slowedUntil.put(packet.color(), mc.f_91073_.m_46467_() + packet.duration());
            }
            return;
        }
        // Types 0 to 3 and any other value are stored; a type with no case in the draw switches
        // simply expires without drawing.
        activeSwings.add(new TimedSwing(packet, mc.f_91073_.m_46467_()));

        // Distances for screen shake are measured from this position of the local player.
        Vec3 head = mc.f_91074_.m_20182_();
        if (packet.type() == 0) {
            Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
            Vec3 end = new Vec3(packet.dx(), packet.dy(), packet.dz());
            // Type 0 carries a segment from (x,y,z) to (dx,dy,dz); shake strength falls linearly
            // with distance to its nearest point, e.g. 10 blocks gives 1.2 × 0.75 = 0.9 and 40 or
            // more gives none.
            double distance = distanceToSegment(head, origin, end);
            if (distance < 40.0) {
                ScreenShake.shake((float) (1.2 * (1.0 - distance / 40.0)), 24, 0);
            }
        } else if (packet.type() == 2) {
            Vec3 impact = new Vec3(packet.x(), packet.y(), packet.z());
            // Type 2 shakes lightly, and only when its point is within 12 blocks.
            if (head.m_82554_(impact) < 12.0) {
                ScreenShake.shake(0.35f, 8, 0);
            }
        }
    }

    /**
     * True while the current tick is below the stored end tick; false for a null entity, no world,
     * or no entry. Entries past their end are not removed here, they just stop matching.
     */
    public static boolean isMarked(@Nullable Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (entity == null || mc.f_91073_ == null) {
            return false;
        }
        Long until = markedUntil.get(entity.m_19879_());
        return until != null && mc.f_91073_.m_46467_() < until;
    }

    /**
     * Same test as isMarked, against the slowed map.
     */
    public static boolean isSlowed(@Nullable Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (entity == null || mc.f_91073_ == null) {
            return false;
        }
        Long until = slowedUntil.get(entity.m_19879_());
        return until != null && mc.f_91073_.m_46467_() < until;
    }

    /**
     * Returns the start point and unit direction of the slowed-sword effect line. Yaw gives a flat
     * look vector, e.g. yaw 0 gives (0,0,1) and the side vector (-1,0,0); the start is the
     * m_20299_ position lowered 0.55, moved 0.4 along the side vector and 0.25 forward. The
     * direction is m_20252_ raised 0.3 in y and then normalized, which tilts the line upward.
     */
    private static Vec3[] getSwordBasis(Player player, float partialTick) {
        double yawRadians = Math.toRadians(player.m_5675_(partialTick));
        Vec3 look = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        Vec3 side = player.m_20299_(partialTick).m_82520_(0.0, -0.55, 0.0)
                .m_82549_(right.m_82490_(0.4)).m_82549_(look.m_82490_(0.25));
        Vec3 direction = player.m_20252_(partialTick).m_82520_(0.0, 0.3, 0.0).m_82541_();
        return new Vec3[]{side, direction};
    }

    /**
     * Distance from point to the closest point on the segment from origin to end. The projection
     * parameter t is clamped to [0,1], and a segment with squared length below 1e-6 is treated as
     * its origin. Example: origin (0,0,0), end (10,0,0) and point (5,3,0) give t 0.5 and distance
     * 3; point (-4,3,0) clamps to t 0 and gives 5.
     */
    private static double distanceToSegment(Vec3 point, Vec3 origin, Vec3 end) {
        Vec3 segment = end.m_82546_(origin);
        double lengthSq = segment.m_82556_();
        double t = lengthSq < 1.0E-6 ? 0.0 : Math.max(0.0, Math.min(1.0, point.m_82546_(origin).m_82526_(segment) / lengthSq));
        return point.m_82554_(origin.m_82549_(segment.m_82490_(t)));
    }

    /**
     * Clamps x to [0,1] and applies 3x² − 2x³, so 0 maps to 0, 1 to 1, 0.5 to 0.5 and 0.25 to
     * 0.15625, with zero slope at both ends; every fade in this class goes through it.
     */
    private static float smoothstep(float x) {
        float clamped = Math.max(0.0f, Math.min(1.0f, x));
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    /**
     * Acts only at AFTER_TRANSLUCENT_BLOCKS. Prunes expired swings and finds holders. When there
     * is anything to draw, it fills the translucent pass (holder ground discs, dark trail cores,
     * dark parts of swings), then the glow pass (trail halos, weapon effects, bright parts of
     * swings and target links).
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        long worldTick = mc.f_91073_.m_46467_();
        float partialTick = event.getPartialTick();

        // Drops a swing once its age passes duration; for example, a 20-tick swing started at tick
        // 100 is removed at tick 121. A start tick later than now, meaning the tick count went
        // back, also removes it.
        activeSwings.removeIf(s -> worldTick - s.startTick > s.packet.duration() || worldTick < s.startTick);

        List<Player> holders = new ArrayList<>();
        // A holder needs an UltimaItem from m_21205_, both m_20145_ and m_5833_ false, and must be
        // within 96 blocks of the camera; squared distance is compared with 9216 to avoid a square
        // root.
        for (Player p : mc.f_91073_.m_6907_()) {
            if (p.m_21205_().m_41720_() instanceof UltimaItem
                    && !p.m_20145_() && !p.m_5833_()
                    && p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 96.0 * 96.0) {
                holders.add(p);
            }
        }

        // Skips buffer and pose work entirely when nothing would be drawn.
        if (activeSwings.isEmpty() && holders.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();

        // Continuous tick count including the partial tick; every animation phase reads it so
        // motion stays smooth between ticks.
        double elapsed = worldTick + partialTick;
        // Trail points for all holders are gathered once and reused by both passes.
        List<TrailPoint> trail = new ArrayList<>();
        for (Player holder : holders) {
            collectArcs(mc, holder, partialTick, elapsed, camera, trail);
        }

        // Pushed here and popped near the end; translating by the negated camera position lets
        // every helper emit plain world coordinates.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        VertexConsumer translucent = bufferSource.m_6299_(RenderType.m_269166_());

        // Flat disc 0.04 above each holder's m_20318_ position, its radius pulsing between 1.3 and
        // 1.65, dark at the centre (alpha 0.42) and clear at the rim; the entity id offsets the
        // pulse so holders don't throb in step.
        for (Player holder : holders) {
            Vec3 head = holder.m_20318_(partialTick);
            float pulse = 0.5f + 0.5f * (float) Math.sin(elapsed * 0.12 + holder.m_19879_());
            Vec3 flatBase = head.m_82520_(0.0, 0.04, 0.0);
            drawTube(translucent, pose, flatBase, new Vec3(0.0, 1.0, 0.0),
                    0.0f, 1.3f + 0.35f * pulse, 0.0f, 0.0f, 0.0f, 0.42f, 0.0f);
        }
        // Near-black core of each trail point at 0.95 of the point's alpha.
        for (TrailPoint point : trail) {
            drawBox(translucent, pose, point.posX, point.posY, point.posZ, point.radius, 0.01f, 0.0f, 0.02f, 0.95f * point.alpha);
        }

        // Core layer of swings; type 3 has no core part, and unknown types draw nothing.
        for (TimedSwing swing : activeSwings) {
            float age = worldTick - swing.startTick + partialTick;
            switch (swing.packet.type()) {
                case 0 -> drawSwingArc(translucent, pose, swing, age, elapsed, camera, true);
                case 1 -> drawSlashArc(translucent, pose, swing, age, true);
                case 2 -> drawProjectileTrail(translucent, pose, swing, age, elapsed, true);
                default -> {
                }
            }
        }

        // Ends the translucent batch before the glow consumer is taken, so the dark layer goes
        // down first and the glow layer lands over it.
        bufferSource.m_109912_(RenderType.m_269166_());
        VertexConsumer glow = bufferSource.m_6299_(RenderType.m_110502_());

        // Two larger halos per point in the point's own tint: 1.5 × radius at 0.28 alpha and 2.3 ×
        // radius at 0.08 alpha.
        for (TrailPoint point : trail) {
            drawBox(glow, pose, point.posX, point.posY, point.posZ,
                    point.radius * 1.5f, point.red, point.green, point.blue, 0.28f * point.alpha);
            drawBox(glow, pose, point.posX, point.posY, point.posZ,
                    point.radius * 2.3f, point.red, point.green, point.blue, 0.08f * point.alpha);
        }
        for (Player holder : holders) {
            drawWeaponEffects(glow, pose, mc, holder, partialTick, elapsed, camera);
        }

        // Glow layer of swings; type 3 target links are drawn only here.
        for (TimedSwing swing : activeSwings) {
            float age = worldTick - swing.startTick + partialTick;
            switch (swing.packet.type()) {
                case 0 -> drawSwingArc(glow, pose, swing, age, elapsed, camera, false);
                case 1 -> drawSlashArc(glow, pose, swing, age, false);
                case 2 -> drawProjectileTrail(glow, pose, swing, age, elapsed, false);
                case 3 -> drawTargetLink(glow, pose, mc, swing, age, partialTick);
                default -> {
                }
            }
        }

        // Matches the push above; the glow batch is ended after it, since its vertices were
        // already transformed by pose.
        poseStack.m_85849_();
        bufferSource.m_109912_(RenderType.m_110502_());
    }

    /**
     * True only for the local player, and only while m_92176_().m_90612_() holds; callers use it
     * as the first-person test.
     */
    private static boolean isLocalFirstPerson(Minecraft mc, Player player) {
        return player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
    }

    /**
     * Effect centre at a fraction of m_20206_ above the m_20318_ position: 0.30 in first person,
     * 0.55 otherwise. For example, a height of 1.8 gives 0.54 or 0.99 blocks.
     */
    private static Vec3 getSwingOrigin(Minecraft mc, Player player, float partialTick) {
        double heightFactor = isLocalFirstPerson(mc, player) ? 0.30 : 0.55;
        return player.m_20318_(partialTick).m_82520_(0.0, player.m_20206_() * heightFactor, 0.0);
    }

    /**
     * Scythe ring radius before charge or mark adjustments: 1.8 in first person, 1.4 otherwise.
     */
    private static double getSwingRange(Minecraft mc, Player player) {
        return isLocalFirstPerson(mc, player) ? 1.8 : 1.4;
    }

    /**
     * Appends this player's trail points for its weapon mode. Each moving point is sampled at its
     * current phase and at several earlier phases (step > 0) with smaller radius and alpha,
     * leaving a fading trail. The shared tint is reset to purple first; only the scythe branch
     * changes it, and addTrailPoint copies it into each point.
     */
    private static void collectArcs(Minecraft mc, Player player, float partialTick, double elapsed, Vec3 camera, List<TrailPoint> points) {
        Vec3 head = player.m_20318_(partialTick).m_82520_(0.0, player.m_20206_() * 0.55, 0.0);
        boolean firstPerson = isLocalFirstPerson(mc, player);
        // capped means the local first-person view with the first-person orbs option off; in that
        // case only bow mode still adds points.
        boolean capped = firstPerson && !ClientConfig.isFirstPersonOrbs();
        // Points from the viewer's own weapon are drawn at 55% alpha.
        float audienceFade = firstPerson ? 0.55f : 1.0f;
        Vec3 forward = new Vec3(mc.f_91063_.m_109153_().m_253058_());
        ViewContext view = new ViewContext(firstPerson, camera, forward);
        UltimaItem.Mode mode = UltimaItem.getMode(player.m_21205_());
        // seed shifts tilt and spin per player so several holders don't move in step.
        double seed = player.m_19879_() * 1.37;
        tintRed = purpleRed;
        tintGreen = purpleGreen;
        tintBlue = purpleBlue;
        if (capped && mode != UltimaItem.Mode.BOW) {
            return;
        }
        switch (mode) {
            case SWORD -> {
                // Slowed sword: 12 strands spread from 0.6 to 5.2 blocks along the sword line,
                // each circling it at about 0.55 blocks; for example, strand 6 sits at 0.6 + 0.5 ×
                // 4.6 = 2.9. In first person the points get a non-first-person ViewContext, so
                // only the near-origin fade applies and not the look-angle fade.
                if (isSlowed(player)) {
                    Vec3[] swordLine = getSwordBasis(player, partialTick);
                    for (int strand = 0; strand < 12; strand++) {
                        for (int step = 3; step >= 0; step--) {
                            double when = elapsed - step * 1.1;
                            double t = strand / 12.0;
                            double along = 0.6 + t * (5.2 - 0.6);
                            double width = 0.55 + 0.1 * Math.sin(when * 0.3 + strand);
                            Vec3 sample = offsetAlongBasis(swordLine[0], swordLine[1], along, width, when * 0.22 + strand * 2.4);
                            addTrailPoint(points, sample, (0.26f + 0.06f * (float) Math.sin(when * 0.4 + strand)) * (1 - step * 0.2f),
                                    audienceFade * (step == 0 ? 1.0f : 0.5f - step * 0.12f), camera,
                                    firstPerson ? new ViewContext(false, camera, forward) : null);
                        }
                    }
                    // Returns so the normal orbit below is not also added.
                    return;
                }
                // Normal sword: four points from orbitPoint, sped up to three times and pulled in
                // to 45% of their distance at full charge. For example, charge 0.5 gives speed × 2
                // and distance × 0.725, while the size grows by up to 1.9 times. Trail alpha runs
                // from 1 at step 0 down to 0.15 at step 4.
                float charge = getChargeFraction(player, partialTick);
                for (int i = 0; i < 4; i++) {
                    for (int step = 4; step >= 0; step--) {
                        double when = elapsed - step * 1.4;
                        Vec3 sample = orbitPoint(head, when * (1.0f + 2.0f * charge), i, seed);
                        Vec3 pulled = head.m_82549_(sample.m_82546_(head).m_82490_(1.0 - 0.55 * charge));
                        addTrailPoint(points, pulled, (0.17f + 0.03f * (float) Math.sin(when * 0.3 + i)) * (1 - step * 0.17f) * (1.0f + 0.9f * charge),
                                audienceFade * (step == 0 ? 1.0f : 0.55f - step * 0.1f), camera, null);
                    }
                }
            }
            case SCYTHE -> {
                Vec3 chest = getSwingOrigin(mc, player, partialTick);
                boolean marked = isMarked(player);
                float sneakCharge = getChargeFraction(player, partialTick);
                // toMagenta blends the tint from purple toward (1.0, 0.06, 0.08): fully when
                // marked, otherwise by charge, but only while m_6047_ is true.
                float toMagenta = marked ? 1.0f : sneakCharge * (player.m_6047_() ? 1.0f : 0.0f);
                tintRed = purpleRed + (1.0f - purpleRed) * toMagenta;
                tintGreen = purpleGreen + (0.06f - purpleGreen) * toMagenta;
                tintBlue = purpleBlue + (0.08f - purpleBlue) * toMagenta;
                double reach = getSwingRange(mc, player);
                // Example: third person (reach 1.4) at charge 0.5 gives 1.4 × 0.775 = 1.085;
                // marked always gives 1.4 × 1.6 = 2.24.
                double radius = marked ? reach * 1.6 : reach * (1.0 - 0.45 * sneakCharge);
                // Marked adds two more evenly spaced points (9 instead of 7) and speeds rotation;
                // the angular rate is 0.07 × (1 + 4 × charge, plus 1.5 when marked).
                int swings = marked ? 9 : 7;
                for (int i = 0; i < swings; i++) {
                    for (int step = 4; step >= 0; step--) {
                        double when = elapsed - step * 1.2;
                        double angle = i * Math.PI * 2.0 / swings
                                + when * 0.07 * (1.0f + 4.0f * sneakCharge + (marked ? 1.5 : 0.0));
                        addTrailPoint(points, spinPoint(chest, when, angle, seed, radius),
                                (0.16f + 0.04f * (float) Math.sin(when * 0.25 + i * 0.9)) * (1 - step * 0.17f) * (marked ? 1.6f : 1.0f + 0.6f * sneakCharge),
                                audienceFade * (step == 0 ? 1.0f : 0.55f - step * 0.1f), camera, view);
                    }
                }
                // Marked also adds an inner ring of six points at half radius, 0.25 higher,
                // turning the opposite way through negated time and phase.
                if (marked) {
                    for (int i = 0; i < 6; i++) {
                        for (int step = 3; step >= 0; step--) {
                            double when = elapsed - step * 1.0;
                            Vec3 sample = spinPoint(chest.m_82520_(0.0, 0.25, 0.0), -when,
                                    i * Math.PI / 3.0 - when * 0.16, seed + 2.0, radius * 0.5);
                            addTrailPoint(points, sample, 0.13f * (1 - step * 0.2f),
                                    audienceFade * (step == 0 ? 1.0f : 0.45f - step * 0.1f), camera, view);
                        }
                    }
                }
            }
            // Bow: with no charge in first person nothing is added. Uncharged, there are three
            // threads at radius 0.55. While charging there are six, their radius shrinking from
            // 1.78 to 0.28 as charge goes from 0 to 1 (0.5 gives 1.03), and their spin quickens.
            case BOW -> {
                float charge = getChargeFraction(player, partialTick);
                if (charge <= 0.0f && firstPerson) {
                    return;
                }
                Vec3 anchor = getBowAnchor(player, partialTick);
                int threads = charge > 0.0f ? 6 : 3;
                for (int i = 0; i < threads; i++) {
                    for (int step = 3; step >= 0; step--) {
                        double when = elapsed - step * 0.9;
                        double radius = charge > 0.0f ? (1.0f - charge) * 1.5 + 0.28 : 0.55;
                        double angle = when * (0.08 + 0.45 * charge) + i * Math.PI * 2.0 / threads;
                        Vec3 sample = anchor.m_82520_(Math.cos(angle) * radius,
                                Math.sin(angle * 0.7 + i) * radius * 0.45, Math.sin(angle) * radius);
                        // At full charge a sharp pulse, a sine clamped at 0 and raised to the 8th
                        // power, briefly adds up to 0.08 to point size.
                        float pulse = charge >= 1.0f ? (float) Math.pow(Math.max(0.0, Math.sin(elapsed * 0.35)), 8) : 0.0f;
                        addTrailPoint(points, sample, (0.12f + 0.05f * charge + 0.08f * pulse) * (1 - step * 0.2f),
                                audienceFade * (step == 0 ? 1.0f : 0.5f - step * 0.12f), camera, null);
                    }
                }
            }
        }
    }

    /**
     * Applies the view fade when a ViewContext is given, then drops points with alpha of 0.02 or
     * less or within √0.5 ≈ 0.71 blocks of the camera. Stores the position as floats together with
     * the current tint.
     */
    private static void addTrailPoint(List<TrailPoint> points, Vec3 pos, float radius, float alpha, Vec3 camera, @Nullable ViewContext view) {
        if (view != null) {
            alpha *= fadeFactor(pos, view);
        }
        if (alpha <= 0.02f || pos.m_82557_(camera) <= 0.5) {
            return;
        }
        points.add(new TrailPoint((float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_,
                radius, alpha, tintRed, tintGreen, tintBlue));
    }

    // Fades points near the view origin and, in first person, points close to the look direction.
    private static float fadeFactor(Vec3 pos, ViewContext view) {
        Vec3 toPos = pos.m_82546_(view.origin);
        double distance = toPos.m_82553_();
        // Distance fade: 0 at 1 block or closer and 1 from 2.2 blocks on; for example, 1.6 blocks
        // gives smoothstep(0.5) = 0.5.
        float factor = smoothstep((float) ((distance - 1.0) / 1.2));
        if (view.firstPerson && distance > 1.0e-4) {
            // In first person the angle between the look direction and the point is faded too: 0
            // below 20°, 1 above 35°, and 27.5° gives 0.5. The dot product is clamped to [-1,1] so
            // rounding cannot push acos out of range, and the distance guard avoids dividing by
            // zero.
            double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, toPos.m_82490_(1.0 / distance).m_82526_(view.lookDir)))));
            factor *= smoothstep((float) ((angle - 20.0) / 15.0));
        }
        return factor;
    }

    /**
     * Inputs for fadeFactor: whether the look-angle fade applies, the point that distances are
     * measured from, and the look direction.
     */
    private record ViewContext(boolean firstPerson, Vec3 origin, Vec3 lookDir) {
    }

    /**
     * World position, radius and alpha of one trail point, plus the tint captured when it was
     * added.
     */
    private record TrailPoint(float posX, float posY, float posZ, float radius, float alpha, float red, float green, float blue) {
    }

    /**
     * Position of orbit point index around center at time elapsed. Indices sit a quarter turn
     * apart, the radius wobbles between 0.93 and 1.17, and the circle is tilted by 23° to 47° with
     * the seed shifting that wobble. z is split into height (sine of tilt) and depth (cosine of
     * tilt), plus a small bob of up to 0.15.
     */
    private static Vec3 orbitPoint(Vec3 center, double elapsed, int index, double seed) {
        double spin = elapsed * 0.09;
        double phase = spin + index * Math.PI / 2.0;
        double tilt = Math.toRadians(35.0 + 12.0 * Math.sin(elapsed * 0.02 + seed));
        double radius = 1.05 + 0.12 * Math.sin(elapsed * 0.07 + index * 1.3);
        double x = Math.cos(phase) * radius;
        double z = Math.sin(phase) * radius;
        double y = z * Math.sin(tilt) + 0.15 * Math.sin(elapsed * 0.11 + index);
        z *= Math.cos(tilt);
        return center.m_82520_(x, y, z);
    }

    /**
     * Point at phase on a circle of the given radius that is tipped 22° out of the horizontal; for
     * example, radius 1 at phase π/2 gives (0, 0.375, 0.927) before turning. The whole circle then
     * rotates about the vertical by elapsed × 0.012 + seed, so its tilt slowly swings around.
     */
    private static Vec3 spinPoint(Vec3 center, double elapsed, double phase, double seed, double radius) {
        double tilt = Math.toRadians(22.0);
        double alignment = elapsed * 0.012 + seed;
        double x = Math.cos(phase) * radius;
        double y = Math.sin(phase) * radius;
        double y2 = y * Math.sin(tilt);
        double z = y * Math.cos(tilt);
        double cos = Math.cos(alignment);
        double sin = Math.sin(alignment);
        return center.m_82520_(x * cos - z * sin, y2, x * sin + z * cos);
    }

    /**
     * Charge from 0 to 1 while the player is using an UltimaItem: m_21252_ plus the partial tick
     * over 100, or over 200 for scythe mode while m_6047_ holds. For example, 50 ticks gives 0.5,
     * or 0.25 in the slower case. Any other state gives 0.
     */
    private static float getChargeFraction(Player player, float partialTick) {
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof UltimaItem) {
            float full = UltimaItem.getMode(player.m_21211_()) == UltimaItem.Mode.SCYTHE && player.m_6047_()
                    ? 200.0f
                    : 100.0f;
            return Math.min(1.0f, (player.m_21252_() + partialTick) / full);
        }
        return 0.0f;
    }

    /**
     * Centre for bow threads and bow lightning: 0.9 blocks along m_20252_ from m_20299_, then 0.35
     * lower.
     */
    private static Vec3 getBowAnchor(Player player, float partialTick) {
        return player.m_20299_(partialTick)
                .m_82549_(player.m_20252_(partialTick).m_82490_(0.9))
                .m_82520_(0.0, -0.35, 0.0);
    }

    /**
     * Glow-pass effects for one holder, chosen by mode: a scythe ring with extras when marked;
     * blade columns and lightning for a slowed sword; a bolt between two orbit points for a normal
     * sword; or, for any other mode, bolts from the bow anchor at full charge.
     */
    private static void drawWeaponEffects(VertexConsumer consumer, Matrix4f pose, Minecraft mc, Player player,
                                          float partialTick, double elapsed, Vec3 camera) {
        Vec3 head = player.m_20318_(partialTick).m_82520_(0.0, player.m_20206_() * 0.55, 0.0);
        UltimaItem.Mode mode = UltimaItem.getMode(player.m_21205_());
        double seed = player.m_19879_() * 1.37;

        if (mode == UltimaItem.Mode.SCYTHE) {
            boolean firstPerson = isLocalFirstPerson(mc, player);
            if (firstPerson && !ClientConfig.isFirstPersonOrbs()) {
                return;
            }
            Vec3 chest = getSwingOrigin(mc, player, partialTick);
            boolean marked = isMarked(player);
            float charge = getChargeFraction(player, partialTick);
            // chargeBlend uses the same rule as toMagenta in collectArcs, so the ring matches the
            // tint of its trail points.
            float chargeBlend = marked ? 1.0f : charge * (player.m_6047_() ? 1.0f : 0.0f);
            float cMainR = purpleRed + (1.0f - purpleRed) * chargeBlend;
            float cMainG = purpleGreen + (0.06f - purpleGreen) * chargeBlend;
            float cCoreB = 1.0f + (0.08f - 1.0f) * chargeBlend;
            double reach = getSwingRange(mc, player);
            double radius = marked ? reach * 1.6 : reach * (1.0 - 0.45 * charge);
            Vec3 previous = null;
            // 57 samples (0 to 56) form 56 segments, and sample 56 is a full turn from sample 0,
            // which closes the ring. The value named width is passed as the segment alpha: it is
            // scaled by fadeFactor and by 0.6 in first person, and segments at 0.02 or below are
            // skipped. Thickness is 0.05 when marked and 0.025 otherwise.
            for (int i = 0; i <= 56; i++) {
                double angle = i * Math.PI * 2.0 / 56.0
                        + elapsed * 0.07 * (1.0f + 4.0f * charge + (marked ? 1.5 : 0.0));
                Vec3 point = spinPoint(chest, elapsed, angle, seed, radius);
                if (previous != null) {
                    float width = (marked ? 0.60f : 0.35f) * fadeFactor(point, new ViewContext(firstPerson, camera, new Vec3(mc.f_91063_.m_109153_().m_253058_())))
                            * (firstPerson ? 0.6f : 1.0f);
                    if (width > 0.02f) {
                        drawLineQuad(consumer, pose, previous, point, marked ? 0.05f : 0.025f,
                                cMainR, cMainG, cCoreB, width);
                    }
                }
                previous = point;
            }
            if (marked) {
                drawPlayerAura(consumer, pose, player, partialTick, elapsed, firstPerson);
            }
            // Marked and not first person: a spinning red column from the feet to 0.6 above the
            // head height, a ground disc of radius 3.2, and three random bolts from chest height.
            if (marked && !firstPerson) {
                Vec3 feet = player.m_20318_(partialTick);
                float pulse = 0.7f + 0.3f * (float) Math.sin(elapsed * 0.6);
                drawCylinder(consumer, pose, feet, feet.m_82520_(0.0, player.m_20206_() + 0.6, 0.0),
                        1.2f, 12, (float) (elapsed * 0.06), 1.0f, 0.06f, 0.08f, 0.16f * pulse);
                drawTube(consumer, pose, feet.m_82520_(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0),
                        0.0f, 3.2f, 1.0f, 0.06f, 0.08f, 0.35f * pulse, 0.0f);
                // The seed changes every 2 ticks of elapsed, so the bolts hold their shape for two
                // ticks and then jump; for example, elapsed 7.3 gives 3 × 104729 + id.
                Random rng = new Random((long) (elapsed / 2) * 104729L + player.m_19879_());
                Vec3 chestPoint = feet.m_82520_(0.0, player.m_20206_() * 0.6, 0.0);
                for (int i = 0; i < 3; i++) {
                    Vec3 jag = chestPoint.m_82520_((rng.nextDouble() - 0.5) * 5.0,
                            (rng.nextDouble() - 0.3) * 4.0, (rng.nextDouble() - 0.5) * 5.0);
                    drawJaggedBolt(consumer, pose, chestPoint, jag, rng, 5, 0.4, 1.0f, 0.62f, 0.55f,
                            1.0f, 0.06f, 0.08f, 0.85f);
                }
            }
        } else if (mode == UltimaItem.Mode.SWORD && isSlowed(player)) {
            // Slowed sword: a spinning 0.5 cylinder and a still 0.9 cylinder along the 5.2-block
            // blade line, a column around the player, and one bolt from a random point 40% to 100%
            // along the blade; all of these are hidden in first person.
            Vec3[] swordLine = getSwordBasis(player, partialTick);
            Vec3 blade = swordLine[0];
            Vec3 bladeAxis = swordLine[1];
            float pulse = 0.75f + 0.25f * (float) Math.sin(elapsed * 0.5);
            if (!isLocalFirstPerson(mc, player)) {
                drawCylinder(consumer, pose, blade, blade.m_82549_(bladeAxis.m_82490_(5.2)), 0.5f, 10,
                        (float) (elapsed * 0.1), purpleRed, purpleGreen, purpleBlue, 0.30f * pulse);
                drawCylinder(consumer, pose, blade, blade.m_82549_(bladeAxis.m_82490_(5.2)), 0.9f, 10,
                        0.0f, purpleRed, purpleGreen, purpleBlue, 0.10f * pulse);
            }
            if (!isLocalFirstPerson(mc, player)) {
                Vec3 feet = player.m_20318_(partialTick);
                drawCylinder(consumer, pose, feet, feet.m_82520_(0.0, player.m_20206_() + 0.4, 0.0),
                        0.95f, 12, (float) (-elapsed * 0.05), purpleRed, purpleGreen, purpleBlue, 0.12f * pulse);
                Random rng = new Random((long) (elapsed / 2) * 7919L + player.m_19879_());
                Vec3 bladeTip = blade.m_82549_(bladeAxis.m_82490_(5.2 * (0.4 + rng.nextDouble() * 0.6)));
                Vec3 jag = bladeTip.m_82520_((rng.nextDouble() - 0.5) * 3.0,
                        (rng.nextDouble() - 0.5) * 2.0, (rng.nextDouble() - 0.5) * 3.0);
                drawLightning(consumer, pose, bladeTip, jag, rng, 4, 0.3, glowRed, glowGreen, glowBlue, 0.80f);
            }
        } else if (mode == UltimaItem.Mode.SWORD) {
            // Each 3-tick window picks a random pair of different orbit points, placed exactly as
            // collectArcs places them, and draws a bolt between them that fades from 0.8 to 0
            // across the window. For example, elapsed 10.5 is window 3, half elapsed, giving alpha
            // 0.4.
            long window = (long) (elapsed / 3.0);
            Random rng = new Random(window * 7919L + player.m_19879_());
            int fromIndex = rng.nextInt(4);
            float charge = getChargeFraction(player, partialTick);
            Vec3 from = orbitPoint(head, elapsed * (1.0f + 2.0f * charge), fromIndex, seed);
            from = head.m_82549_(from.m_82546_(head).m_82490_(1.0 - 0.55 * charge));
            // Adding 1 to 3 and wrapping mod 4 always picks a different index; for example, from 3
            // the choices are 0, 1 or 2.
            int toIndex = (fromIndex + 1 + rng.nextInt(3)) % 4;
            Vec3 to = orbitPoint(head, elapsed * (1.0f + 2.0f * charge), toIndex, seed);
            to = head.m_82549_(to.m_82546_(head).m_82490_(1.0 - 0.55 * charge));
            float alpha = 0.8f * (1.0f - (float) (elapsed / 3.0 - window));
            drawLightning(consumer, pose, from, to, rng, 5, 0.25, glowRed, glowGreen, glowBlue, alpha);
        } else {
            // Any mode that is neither scythe nor sword lands here and draws three bolts from the
            // bow anchor only at full charge, reseeded every 2 ticks.
            float charge = getChargeFraction(player, partialTick);
            if (charge >= 1.0f) {
                Random rng = new Random((long) (elapsed / 2) * 104729L + player.m_19879_());
                Vec3 anchor = getBowAnchor(player, partialTick);
                for (int i = 0; i < 3; i++) {
                    Vec3 far = anchor.m_82520_((rng.nextDouble() - 0.5) * 2.4,
                            (rng.nextDouble() - 0.5) * 2.0, (rng.nextDouble() - 0.5) * 2.4);
                    drawLightning(consumer, pose, anchor, far, rng, 4, 0.3, glowRed, glowGreen, glowBlue, 0.75f);
                }
            }
        }
    }

    /**
     * Type 0 beam from (x,y,z) to (dx,dy,dz). The core pass draws a dark cylinder and dark sparkle
     * boxes. The glow pass draws two purple cylinders, two glowing helices, sparkle halos, rings
     * travelling along the beam and expanding rings at both ends. Beams shorter than 0.5 are
     * skipped.
     */
    private static void drawSwingArc(VertexConsumer consumer, Matrix4f pose, TimedSwing swing, float age,
                                     double elapsed, Vec3 camera, boolean core) {
        BeamEffectPacket p = swing.packet;
        Vec3 origin = new Vec3(p.x(), p.y(), p.z());
        Vec3 tip = new Vec3(p.dx(), p.dy(), p.dz());
        Vec3 axis = tip.m_82546_(origin);
        double length = axis.m_82553_();
        if (length < 0.5) {
            return;
        }
        Vec3 dir = axis.m_82490_(1.0 / length);

        // Rises over the first 3 ticks, holds until tick 12, then falls to 0 over the rest of the
        // duration; a flicker multiplies it by 0.84 to 1.0.
        float fade = (age < 3.0f ? smoothstep(age / 3.0f) : (age < 12.0f ? 1.0f : 1.0f - smoothstep((age - 12.0f) / (p.duration() - 12))))
                * (0.92f + 0.08f * (float) Math.sin(elapsed * 2.1));
        if (fade <= 0.01f) {
            return;
        }

        // Only the part of the beam within 192 blocks of the camera's projection is drawn.
        double nearCam = Math.max(0.0, Math.min(length, camera.m_82546_(origin).m_82526_(dir)));
        // Example: length 500 with the camera projecting to 300 draws the span from 108 to 492;
        // the projection is clamped to the beam first.
        double startOffset = Math.max(0.0, nearCam - 192.0);
        double endOffset = Math.min(length, nearCam + 192.0);

        Vec3 polyA = origin.m_82549_(dir.m_82490_(startOffset));
        Vec3 polyB = origin.m_82549_(dir.m_82490_(endOffset));

        if (core) {
            drawCylinder(consumer, pose, polyA, polyB, 1.05f * fade, 12, (float) (elapsed * 0.05),
                    0.0f, 0.0f, 0.01f, 0.93f);
            // 14 sparkles spaced length/14 apart move along the beam at 22 blocks per tick and
            // wrap at its end; for example, age 10 and length 140 put sparkle 0 at 80. Sparkles
            // outside the drawn span are skipped.
            for (int i = 0; i < 14; i++) {
                double offset = (age * 22.0f + i * length / 14.0) % length;
                if (offset < startOffset || offset > endOffset) {
                    continue;
                }
                Vec3 sparkle = offsetAlongBasis(origin, dir, offset, 1.5 * fade, elapsed * 0.4 + i);
                drawBox(consumer, pose, (float) sparkle.f_82479_, (float) sparkle.f_82480_, (float) sparkle.f_82481_,
                        0.32f * fade, 0.0f, 0.0f, 0.02f, 0.95f);
            }
            return;
        }

        float vivid = Math.min(1.0f, fade * 1.2f);
        drawCylinder(consumer, pose, polyA, polyB, 1.55f * fade, 12, (float) (-elapsed * 0.07),
                purpleRed, purpleGreen, purpleBlue, 0.38f * vivid);
        drawCylinder(consumer, pose, polyA, polyB, 2.4f * fade, 12, 0.0f,
                purpleRed, purpleGreen, purpleBlue, 0.12f * vivid);

        // Two helices half a turn apart, sampled every 0.6 blocks at radius 1.25 × fade, twisting
        // with distance and turning with time.
        for (int i = 0; i < 2; i++) {
            Vec3 previous = null;
            for (double offset = startOffset; offset <= endOffset; offset += 0.6) {
                Vec3 point = offsetAlongBasis(origin, dir, offset, 1.25 * fade,
                        offset * 0.35 - elapsed * 0.9 + i * Math.PI);
                if (previous != null) {
                    drawLineQuad(consumer, pose, previous, point, 0.05f, glowRed, glowGreen, glowBlue, 0.7f * vivid);
                }
                previous = point;
            }
        }

        for (int i = 0; i < 14; i++) {
            double offset = (age * 22.0f + i * length / 14.0) % length;
            if (offset < startOffset || offset > endOffset) {
                continue;
            }
            Vec3 sparkle = offsetAlongBasis(origin, dir, offset, 1.5 * fade, elapsed * 0.4 + i);
            drawBox(consumer, pose, (float) sparkle.f_82479_, (float) sparkle.f_82480_, (float) sparkle.f_82481_,
                    0.5f * fade, purpleRed, purpleGreen, purpleBlue, 0.35f * vivid);
        }

        // One ring per 14 blocks of length, moving at 9 blocks per tick and wrapping; for example,
        // a 30-block beam has 3 rings.
        for (int i = 0; i < (int) (length / 14.0) + 1; i++) {
            double offset = (age * 9.0f + i * 14) % length;
            if (offset < startOffset || offset > endOffset) {
                continue;
            }
            Vec3 position = origin.m_82549_(dir.m_82490_(offset));
            drawTube(consumer, pose, position, dir, 1.9f * fade, 2.5f * fade,
                    purpleRed, purpleGreen, purpleBlue, 0.4f * vivid, 0.0f);
        }

        // bloom grows the end rings to full size over 10 ticks; hotspotAlpha fades them out over
        // 16 ticks, after which they are skipped.
        float bloom = smoothstep(Math.min(1.0f, age / 10.0f));
        float hotspotAlpha = (1.0f - smoothstep(age / 16.0f)) * 0.6f;
        if (hotspotAlpha > 0.0f) {
            drawTube(consumer, pose, origin.m_82549_(dir.m_82490_(1.2)), dir, 6.0f * bloom - 0.6f, 6.0f * bloom,
                    glowRed, glowGreen, glowBlue, 0.0f, hotspotAlpha);
            drawTube(consumer, pose, tip, dir, 7.0f * bloom - 0.8f, 7.0f * bloom,
                    glowRed, glowGreen, glowBlue, 0.0f, hotspotAlpha);
            drawTube(consumer, pose, tip, dir, 0.0f, 3.2f * bloom,
                    purpleRed, purpleGreen, purpleBlue, hotspotAlpha, 0.0f);
        }
    }

    /**
     * Point offset blocks along dir from origin, then placed at phase radians around dir at the
     * given radius using the perpendicular pair from getPerpendicularBasis; dir must be unit
     * length for offset to be in blocks.
     */
    private static Vec3 offsetAlongBasis(Vec3 origin, Vec3 dir, double offset, double radius, double phase) {
        Vec3[] basis = getPerpendicularBasis(dir);
        Vec3 point = origin.m_82549_(dir.m_82490_(offset));
        point = point.m_82549_(basis[0].m_82490_(Math.cos(phase) * radius));
        return point.m_82549_(basis[1].m_82490_(Math.sin(phase) * radius));
    }

    /**
     * Type 1: a half-circle band around (x,y,z) in the plane of the yaw, opening from −90° toward
     * +90° over the first 3 ticks and fading over the rest of the duration. The core pass draws a
     * dark band from 1.6 to 4.4 × reach. The glow pass draws an outer edge band and an inner band,
     * plus a bright leading line while the arc is still opening.
     */
    private static void drawSlashArc(VertexConsumer consumer, Matrix4f pose, TimedSwing swing, float age, boolean core) {
        BeamEffectPacket p = swing.packet;
        float grow = smoothstep(age / 3.0f);
        float fade = 1.0f - smoothstep((age - 3.0f) / (p.duration() - 3));
        if (fade <= 0.0f) {
            return;
        }
        // Packet fields are reused here: dx is yaw in degrees, dy is reach with 5.4 giving scale
        // 1, and dz equal to 1 picks the alternate colours.
        double yaw = Math.toRadians(p.dx());
        // Example: dy 10.8 gives reach 2; zero or negative gives 1.
        float reach = p.dy() > 0.0 ? (float) (p.dy() / 5.4) : 1.0f;
        // stanceCode 1 selects red (1.0, 0.06, 0.08) for the bands; otherwise they use the base
        // purple.
        int stanceCode = p.dz() == 1.0 ? 1 : 0;
        float stanceWarmth = stanceCode != 0 ? 1.0f : 0.62f;
        float stanceHeat = stanceCode != 0 ? 0.06f : 0.16f;
        float stanceGlow = stanceCode != 0 ? 0.08f : 1.0f;
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // forward turned a quarter in the horizontal plane; the arc sweeps through the plane of
        // these two vectors.
        Vec3 up = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        Vec3 origin = new Vec3(p.x(), p.y(), p.z());
        int points = 40;
        // sweep grows from 0 to π as grow rises, and is split into 40 equal slices drawn as band
        // segments.
        double sweep = Math.PI * grow;
        for (int i = 0; i < points; i++) {
            double a0 = -Math.PI / 2.0 + sweep * i / points;
            double a1 = -Math.PI / 2.0 + sweep * (i + 1) / points;
            Vec3 outer0 = forward.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
            Vec3 outer1 = forward.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
            // A height offset of 0.35 × sin(angle) tilts the arc: the start sits 0.35 below origin
            // height and the far end 0.35 above.
            float offset1 = (float) (0.35 * Math.sin(a0));
            float offset2 = (float) (0.35 * Math.sin(a1));
            if (core) {
                drawQuadBand(consumer, pose, origin, outer0, outer1, offset1, offset2,
                        1.6f * reach, 4.4f * reach, stanceCode != 0 ? 0.05f : 0.0f, 0.0f, 0.02f, 0.85f * fade, 0.85f * fade);
            } else {
                drawQuadBand(consumer, pose, origin, outer0, outer1, offset1, offset2,
                        4.4f * reach, 5.3f * reach, stanceWarmth, stanceHeat, stanceGlow, 0.75f * fade, 0.0f);
                drawQuadBand(consumer, pose, origin, outer0, outer1, offset1, offset2,
                        1.2f * reach, 1.6f * reach, stanceWarmth, stanceHeat, stanceGlow, 0.0f, 0.4f * fade);
            }
        }
        // While the arc is still opening, a bright line marks its leading edge from 1.4 to 5.3 ×
        // reach.
        if (!core && grow < 1.0f) {
            double a = -Math.PI / 2.0 + sweep;
            Vec3 dir = forward.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            drawLineQuad(consumer, pose,
                    origin.m_82549_(dir.m_82490_(1.4 * reach)).m_82520_(0.0, 0.35 * Math.sin(a), 0.0),
                    origin.m_82549_(dir.m_82490_(5.3 * reach)).m_82520_(0.0, 0.35 * Math.sin(a), 0.0),
                    0.09f * reach, stanceCode != 0 ? 1.0f : 0.93f,
                    stanceCode != 0 ? 0.62f : 0.80f,
                    stanceCode != 0 ? 0.55f : 1.0f, 0.9f);
        }
    }

    /**
     * Type 2: a vertical column at (x,y,z) with six bolts from its middle and an expanding ground
     * ring; fade rises over 4 ticks, then falls to 0 over the rest of the duration.
     */
    private static void drawProjectileTrail(VertexConsumer consumer, Matrix4f pose, TimedSwing swing, float age, double elapsed, boolean core) {
        BeamEffectPacket p = swing.packet;
        float fade = age < 4.0f ? smoothstep(age / 4.0f) : 1.0f - smoothstep((age - 4.0f) / (p.duration() - 4));
        if (fade <= 0.0f) {
            return;
        }
        // dx is the column height, at least 1, plus 1.2.
        float height = (float) Math.max(1.0, p.dx()) + 1.2f;
        // The column starts 0.3 below y; for example, dx 3 gives a 4.2-block column from y − 0.3
        // to y + 3.9.
        Vec3 from = new Vec3(p.x(), p.y() - 0.3, p.z());
        Vec3 to = from.m_82520_(0.0, height, 0.0);
        if (core) {
            drawLineQuad(consumer, pose, from, to, 0.45f * fade, 0.0f, 0.0f, 0.02f, 0.95f);
            return;
        }
        drawLineQuad(consumer, pose, from, to, 1.0f * fade, purpleRed, purpleGreen, purpleBlue, 0.45f * fade);
        // Bolt targets are seeded from the start tick and position, so they stay fixed for this
        // swing. Each bolt's jitter is reseeded every 2 ticks by adding elapsed/2, so the bolts
        // flicker while keeping their ends.
        Random rng = new Random(swing.startTick * 31L + (long) (p.x() * 7.0 + p.z() * 13.0));
        Vec3 mid = from.m_82520_(0.0, height * 0.5, 0.0);
        for (int i = 0; i < 6; i++) {
            Vec3 jag = mid.m_82520_((rng.nextDouble() - 0.5) * 5.0,
                    (rng.nextDouble() - 0.5) * 3.0, (rng.nextDouble() - 0.5) * 5.0);
            drawLightning(consumer, pose, mid, jag, new Random(rng.nextLong() + (long) (elapsed / 2)), 5, 0.35,
                    glowRed, glowGreen, glowBlue, 0.85f * fade);
        }
        // The ground ring grows to radius 3.8 over the whole duration while its alpha falls from
        // 0.6 to 0.
        float spread = smoothstep(age / p.duration());
        Vec3 ground = new Vec3(p.x(), p.y() + 0.06, p.z());
        drawTube(consumer, pose, ground, new Vec3(0.0, 1.0, 0.0),
                3.8f * spread - 0.5f, 3.8f * spread, purpleRed, purpleGreen, purpleBlue, 0.0f, 0.6f * (1.0f - spread));
    }

    /**
     * Type 3: looks up the entity keyed by the packet's color value. Around a point 0.55 of its
     * height up, it draws a glowing ring expanding to radius 3.5 and a purple disc growing to 2.2,
     * both fading as age approaches duration. Nothing is drawn when no entity is found.
     */
    private static void drawTargetLink(VertexConsumer consumer, Matrix4f pose, Minecraft mc, TimedSwing swing, float age, float partialTick) {
        Entity entity = mc.f_91073_.m_6815_(swing.packet.color());
        if (entity == null) {
            return;
        }
        Vec3 center = entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * 0.55, 0.0);
        float ease = smoothstep(age / swing.packet.duration());
        drawTube(consumer, pose, center, new Vec3(0.0, 1.0, 0.0),
                3.5f * ease - 0.4f, 3.5f * ease, glowRed, glowGreen, glowBlue, 0.0f, 0.8f * (1.0f - ease));
        drawTube(consumer, pose, center, new Vec3(0.0, 1.0, 0.0),
                0.0f, 2.2f * ease, purpleRed, purpleGreen, purpleBlue, 0.35f * (1.0f - ease), 0.0f);
    }

    /**
     * Two unit vectors perpendicular to the axis and to each other. A vertical helper is used
     * unless the axis is within 0.99 of vertical in y, where the cross product would be near zero;
     * in that case the x axis is used instead.
     */
    private static Vec3[] getPerpendicularBasis(Vec3 axis) {
        Vec3 helper = Math.abs(axis.f_82480_) < 0.99 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 first = axis.m_82537_(helper).m_82541_();
        Vec3 second = axis.m_82537_(first).m_82541_();
        return new Vec3[]{first, second};
    }

    /**
     * Open tube between from and to, built from sides flat quads around the axis in one colour;
     * spin rotates where the edges fall, so animating it makes the faceted surface appear to turn.
     */
    private static void drawCylinder(VertexConsumer consumer, Matrix4f pose, Vec3 from, Vec3 to,
                                     float radius, int sides, float spin, float r, float g, float b, float a) {
        Vec3 dir = to.m_82546_(from).m_82541_();
        Vec3[] basis = getPerpendicularBasis(dir);
        Vec3 offsetX = basis[0];
        Vec3 offsetY = basis[1];
        for (int i = 0; i < sides; i++) {
            double a0 = spin + Math.PI * 2.0 * i / sides;
            double a1 = spin + Math.PI * 2.0 * (i + 1) / sides;
            Vec3 spoke0 = offsetX.m_82490_(Math.cos(a0) * radius).m_82549_(offsetY.m_82490_(Math.sin(a0) * radius));
            Vec3 spoke1 = offsetX.m_82490_(Math.cos(a1) * radius).m_82549_(offsetY.m_82490_(Math.sin(a1) * radius));
            drawQuad(consumer, pose, from.m_82549_(spoke0), to.m_82549_(spoke0), to.m_82549_(spoke1), from.m_82549_(spoke1), r, g, b, a);
        }
    }

    /**
     * Aura for a marked scythe holder: eight ground bolts reaching 2.5 to 4.5 blocks per axis from
     * the feet, reseeded every 10 ticks. In third person it also draws a periodic sky strike, six
     * rising spiral ribbons and a tilting halo ring above the head.
     */
    private static void drawPlayerAura(VertexConsumer consumer, Matrix4f pose, Player player,
                                       float partialTick, double elapsed, boolean firstPerson) {
        Vec3 feet = player.m_20318_(partialTick);
        Random rng = new Random((long) (elapsed / 10) * 7L + player.m_19879_());
        for (int i = 0; i < 8; i++) {
            double phase = i * Math.PI / 4.0 + rng.nextDouble() * 0.4;
            Vec3 tip = feet.m_82520_(Math.cos(phase) * (2.5 + rng.nextDouble() * 2.0), 0.06,
                    Math.sin(phase) * (2.5 + rng.nextDouble() * 2.0));
            drawJaggedBolt(consumer, pose, feet.m_82520_(0.0, 0.06, 0.0), tip, rng, 5, 0.25,
                    1.0f, 0.62f, 0.55f, 1.0f, 0.06f, 0.08f, 0.7f);
        }
        if (firstPerson) {
            return;
        }

        Vec3 crown = feet.m_82520_(0.0, player.m_20206_(), 0.0);
        // A bolt from 22 blocks up strikes the crown during the first 5 ticks of every 30-tick
        // period, fading from full alpha to 0; for example, elapsed 62 is 2 ticks into period 2,
        // giving alpha 0.6.
        long gap = (long) (elapsed / 30.0);
        float sinceGap = (float) (elapsed - gap * 30L);
        if (sinceGap < 5.0f) {
            Random burst = new Random(gap * 31L + player.m_19879_());
            Vec3 sky = crown.m_82520_((burst.nextDouble() - 0.5) * 4.0, 22.0, (burst.nextDouble() - 0.5) * 4.0);
            float flash = 1.0f - sinceGap / 5.0f;
            drawJaggedBolt(consumer, pose, sky, crown, burst, 12, 1.2, 1.0f, 0.85f, 0.8f,
                    1.0f, 0.06f, 0.08f, flash);
        }

        // The head of each of the six ribbons climbs from the feet to 4.2 blocks up over about 83
        // ticks while its radius shrinks from 1.4 to 0.6. Up to six segments trail behind it,
        // stopping at t < 0 so a tail never wraps to the top, and they fade with height and with
        // distance from the head.
        for (int ribbon = 0; ribbon < 6; ribbon++) {
            double spiral = (elapsed * 0.012 + ribbon / 6.0) % 1.0;
            Vec3 last = null;
            for (int s = 0; s <= 6; s++) {
                double t = spiral - s * 0.02;
                if (t < 0.0) {
                    break;
                }
                double phase = ribbon * Math.PI / 3.0 + t * 9.0;
                double radius = 1.4 - t * 0.8;
                Vec3 here = feet.m_82520_(Math.cos(phase) * radius, t * 4.2, Math.sin(phase) * radius);
                if (last != null) {
                    drawLineQuad(consumer, pose, last, here, 0.06f, 0.8f, 0.93f, 1.0f,
                            (float) ((1.0 - t) * (1.0 - s / 7.0) * 0.8));
                }
                last = here;
            }
        }

        // The halo tilts up to about 14° off vertical and circles as elapsed advances; two rings
        // give a bright band and a softer outer rim.
        Vec3 lean = new Vec3(Math.sin(elapsed * 0.05) * 0.25, 1.0, Math.cos(elapsed * 0.05) * 0.25).m_82541_();
        drawTube(consumer, pose, crown.m_82520_(0.0, 0.55, 0.0), lean,
                0.32f, 0.5f, 1.0f, 0.06f, 0.08f, 0.8f, 0.8f);
        drawTube(consumer, pose, crown.m_82520_(0.0, 0.55, 0.0), lean,
                0.5f, 0.85f, 1.0f, 0.06f, 0.08f, 0.35f, 0.0f);
    }

    /**
     * Bolt made of segments straight pieces. Every inner joint moves by up to ±jitter on each axis
     * while the end stays exact; for example, 5 segments from (0,0,0) to (5,0,0) place joints near
     * x = 1, 2, 3 and 4. Each piece is a thin core in the given colour plus a wider purple halo at
     * 30% alpha. Three values are drawn from rng per inner joint, so the same seed repeats the
     * same shape.
     */
    private static void drawLightning(VertexConsumer consumer, Matrix4f pose, Vec3 from, Vec3 to,
                                      Random rng, int segments, double jitter,
                                      float r, float g, float b, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 previous = from;
        for (int i = 1; i <= segments; i++) {
            Vec3 point = from.m_82549_(to.m_82546_(from).m_82490_((double) i / segments));
            if (i < segments) {
                point = point.m_82520_((rng.nextDouble() - 0.5) * jitter * 2.0,
                        (rng.nextDouble() - 0.5) * jitter * 2.0,
                        (rng.nextDouble() - 0.5) * jitter * 2.0);
            }
            drawLineQuad(consumer, pose, previous, point, 0.035f, r, g, b, alpha);
            drawLineQuad(consumer, pose, previous, point, 0.12f, purpleRed, purpleGreen, purpleBlue, alpha * 0.3f);
            previous = point;
        }
    }

    /**
     * Same path rule as drawLightning, but with a caller-chosen halo colour, slightly thicker
     * lines (a 0.04 core and a 0.14 halo at 35% alpha), and no low-alpha cutoff.
     */
    private static void drawJaggedBolt(VertexConsumer consumer, Matrix4f pose, Vec3 from, Vec3 to,
                                       Random rng, int segments, double jitter,
                                       float r, float g, float b,
                                       float outerR, float outerG, float outerB, float alpha) {
        Vec3 previous = from;
        for (int i = 1; i <= segments; i++) {
            Vec3 point = from.m_82549_(to.m_82546_(from).m_82490_((double) i / segments));
            if (i < segments) {
                point = point.m_82520_((rng.nextDouble() - 0.5) * jitter * 2.0,
                        (rng.nextDouble() - 0.5) * jitter * 2.0,
                        (rng.nextDouble() - 0.5) * jitter * 2.0);
            }
            drawLineQuad(consumer, pose, previous, point, 0.04f, r, g, b, alpha);
            drawLineQuad(consumer, pose, previous, point, 0.14f, outerR, outerG, outerB, alpha * 0.35f);
            previous = point;
        }
    }

    /**
     * Draws a line as two crossed flat strips of half-width radius along the two perpendicular
     * directions, so it keeps visible width from most angles; segments shorter than 1e-4 are
     * skipped.
     */
    private static void drawLineQuad(VertexConsumer consumer, Matrix4f pose, Vec3 from, Vec3 to,
                                     float radius, float r, float g, float b, float a) {
        Vec3 dir = to.m_82546_(from);
        if (dir.m_82556_() < 1.0e-8) {
            return;
        }
        Vec3[] basis = getPerpendicularBasis(dir.m_82541_());
        Vec3 offsetX = basis[0].m_82490_(radius);
        Vec3 offsetY = basis[1].m_82490_(radius);
        drawQuad(consumer, pose, from.m_82546_(offsetX), from.m_82549_(offsetX), to.m_82549_(offsetX), to.m_82546_(offsetX), r, g, b, a);
        drawQuad(consumer, pose, from.m_82546_(offsetY), from.m_82549_(offsetY), to.m_82549_(offsetY), to.m_82546_(offsetY), r, g, b, a);
    }

    /**
     * Flat ring centred on center and perpendicular to axis, built from 40 sectors; it becomes a
     * disc when the inner radius is 0. Alpha runs from innerA at the inner edge to outerA at the
     * outer edge, giving soft rings. Negative inner radii are clamped to 0, and rings with an
     * outer radius of 0.01 or less are skipped.
     */
    private static void drawTube(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 axis,
                                 float innerRadius, float outerRadius,
                                 float r, float g, float b, float innerA, float outerA) {
        if (outerRadius <= 0.01f) {
            return;
        }
        float inner = Math.max(0.0f, innerRadius);
        Vec3[] basis = getPerpendicularBasis(axis.m_82541_());
        Vec3 offsetX = basis[0];
        Vec3 offsetY = basis[1];
        int sides = 40;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2.0 * i / sides;
            double a1 = Math.PI * 2.0 * (i + 1) / sides;
            Vec3 spoke0 = offsetX.m_82490_(Math.cos(a0)).m_82549_(offsetY.m_82490_(Math.sin(a0)));
            Vec3 spoke1 = offsetX.m_82490_(Math.cos(a1)).m_82549_(offsetY.m_82490_(Math.sin(a1)));
            Vec3 bevelA = center.m_82549_(spoke0.m_82490_(inner));
            Vec3 bulgeA = center.m_82549_(spoke0.m_82490_(outerRadius));
            Vec3 bulgeB = center.m_82549_(spoke1.m_82490_(outerRadius));
            Vec3 bevelB = center.m_82549_(spoke1.m_82490_(inner));
            // Each sector is emitted as a quad and then again in reverse order, so it shows from
            // both sides.
            drawVertex(consumer, pose, bevelA, r, g, b, innerA);
            drawVertex(consumer, pose, bulgeA, r, g, b, outerA);
            drawVertex(consumer, pose, bulgeB, r, g, b, outerA);
            drawVertex(consumer, pose, bevelB, r, g, b, innerA);
            drawVertex(consumer, pose, bevelB, r, g, b, innerA);
            drawVertex(consumer, pose, bulgeB, r, g, b, outerA);
            drawVertex(consumer, pose, bulgeA, r, g, b, outerA);
            drawVertex(consumer, pose, bevelA, r, g, b, innerA);
        }
    }

    /**
     * One slice of a slash band: the quad between innerLen and outerLen along outer0 and outer1
     * from origin, each side lifted by its own height offset, with alpha innerA on the inner edge
     * and outerA on the outer. It is emitted both ways round, like drawTube.
     */
    private static void drawQuadBand(VertexConsumer consumer, Matrix4f pose, Vec3 origin, Vec3 outer0, Vec3 outer1,
                                     float offset0, float offset1, float innerLen, float outerLen,
                                     float r, float g, float b,
                                     float innerA, float outerA) {
        Vec3 topInner0 = origin.m_82549_(outer0.m_82490_(innerLen)).m_82520_(0.0, offset0, 0.0);
        Vec3 topOuter0 = origin.m_82549_(outer0.m_82490_(outerLen)).m_82520_(0.0, offset0, 0.0);
        Vec3 topOuter1 = origin.m_82549_(outer1.m_82490_(outerLen)).m_82520_(0.0, offset1, 0.0);
        Vec3 topInner1 = origin.m_82549_(outer1.m_82490_(innerLen)).m_82520_(0.0, offset1, 0.0);
        drawVertex(consumer, pose, topInner0, r, g, b, innerA);
        drawVertex(consumer, pose, topOuter0, r, g, b, outerA);
        drawVertex(consumer, pose, topOuter1, r, g, b, outerA);
        drawVertex(consumer, pose, topInner1, r, g, b, innerA);
        drawVertex(consumer, pose, topInner1, r, g, b, innerA);
        drawVertex(consumer, pose, topOuter1, r, g, b, outerA);
        drawVertex(consumer, pose, topOuter0, r, g, b, outerA);
        drawVertex(consumer, pose, topInner0, r, g, b, innerA);
    }

    /**
     * Four corners in order, then the same four in reverse, giving both windings of one quad in a
     * single colour.
     */
    private static void drawQuad(VertexConsumer consumer, Matrix4f pose,
                                 Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float bl, float alpha) {
        drawVertex(consumer, pose, a, r, g, bl, alpha);
        drawVertex(consumer, pose, b, r, g, bl, alpha);
        drawVertex(consumer, pose, c, r, g, bl, alpha);
        drawVertex(consumer, pose, d, r, g, bl, alpha);
        drawVertex(consumer, pose, d, r, g, bl, alpha);
        drawVertex(consumer, pose, c, r, g, bl, alpha);
        drawVertex(consumer, pose, b, r, g, bl, alpha);
        drawVertex(consumer, pose, a, r, g, bl, alpha);
    }

    /**
     * Builds an octahedron of half-size s: points s above and below plus four around the middle,
     * giving eight faces.
     */
    private static void drawBox(VertexConsumer consumer, Matrix4f pose, float x, float y, float z,
                                float s, float r, float g, float b, float a) {
        Vec3 top = new Vec3(x, y + s, z);
        Vec3 bottom = new Vec3(x, y - s, z);
        Vec3[] ring = new Vec3[]{
                new Vec3(x + s, y, z), new Vec3(x, y, z + s),
                new Vec3(x - s, y, z), new Vec3(x, y, z - s)
        };
        for (int i = 0; i < 4; i++) {
            Vec3 r0 = ring[i];
            Vec3 r1 = ring[(i + 1) % 4];
            // Each face passes through drawQuad with its last corner repeated, which collapses the
            // quad to a triangle.
            drawQuad(consumer, pose, top, r0, r1, r1, r, g, b, a);
            drawQuad(consumer, pose, bottom, r1, r0, r0, r, g, b, a);
        }
    }

    /**
     * Every shape in this class reaches the buffer here: the position is transformed by pose, then
     * colour is set, then m_5752_ is called.
     */
    private static void drawVertex(VertexConsumer consumer, Matrix4f pose, Vec3 point, float r, float g, float b, float a) {
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(r, g, b, a)
                .m_5752_();
    }
}
