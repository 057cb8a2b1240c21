/*
 * Draws zone overlays in the world on the client. Update methods swap in a list of labelled zones
 * and a list of themed zones, and addEdge queues timed edge effects. A render-stage listener draws
 * all of these once per frame. Themed zones become translucent walls with tier-dependent grid
 * lines, sparkles, scale markers and a proximity sound. Edge effects run five timed phases on the
 * zone perimeter, using EdgeSegment to map a one-dimensional ring offset to world points. Labelled
 * zones get outline boxes and see-through name tags, and every wall quad goes through two helpers
 * that write it in both vertex orders.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.network.ClientRenderPacket;
import dev.elsazo.network.ListSyncPacket;
import dev.elsazo.network.PlayerDataPacket;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the client-side event bus for the elsazo mod, so the static onRenderLevel receives
 * level render stage events without any instance being created.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class RangeOverlayRenderer {
    /**
     * Height spacing, in blocks, of the thin rings drawn inside each labelled zone's outline box
     * in pass 1.
     */
    private static final int GRID_STEP = 8;

    /**
     * Volatile and replaced as a whole list, never mutated, so the render thread always iterates
     * one complete list even while an update swaps in the next.
     */
    private static volatile List<ListSyncPacket.ListEntry> labels = List.of();
    /**
     * Same whole-list swap as labels; each entry describes one themed zone whose walls renderEdges
     * draws every frame.
     */
    private static volatile List<PlayerDataPacket.Entry> beams = List.of();
    /** Active edge effects: they light up, then fade out. */
    private static final List<EdgeSegment> edges = new CopyOnWriteArrayList<>();

    /** One edge effect, anchored at an origin on a side of a zone's perimeter. */
    private record EdgeSegment(float originX, float originY, float originZ, int colorIndex,
                               float minX, float maxX, float minZ, float maxZ,
                               int side, float offset, long startTick, long seed) {
        /**
         * Width of the square box on X; addEdge builds both axes from one radius, so this is also
         * the Z extent and the length of every side.
         */
        float span() { return maxX - minX; }
        /**
         * Four equal sides make up the full ring; offsets along it run from 0 up to this value.
         */
        float perimeter() { return 4 * span(); }

        /** Shortest distance along the ring from point path offset {@code at} to this edge's origin. */
        float ringDistance(float at) {
            // Example with perimeter 68 and offset 60: at 4 gives raw 56, and min(56, 12) is 12,
            // the short way round through the corner where the ring wraps to zero.
            float perimeter = perimeter();
            float raw = Math.abs(at - offset) % perimeter;
            return Math.min(raw, perimeter - raw);
        }

        /**
         * The sides are walked in order from corner (minX, minZ), so side k covers ring offsets
         * k*span to (k+1)*span, and t is the distance from that side's start corner; sidePointZ
         * gives the matching Z.
         */
        float sidePointX(int side, float t) {
            return switch (side) {
                case 0 -> minX + t;  // along +X
                case 1 -> maxX;      // along +Z
                case 2 -> maxX - t;  // along -X
                default -> minX;     // along -Z
            };
        }

        float sidePointZ(int side, float t) {
            return switch (side) {
                case 0 -> minZ;      // along +X
                case 1 -> minZ + t;  // along +Z
                case 2 -> maxZ;      // along -X
                default -> maxZ - t; // along -Z
            };
        }
    }

    /** Theme colors by quality tier; index 0 is unused. */
    private static final int[] LEVEL_COLORS = {0x000000, 0x62E6FF, 0x3D7BFF, 0xA86CF0};
    /**
     * Used for quality or colour tier 4 and above in place of LEVEL_COLORS.
     */
    private static final int DEFAULT_COLOR = 0x7A34F0; // mythic deep purple
    /** Gold accent for mythic zones. */
    private static final float DEFAULT_RED = 1.0f;
    /**
     * Together with DEFAULT_RED and DEFAULT_BLUE this is the gold used for mythic grid lines,
     * sparkles and the sweep band.
     */
    private static final float DEFAULT_GREEN = 0.83f;
    private static final float DEFAULT_BLUE = 0.4f;

    /** Distance from a wall plane within which sparkles are drawn. */
    private static final double SPARKLE_RANGE = 40.0;
    /**
     * Game tick of the last proximity cue; a single field shared by every mythic zone, so at most
     * one cue plays per cooldown across all of them.
     */
    private static long lastSoundTick;

    /** Pulse ring animation length. */
    private static final int PULSE_LIFETIME = 50;
    /** Radius the pulse rings grow to. */
    private static final float RISE_HEIGHT = 26f;
    /**
     * 72 segments give each pulse ring slice 5 degrees of arc.
     */
    private static final int CIRCLE_SEGMENTS = 72;
    /** White flash length. */
    private static final int FLASH_TICKS = 14;
    /**
     * Afterglow length in ticks; the glow fades as the square of the remaining fraction.
     */
    private static final int HALO_TICKS = 40;
    /** Expanding ring animation length. */
    private static final int RING_TICKS = 80;
    /**
     * Half-width of the expanding ring band: inner radius is pos minus this and outer radius is
     * pos plus this, so the band is 5.2 blocks thick.
     */
    private static final float RING_WIDTH = 2.6f;
    private static final float SPARK_LENGTH = 2.0f;
    /** Edge trail fade-out length. */
    private static final int EDGE_LIFETIME = 100;
    private static final int DOT_STEP = 8;

    private static final int LABEL_LIFETIME = 100;
    /** Max draw distance for zone walls. */
    private static final double VIEW_DISTANCE = 128.0;

    /** Offset of the doubled planes on either side of a wall. */
    private static final float EDGE_OFFSET = 0.03f;

    private RangeOverlayRenderer() {
    }

    /**
     * The new list takes effect on the next frame; an empty list makes onRenderLevel skip both
     * label passes.
     */
    public static void updateLabels(ListSyncPacket packet) {
        labels = packet.entries();
    }

    /**
     * An empty list together with no active edges makes renderEdges return without drawing
     * anything.
     */
    public static void updateBeams(PlayerDataPacket packet) {
        beams = packet.entries();
    }

    /** Starts an edge effect from the server's packet. */
    public static void addEdge(ClientRenderPacket packet) {
        // Without a loaded level there is no game time or random source to stamp the effect with,
        // so the packet is dropped.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Same radius rule as the themed-zone and label boxes, so the effect lines up with the
        // drawn walls.
        int radius = ZoneGeometry.halfRange(packet.mirror());
        // The zone centre comes from tick() on X and tint() on Z. The +1 on the max edge
        // makes the box cover whole blocks. Example: radius 8 and centre 100 give 92..109, span
        // 17, perimeter 68.
        float minX = packet.tick() - radius;
        float maxX = packet.tick() + radius + 1;
        float minZ = packet.tint() - radius;
        float maxZ = packet.tint() + radius + 1;
        float span = maxX - minX;
        // Pick the side nearest to the origin and the origin's offset along the perimeter.
        int side;
        float offset;
        // When enabled() is true, the origin lies on one of the walls at fixed X (sides 1 and 3),
        // and its ring offset comes from b(), the origin Z; otherwise it lies on a fixed-Z wall
        // (sides 0 and 2), and the offset comes from r().
        if (packet.enabled()) {
            // Ties go to the min wall. Example with box 92..109: r() 92.5 is 0.5 from minX and
            // 16.5 from maxX, so side 3 is chosen.
            boolean nearX = Math.abs(packet.r() - minX) <= Math.abs(packet.r() - maxX);
            side = nearX ? 3 : 1;
            // Continuing the example with span 17 and b() at 100: side 3 walks down from maxZ, so
            // the offset is 51 + (109 - 100) = 60.
            offset = nearX ? (3 * span + (maxZ - packet.b())) : (span + (packet.b() - minZ));
        } else {
            boolean nearX = Math.abs(packet.b() - minZ) <= Math.abs(packet.b() - maxZ);
            side = nearX ? 0 : 2;
            offset = nearX ? (packet.r() - minX) : (2 * span + (maxX - packet.r()));
        }
        // r(), g() and b() become the origin point, and mode() the colour tier. The current game
        // time starts the effect's clock, and the level's random supplies the seed that fixes the
        // flame-strand shapes for the effect's whole life.
        edges.add(new EdgeSegment(packet.r(), packet.g(), packet.b(), packet.mode(),
                minX, maxX, minZ, maxZ, side, offset,
                mc.f_91073_.m_46467_(), mc.f_91073_.f_46441_.m_188505_()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the overlay is drawn exactly once per frame after
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Labels use the local player's position for their height, so both the level and the
        // player must exist.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

        // Zone walls and edge effects first.
        renderEdges(mc, poseStack, camPos, buffer);
        // Walls and edge effects have already been drawn at this point, so an empty label list
        // only skips the two label passes.
        if (labels.isEmpty()) return;

        // Pass 1 - outline boxes, drawn before the labels.
        var fillConsumer = buffer.m_6299_(RenderType.m_110504_());
        int y0 = mc.f_91073_.m_141937_();
        int y1 = mc.f_91073_.m_151558_();
        poseStack.m_85836_();
        // Translating by the negative camera position lets every vertex below be given in plain
        // world coordinates.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        for (ListSyncPacket.ListEntry entry : labels) {
            // Same box rule as the themed zones: centre minus r up to centre plus r plus one,
            // covering whole blocks.
            int r = ZoneGeometry.halfRange(entry.kind());
            double x0 = entry.x() - r;
            double x1 = entry.x() + r + 1;
            double z0 = entry.z() - r;
            double z1 = entry.z() + r + 1;
            // entry.y() carries the colour, packed as 0xRRGGBB.
            float cr = ((entry.y() >> 16) & 0xFF) / 255f;
            float cg = ((entry.y() >> 8) & 0xFF) / 255f;
            float cb = (entry.y() & 0xFF) / 255f;

            // Outline box from the world bottom to the top.
            float a = 1.0f;
            // Full opacity is used for the box spanning the world's minimum to maximum build
            // height.
            LevelRenderer.m_109608_(poseStack, fillConsumer, x0, y0, z0, x1, y1, z1, cr, cg, cb, a);

            // Thin horizontal rings every 8 blocks of height.
            for (int gy = y0 + GRID_STEP; gy < y1; gy += GRID_STEP) {
                // Each ring is a box only 0.001 high, so it shows as a flat horizontal outline at
                // height gy at 75% opacity.
                LevelRenderer.m_109608_(poseStack, fillConsumer, x0, gy, z0, x1, gy + 0.001, z1, cr, cg, cb, 0.75f);
            }
        }
        poseStack.m_85849_();
        buffer.m_109912_(RenderType.m_110504_());

        // Pass 2 - labels drawn after everything, fully visible.
        Font font = mc.f_91062_;
        for (ListSyncPacket.ListEntry entry : labels) {
            // Adding 0.5 moves from the block's corner to its centre, matching the centre of the
            // outline box.
            double centerX = entry.x() + 0.5;
            double centerZ = entry.z() + 0.5;
            // All labels float at the same height, one block above a height taken from the local
            // player, not from the zone.
            double baseY = mc.f_91074_.m_20188_() + 1.0;

            // Constant visual size with mild distance compensation so far labels remain readable.
            double distFromCam = Math.sqrt(
                    (centerX - camPos.f_82479_) * (centerX - camPos.f_82479_)
                            + (centerZ - camPos.f_82481_) * (centerZ - camPos.f_82481_));
            // Only horizontal distance counts. Up to 8 blocks the scale stays 0.025; beyond that
            // it grows linearly, so a label 32 blocks away is scaled by 0.1 and keeps roughly the
            // same size on screen.
            float scale = 0.025f * (float) Math.max(1.0, distFromCam / 8.0);

            poseStack.m_85836_();
            poseStack.m_85837_(centerX - camPos.f_82479_, baseY - camPos.f_82480_, centerZ - camPos.f_82481_);
            poseStack.m_252781_(camera.m_253121_());
            // The negative X and Y factors flip text space so glyphs read upright and left to
            // right after the camera rotation is applied.
            poseStack.m_85841_(-scale, -scale, scale);

            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            String label = entry.label();
            // Shifting by half the string width centres the text on the zone's centre.
            float offsetX = -font.m_92895_(label) / 2f;

            font.m_271703_(
                    label,
                    offsetX,
                    0,
                    entry.y(),
                    false,                                 // no drop shadow
                    matrix,
                    buffer,
                    Font.DisplayMode.SEE_THROUGH,         // visible through walls
                    0x60000000,                            // small dark background
                    15728880                               // full brightness
            );

            poseStack.m_85849_();
        }
        buffer.m_109911_();
    }

    private static void renderEdges(Minecraft mc, PoseStack poseStack, Vec3 cam, MultiBufferSource.BufferSource buffer) {
        if (beams.isEmpty() && edges.isEmpty()) return;
        var consumer = buffer.m_6299_(RenderType.m_110502_());
        int y0 = mc.f_91073_.m_141937_();
        int y1 = mc.f_91073_.m_151558_();
        // Shared breathing alpha with an 80-tick period, ranging from 0.09 to 0.19.
        float alpha = 0.14f + 0.05f * (float) Math.sin((mc.f_91073_.m_46467_() % 80) / 80.0 * Math.PI * 2);
        poseStack.m_85836_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // Captured once after the camera translation; every wall, marker and edge effect below is
        // emitted through this same matrix.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        for (PlayerDataPacket.Entry beam : beams) {
            int r = ZoneGeometry.halfRange(beam.experience());
            float x0 = beam.id() - r;
            float x1 = beam.id() + r + 1;
            float z0 = beam.level() - r;
            float z1 = beam.level() + r + 1;

            // Mythic zones (quality 4+) use the purple theme with gold grid lines and sparkles.
            boolean mythic = beam.quality() >= 4;
            // Quality is clamped into 1..3 for the palette lookup, so 0 or negative quality uses
            // the first palette colour and 4 or more takes the mythic branch instead.
            int themeColor = mythic ? DEFAULT_COLOR : LEVEL_COLORS[Math.max(1, Math.min(3, beam.quality()))];
            float cr = ((themeColor >> 16) & 0xFF) / 255f;
            float cg = ((themeColor >> 8) & 0xFF) / 255f;
            float cb = (themeColor & 0xFF) / 255f;

            // 3.5 times the breathing alpha gives grid lines between about 0.32 and 0.67 opacity.
            float ringAlpha = Math.min(1.0f, alpha * 3.5f);
            // Mythic zones draw their grid lines in gold while keeping the purple theme for the
            // wall fill; the other tiers use the theme colour for both.
            float gr = mythic ? DEFAULT_RED : cr;
            float gg = mythic ? DEFAULT_GREEN : cg;
            float gb = mythic ? DEFAULT_BLUE : cb;

            // Mythic wall fill is 35% more opaque than the other tiers.
            float outlineAlpha = mythic ? alpha * 1.35f : alpha;

            // Called once per mythic zone per frame; the shared cooldown inside stops repeat cues.
            if (mythic) playProximitySound(mc, cam, x0, x1, z0, z1);

            // Walls on the two X planes.
            for (float wallX : new float[]{x0, x1}) {
                // Skip walls beyond the draw distance.
                if (Math.abs(cam.f_82479_ - wallX) >= VIEW_DISTANCE) continue;

                // The wall face itself is drawn once on the exact plane; only the lines and
                // markers are doubled onto the offset planes.
                emitRect(consumer, matrix, wallX, y0, z0, wallX, y1, z1, cr, cg, cb, outlineAlpha);

                // Same lines on both offset planes of the wall.
                for (float relief : new float[]{wallX - EDGE_OFFSET, wallX + EDGE_OFFSET}) {
                    // Horizontal lines every 16 blocks of height.
                    if (beam.quality() >= 2) {
                        // Horizontal lines start 16 blocks above the world bottom and stay below
                        // the top; each is a 0.25-block strip.
                        for (int y = y0 + 16; y < y1; y += 16) {
                            emitRect(consumer, matrix, relief, y, z0, relief, y + 0.25f, z1, gr, gg, gb, ringAlpha);
                        }
                    }

                    // Vertical lines every 8 blocks along the wall.
                    if (beam.quality() >= 3) {
                        // Vertical lines start at the zone's low corner and repeat every 8 blocks,
                        // each 0.25 wide.
                        for (float z = z0; z < z1; z += 8f) {
                            emitRect(consumer, matrix, relief, y0, z, relief, y1, z + 0.25f, gr, gg, gb, ringAlpha);
                        }
                    }

                    // Mythic sparkles at fixed world cells.
                    if (mythic) {
                        // Adding the partial tick to game time makes the blinking advance smoothly
                        // between ticks.
                        renderSparkles(consumer, matrix, true, relief, z0, z1, y0, y1, cam, mc.f_91073_.m_46467_() + mc.m_91296_());
                    }

                    // Scale markers near the camera; a count of 2 draws them dimmed.
                    if (beam.count() > 0) {
                        // A count of 1 gives pulsing, theme-coloured markers, and a count of 2
                        // gives fixed grey ones; 0 or less draws none.
                        renderTickMarks(consumer, matrix, true, relief, z0, z1, y0, y1, cam, mc.f_91073_.m_46467_() + mc.m_91296_(), cr, cg, cb, beam.count() == 2);
                    }
                }
            }
            // Mirrors the X-wall pass for the two walls at fixed Z, with the lines and markers
            // running along X.
            for (float wallZ : new float[]{z0, z1}) {
                if (Math.abs(cam.f_82481_ - wallZ) >= VIEW_DISTANCE) continue;

                emitRect(consumer, matrix, x0, y0, wallZ, x1, y1, wallZ, cr, cg, cb, outlineAlpha);

                for (float relief : new float[]{wallZ - EDGE_OFFSET, wallZ + EDGE_OFFSET}) {
                    if (beam.quality() >= 2) {
                        for (int y = y0 + 16; y < y1; y += 16) {
                            emitRect(consumer, matrix, x0, y, relief, x1, y + 0.25f, relief, gr, gg, gb, ringAlpha);
                        }
                    }

                    if (beam.quality() >= 3) {
                        for (float x = x0; x < x1; x += 8f) {
                            emitRect(consumer, matrix, x, y0, relief, x + 0.25f, y1, relief, gr, gg, gb, ringAlpha);
                        }
                    }

                    if (mythic) {
                        renderSparkles(consumer, matrix, false, relief, x0, x1, y0, y1, cam, mc.f_91073_.m_46467_() + mc.m_91296_());
                    }

                    if (beam.count() > 0) {
                        renderTickMarks(consumer, matrix, false, relief, x0, x1, y0, y1, cam, mc.f_91073_.m_46467_() + mc.m_91296_(), cr, cg, cb, beam.count() == 2);
                    }
                }
            }
        }
        // Drop expired edge effects, then draw the rest.
        long gameTime = mc.f_91073_.m_46467_();
        // An effect survives while its age is at most EDGE_LIFETIME ticks, and it is removed on
        // the first frame after that.
        edges.removeIf(edge -> gameTime - edge.startTick > EDGE_LIFETIME);
        for (EdgeSegment edge : edges) {
            // Age includes the partial tick, so the animation phases advance smoothly between
            // ticks.
            renderTrail(consumer, matrix, edge, gameTime - edge.startTick + mc.m_91296_(), y0, y1);
        }
        poseStack.m_85849_();
        buffer.m_109912_(RenderType.m_110502_());
    }

    /** Edge effect: a flash, an afterglow, an expanding ring, flame strands and pulse rings. */
    private static void renderTrail(VertexConsumer consumer, Matrix4f matrix, EdgeSegment edge, float age, int y0, int y1) {
        // The tier is clamped into 1..3 for the palette lookup in the same way as for themed
        // zones, and 4 or more selects the mythic purple.
        int themeColor = edge.colorIndex >= 4 ? DEFAULT_COLOR : LEVEL_COLORS[Math.max(1, Math.min(3, edge.colorIndex))];
        float cr = ((themeColor >> 16) & 0xFF) / 255f;
        float cg = ((themeColor >> 8) & 0xFF) / 255f;
        float cb = (themeColor & 0xFF) / 255f;
        // All four sides share this length, so every side covers ring offsets from 0 to len.
        float len = edge.span();

        // Phase 1. White flash on the origin's side.
        if (age < FLASH_TICKS) {
            // t runs from 1 down to 0 over the flash, and squaring it makes the white fade fast at
            // first and slowly at the end.
            float t = 1.0f - age / FLASH_TICKS;
            renderSideSegment(consumer, matrix, edge, edge.side, 0, len, y0, y1, 1f, 1f, 1f, 0.55f * t * t);
        }

        // Phase 2. Afterglow on all four sides, brighter on the origin's side.
        if (age < HALO_TICKS) {
            // Same squared fade as the flash, with the origin's side at 0.28 and the other three
            // sides at 0.16 starting alpha.
            float t = 1.0f - age / (float) HALO_TICKS;
            for (int side = 0; side < 4; side++) {
                renderSideSegment(consumer, matrix, edge, side, 0, len, y0, y1, cr, cg, cb,
                        (side == edge.side ? 0.28f : 0.16f) * t * t);
            }
        }

        // Phase 3. Expanding double ring travelling out from the origin across all four sides.
        if (age < RING_TICKS) {
            float t = age / RING_TICKS;
            // Cubic ease-out: the ring moves fastest at the start and slows toward the end.
            float eased = 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
            // Example with len 17: the ring radius grows from 0 to 17 * 1.6 + 64 = 91.2, more than
            // the 34 blocks to the far point of a 68-block ring, so the ring leaves the box before
            // it fades.
            float pos = eased * (len * 1.6f + 64f);
            // Opacity falls from 0.75 as the square of the remaining time.
            float amp = (1.0f - t) * (1.0f - t) * 0.75f;
            float mid = pos - RING_WIDTH;
            float outer = pos + RING_WIDTH;
            for (int side = 0; side < 4; side++) {
                // Each side is cut into 2-block slices, and the last one is shorter when len is
                // not even; with len 17 the last slice runs from 16 to 17.
                for (float u = 0; u < len; u += 2.0f) {
                    float segLen = Math.min(2.0f, len - u);
                    // The distance is measured at the slice midpoint, using ring offsets so the
                    // ring wraps across corners.
                    float d = edge.ringDistance(side * len + u + segLen / 2);
                    if (d > outer) continue;
                    // Vertical extent of the ring band at this distance from the origin.
                    float dh = (float) Math.sqrt(Math.max(0f, outer * outer - d * d));
                    float dhMid = mid > d ? (float) Math.sqrt(mid * mid - d * d) : 0f;
                    float top = Math.max(y0, edge.originY - dh);
                    float bot = Math.min(y1, edge.originY - dhMid);
                    // Between the inner and outer radius the band is one piece; where d is inside
                    // the inner radius it splits into a lower and an upper arc, handled by the
                    // else branch.
                    if (dhMid == 0f) {
                        // Outside the inner radius: a single band.
                        float floor = Math.min(y1, edge.originY + dh);
                        renderSideSegment(consumer, matrix, edge, side, u, u + segLen, top, floor, cr, cg, cb, amp);
                        // A white core at 80% of the band opacity is inset 35% from each end of
                        // the band.
                        renderSideSegment(consumer, matrix, edge, side, u, u + segLen, top + (floor - top) * 0.35f, floor - (floor - top) * 0.35f, 1f, 1f, 1f, amp * 0.8f);
                    } else {
                        renderSideSegment(consumer, matrix, edge, side, u, u + segLen, top, bot, cr, cg, cb, amp);
                        renderSideSegment(consumer, matrix, edge, side, u, u + segLen, top + (bot - top) * 0.3f, bot - (bot - top) * 0.3f, 1f, 1f, 1f, amp * 0.8f);
                        // The upper arc mirrors the lower arc above the origin height, clipped to
                        // the world's height limits.
                        float top2 = Math.max(y0, edge.originY + dhMid);
                        float bot2 = Math.min(y1, edge.originY + dh);
                        renderSideSegment(consumer, matrix, edge, side, u, u + segLen, top2, bot2, cr, cg, cb, amp);
                        renderSideSegment(consumer, matrix, edge, side, u, u + segLen, top2 + (bot2 - top2) * 0.3f, bot2 - (bot2 - top2) * 0.3f, 1f, 1f, 1f, amp * 0.8f);
                    }
                }
            }
            // Tier 2+: grid lines light up as the ring passes them.
            if (edge.colorIndex >= 2) {
                // Highlight strength fades linearly from 0.9 as the ring ages.
                float halo = (1.0f - t) * 0.9f;
                for (int side = 0; side < 4; side++) {
                    // Nearest point of this side to the origin along the ring.
                    float near = Float.MAX_VALUE;
                    // The sides are sampled every 2 blocks, both ends included, to find the side's
                    // smallest ring distance to the origin.
                    for (float u = 0; u <= len; u += 2.0f) {
                        near = Math.min(near, edge.ringDistance(side * len + u));
                    }
                    for (int y = y0 + 16; y < y1; y += 16) {
                        // dy is how far the ring front is from this line's distance to the origin,
                        // combining the side's ring distance with the height difference.
                        float dy = pos - (float) Math.sqrt(near * near + (y - edge.originY) * (y - edge.originY));
                        float b = (float) Math.exp(-Math.abs(dy) / 6.0) * halo;
                        // Brightness falls off exponentially with dy over 6 blocks. At the full
                        // 0.9 halo it passes the 0.03 cutoff within about 20 blocks of the ring
                        // front.
                        if (b > 0.03f) renderSideSegment(consumer, matrix, edge, side, 0, len, y - 0.15f, y + 0.4f, 1f, 1f, 1f, b);
                    }
                    if (edge.colorIndex >= 3) {
                        // Tier 3 and above also light the 8-block vertical grid columns as the
                        // ring front reaches their ring distance.
                        for (float u = 0; u < len; u += 8.0f) {
                            float dy = pos - edge.ringDistance(side * len + u);
                            float b = (float) Math.exp(-Math.abs(dy) / 6.0) * halo;
                            if (b > 0.03f) renderSideSegment(consumer, matrix, edge, side, u - 0.15f, u + 0.4f, y0, y1, 1f, 1f, 1f, b);
                        }
                    }
                }
            }
        }

        // Phase 4. Branching flame strands from the origin, seeded per effect.
        if (age < EDGE_LIFETIME) {
            // t scales opacity down over the effect's life, and grow makes strands reach full step
            // length by age 10.
            float t = age / EDGE_LIFETIME;
            float grow = Math.min(1.0f, age / 10f);
            float life = (float) Math.pow(1.0f - t, 1.3) * 0.95f;
            // heat blends the colour from white toward the theme colour over the first 18 ticks.
            float heat = Math.max(0f, 1.0f - age / 18f);
            float r = cr + (1.0f - cr) * heat;
            float g = cg + (1.0f - cg) * heat;
            float b = cb + (1.0f - cb) * heat;
            // A fresh generator with the stored seed replays the same sequence each frame, so the
            // strands keep their shape while they fade.
            Random rng = new Random(edge.seed);
            // sx is the origin's distance along its own side, measured in the same direction
            // sidePointX and sidePointZ use for that side.
            float sx = edge.side == 0 ? edge.originX - edge.minX
                    : edge.side == 1 ? edge.originZ - edge.minZ
                    : edge.side == 2 ? edge.maxX - edge.originX
                    : edge.maxZ - edge.originZ;
            for (int strand = 0; strand < 8; strand++) {
                // Eight strands start evenly spaced around the origin, each turned by up to 0.3
                // radians.
                double angle = strand * Math.PI * 2 / 8 + (rng.nextDouble() * 0.6 - 0.3);
                float px = sx;
                float py = edge.originY;
                // Each strand has 4 to 7 segments of 2 to 6 blocks (scaled by grow) and bends up
                // to 0.6 radians per segment.
                int segments = 4 + rng.nextInt(4);
                for (int s = 0; s < segments; s++) {
                    double step = (2.0 + rng.nextDouble() * 4.0) * grow;
                    angle += rng.nextDouble() * 1.2 - 0.6;
                    float nx = (float) (px + Math.cos(angle) * step);
                    float ny = (float) (py + Math.sin(angle) * step);
                    // Strands are kept inside their own side and the world height, because ribbon
                    // points are in side-local coordinates.
                    nx = Math.max(0, Math.min(len, nx));
                    ny = Math.max(y0, Math.min(y1, ny));
                    // Thickness tapers from 0.28 at the first segment toward 0.06 at the tip.
                    float thickness = 0.22f * (1.0f - s / (float) segments) + 0.06f;
                    // A ribbon three times as wide at 18% opacity forms a glow under the solid
                    // strand.
                    renderRibbon(consumer, matrix, edge, px, py, nx, ny, thickness * 3f, r, g, b, life * 0.18f);
                    renderRibbon(consumer, matrix, edge, px, py, nx, ny, thickness, r, g, b, life);
                    px = nx;
                    py = ny;
                }
            }
        }

        // Phase 5. Pulse rings growing around the origin in the wall plane.
        if (age < PULSE_LIFETIME) {
            float t = age / PULSE_LIFETIME;
            // The radius eases out toward RISE_HEIGHT over PULSE_LIFETIME ticks.
            float rise = 1.0f - (1.0f - t) * (1.0f - t);
            for (int pulse = 0; pulse < 3; pulse++) {
                // Each later pulse trails the previous one by 4.5 blocks, so pulses 1 and 2 appear
                // later than pulse 0.
                float offsetY = rise * RISE_HEIGHT - pulse * 4.5f;
                if (offsetY <= 0.3f) continue; // too small to draw yet
                // Starting opacities are 0.85, 0.63 and 0.41, and each fades linearly with t.
                float pa = (1.0f - t) * (0.85f - pulse * 0.22f);
                float wobble = t * 16f + pulse * 2.1f;
                // The first pulse is white and the others use the theme colour.
                boolean core = pulse == 0;
                renderPulseRing(consumer, matrix, edge, offsetY, 0.45f - pulse * 0.08f, wobble,
                        core ? 1f : cr, core ? 1f : cg, core ? 1f : cb, pa);
            }
        }
    }

    /** A vertical band on the given side edge from {@code t0} to {@code t1}, drawn on both offset planes like the grid walls. */
    private static void renderSideSegment(VertexConsumer consumer, Matrix4f matrix, EdgeSegment edge, int side,
                                          float t0, float t1, float y0, float y1,
                                          float r, float g, float b, float a) {
        // Empty or inverted bands and near-invisible alpha emit nothing.
        if (y1 <= y0 || t1 <= t0 || a <= 0.002f) return;
        float ax = edge.sidePointX(side, t0);
        float az = edge.sidePointZ(side, t0);
        float bx = edge.sidePointX(side, t1);
        float bz = edge.sidePointZ(side, t1);
        boolean alongZ = side == 1 || side == 3; // side varies along Z while X is fixed; emit the quad for the X plane
        // Drawn on both planes, 0.03 blocks either side of the wall, like the grid lines, so the
        // band shows from inside and outside the zone.
        for (float off : new float[]{-EDGE_OFFSET, EDGE_OFFSET}) {
            if (alongZ) {
                emitRect(consumer, matrix, ax + off, y0, az, bx + off, y1, bz, r, g, b, a);
            } else {
                emitRect(consumer, matrix, ax, y0, az + off, bx, y1, bz + off, r, g, b, a);
            }
        }
    }

    /** Wavy circular ring of radius {@code offsetY} around the origin, in the edge's wall plane. */
    private static void renderPulseRing(VertexConsumer consumer, Matrix4f matrix, EdgeSegment edge,
                                        float offsetY, float halfThickness, float phase,
                                        float r, float g, float b, float a) {
        // Sides 1 and 3 lie on fixed-X walls, so the ring is built in the plane X = originX with Z
        // and Y as its axes; otherwise it lies in Z = originZ.
        boolean axisX = edge.side == 1 || edge.side == 3;
        // Wobble amplitude grows with the radius, up to 0.9.
        float amp = Math.min(1.0f, offsetY / 4f) * 0.9f;
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            double a0 = Math.PI * 2 * i / CIRCLE_SEGMENTS;
            double a1 = Math.PI * 2 * (i + 1) / CIRCLE_SEGMENTS;
            // Seven lobes per turn, shifted by phase so the wobble rotates as the pulse ages.
            float rr0 = offsetY + amp * (float) Math.sin(a0 * 7 + phase);
            float rr1 = offsetY + amp * (float) Math.sin(a1 * 7 + phase);
            // outer polygon
            float o0x = (float) Math.cos(a0) * rr0;
            float o0y = (float) Math.sin(a0) * rr0;
            float o1x = (float) Math.cos(a1) * rr1;
            float o1y = (float) Math.sin(a1) * rr1;
            // inner polygon
            float i0x = (float) Math.cos(a0) * (rr0 - halfThickness);
            float i0y = (float) Math.sin(a0) * (rr0 - halfThickness);
            float i1x = (float) Math.cos(a1) * (rr1 - halfThickness);
            float i1y = (float) Math.sin(a1) * (rr1 - halfThickness);
            float oZ0 = o0x, oZ1 = o1x, iZ0 = i0x, iZ1 = i1x;
            // Each slice is emitted as a quad on both offset planes.
            for (float off : new float[]{-EDGE_OFFSET, EDGE_OFFSET}) {
                if (axisX) {
                    float pX = edge.originX + off;
                    emitQuad(consumer, matrix,
                            pX, edge.originY + i0y, edge.originZ + iZ0,
                            pX, edge.originY + o0y, edge.originZ + oZ0,
                            pX, edge.originY + o1y, edge.originZ + oZ1,
                            pX, edge.originY + i1y, edge.originZ + iZ1,
                            r, g, b, a);
                } else {
                    float pZ = edge.originZ + off;
                    emitQuad(consumer, matrix,
                            edge.originX + i0x, edge.originY + i0y, pZ,
                            edge.originX + o0x, edge.originY + o0y, pZ,
                            edge.originX + o1x, edge.originY + o1y, pZ,
                            edge.originX + i1x, edge.originY + i1y, pZ,
                            r, g, b, a);
                }
            }
        }
    }

    /** Flat quad from (u0,v0) to (u1,v1) with the given width in the edge plane. */
    private static void renderRibbon(VertexConsumer consumer, Matrix4f matrix, EdgeSegment edge,
                                     float u0, float v0, float u1, float v1, float width,
                                     float r, float g, float b, float a) {
        float du = u1 - u0;
        float dv = v1 - v0;
        // A segment shorter than 0.001 has no direction to build a normal from, so it is skipped.
        float len = (float) Math.sqrt(du * du + dv * dv);
        if (len < 0.001f) return;
        // (nu, nv) is the unit normal of the segment scaled to half the width, measured in
        // side-local length and height.
        float nu = -dv / len * width / 2;
        float nv = du / len * width / 2;
        // Corners offset by the normal on both sides of the segment, drawn on both offset planes.
        float a0x = edge.sidePointX(edge.side, u0 + nu), a0z = edge.sidePointZ(edge.side, u0 + nu);
        float a1x = edge.sidePointX(edge.side, u1 + nu), a1z = edge.sidePointZ(edge.side, u1 + nu);
        float a2x = edge.sidePointX(edge.side, u1 - nu), a2z = edge.sidePointZ(edge.side, u1 - nu);
        float a3x = edge.sidePointX(edge.side, u0 - nu), a3z = edge.sidePointZ(edge.side, u0 - nu);
        boolean alongZ = edge.side == 1 || edge.side == 3;
        for (float off : new float[]{-EDGE_OFFSET, EDGE_OFFSET}) {
            // The doubling offset goes on X for fixed-X sides and on Z otherwise, matching
            // renderSideSegment.
            float offX = alongZ ? off : 0;
            float offZ = alongZ ? 0 : off;
            emitQuad(consumer, matrix,
                    a0x + offX, v0 + nv, a0z + offZ,
                    a1x + offX, v1 + nv, a1z + offZ,
                    a2x + offX, v1 - nv, a2z + offZ,
                    a3x + offX, v0 - nv, a3z + offZ,
                    r, g, b, a);
        }
    }

    /**
     * Writes the four corners, then the same corners in reverse, so the quad has both windings and
     * stays visible from either side if back faces are culled.
     */
    private static void emitQuad(VertexConsumer consumer, Matrix4f matrix,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 float x2, float y2, float z2, float x3, float y3, float z3,
                                 float r, float g, float b, float a) {
        consumer.m_252986_(matrix, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
    }

    /** Fixed world-position sparkle field on a wall plane, blinking at different speeds. */
    private static void renderSparkles(VertexConsumer consumer, Matrix4f matrix, boolean axisX,
                                       float plane, float a0, float a1, int y0, int y1,
                                       Vec3 cam, float time) {
        // camAlong is the camera's coordinate along the wall, and planeDist its distance from the
        // wall plane.
        double camAlong = axisX ? cam.f_82481_ : cam.f_82479_;
        double planeDist = Math.abs((axisX ? cam.f_82479_ : cam.f_82481_) - plane);
        // Sparkles are kept only within a 40-block range: the farther the camera is from the
        // plane, the smaller the square of cells considered.
        double reach = SPARKLE_RANGE - planeDist;
        if (reach <= 0) return;
        // Cells are 6 blocks; the cell range covers the overlap of the zone span and the camera's
        // reach, both along the wall and in height.
        int minCell = (int) Math.floor(Math.max(a0, camAlong - reach) / 6);
        int maxCell = (int) Math.floor(Math.min(a1, camAlong + reach) / 6);
        int minCellY = (int) Math.floor(Math.max(y0, cam.f_82480_ - reach) / 6);
        int maxCellY = (int) Math.floor(Math.min(y1, cam.f_82480_ + reach) / 6);
        for (int cellA = minCell; cellA <= maxCell; cellA++) {
            for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
                // The hash depends only on the cell indices and the rounded plane, so each sparkle
                // keeps a fixed world position and blink phase from frame to frame.
                long hash = cellA * 73856093L ^ cellY * 19349663L ^ Math.round(plane) * 83492791L;
                hash = hash * 6364136223846793005L + 1442695040888963407L;
                // In-cell jitter from separate bits of the hash per axis.
                float along = cellA * 6 + 0.8f + ((hash >>> 20) & 0xFF) / 255f * 4.4f;
                float vert = cellY * 6 + 0.8f + ((hash >>> 28) & 0xFF) / 255f * 4.4f;
                // Cells at the zone ends can put the sparkle outside the wall, so these are
                // skipped.
                if (along < a0 || along > a1 || vert < y0 || vert > y1) continue;
                // Blink phase per sparkle.
                float phase = 0.5f + 0.5f * (float) Math.sin(time * 0.09f + ((hash >>> 36) & 0xFF) / 255f * 6.28f);
                // Opacity ranges from 0.25 to 0.85, and the arm half-length from 0.35 to 0.8.
                float a = 0.25f + 0.6f * phase * phase;
                float len = 0.35f + 0.45f * ((hash >>> 44) & 0xF) / 15f;
                float t = 0.07f; // line thickness
                if (axisX) {
                    // Each sparkle is a gold cross of two thin arms plus a white centre square
                    // twice the arm thickness.
                    emitRect(consumer, matrix, plane, vert - t, along - len, plane, vert + t, along + len, DEFAULT_RED, DEFAULT_GREEN, DEFAULT_BLUE, a);
                    emitRect(consumer, matrix, plane, vert - len, along - t, plane, vert + len, along + t, DEFAULT_RED, DEFAULT_GREEN, DEFAULT_BLUE, a);
                    emitRect(consumer, matrix, plane, vert - t * 2, along - t * 2, plane, vert + t * 2, along + t * 2, 1, 1, 1, a);
                } else {
                    emitRect(consumer, matrix, along - len, vert - t, plane, along + len, vert + t, plane, DEFAULT_RED, DEFAULT_GREEN, DEFAULT_BLUE, a);
                    emitRect(consumer, matrix, along - t, vert - len, plane, along + t, vert + len, plane, DEFAULT_RED, DEFAULT_GREEN, DEFAULT_BLUE, a);
                    emitRect(consumer, matrix, along - t * 2, vert - t * 2, plane, along + t * 2, vert + t * 2, plane, 1, 1, 1, a);
                }
            }
        }
        // Band sweeping up the wall once every 400 ticks.
        float burstY = y0 + ((time % 400) / 400f) * (y1 - y0);
        float bs0 = Math.max(a0, (float) (camAlong - reach));
        float bs1 = Math.min(a1, (float) (camAlong + reach));
        // The band is drawn only where the zone span overlaps the camera's reach along the wall,
        // and only when its height is within reach of the camera.
        if (bs1 > bs0 && Math.abs(burstY - cam.f_82480_) < reach) {
            for (int i = 0; i < 3; i++) {
                // Three stacked layers get wider and fainter: half-heights of 0.6, 1.5 and 2.4
                // with opacity 0.1, 0.07 and 0.04.
                float t = 0.1f - i * 0.03f;
                float len = 0.6f + i * 0.9f;
                if (axisX) {
                    emitRect(consumer, matrix, plane, burstY - len, bs0, plane, burstY + len, bs1, DEFAULT_RED, DEFAULT_GREEN, DEFAULT_BLUE, t);
                } else {
                    emitRect(consumer, matrix, bs0, burstY - len, plane, bs1, burstY + len, plane, DEFAULT_RED, DEFAULT_GREEN, DEFAULT_BLUE, t);
                }
            }
        }
    }

    /** Scale markers on a wall plane near the camera, on rows snapped to a 10-block height grid. */
    private static void renderTickMarks(VertexConsumer consumer, Matrix4f matrix, boolean axisX,
                                        float plane, float a0, float a1, int y0, int y1,
                                        Vec3 cam, float time, float r, float g, float b, boolean dim) {
        // Dimmed markers are grey, with a 0.25 core and a fixed small glow.
        if (dim) {
            r = 0.22f;
            g = 0.22f;
            b = 0.26f;
        }
        float coreAlpha = dim ? 0.25f : 0.95f;
        double camAlong = axisX ? cam.f_82481_ : cam.f_82479_;
        // Markers are skipped when the camera is more than 64 blocks from the plane; the loop
        // below also skips columns more than 64 blocks away along the wall.
        if (Math.abs((axisX ? cam.f_82479_ : cam.f_82481_) - plane) > 64.0) return;
        // Rows snap to the 10-block line at or below the camera. Example: camera Y 73.4 gives 70,
        // so rows sit at 61.5, 71.5 and 81.5.
        int baseY = (int) Math.floor(cam.f_82480_ / 10.0) * 10;
        // Columns start 6 blocks in from the low end, repeat every 12 blocks, and stop 2 blocks
        // short of the high end.
        for (float along = a0 + 6.0f; along < a1 - 2.0f; along += 12.0f) {
            if (Math.abs(along - camAlong) > 64.0) continue;
            for (int row = -1; row <= 1; row++) {
                float y = baseY + row * 10 + 1.5f;
                if (y < y0 + 1 || y > y1 - 1) continue;
                // Undimmed markers pulse between 0.35 and 1.0, with the phase shifted by position
                // and row so neighbours do not blink together.
                float pulse = dim ? 0.06f
                        : 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(time * 0.08f + along * 0.3f + row));
                float halfLen = 0.9f;
                float glow = 0.45f * pulse;
                // Each marker has a horizontal bar, a vertical tick, a glow patch sized by the
                // pulse, and a white core.
                if (axisX) {
                    emitRect(consumer, matrix, plane, y - 0.12f, along - halfLen, plane, y + 0.12f, along + halfLen, r, g, b, 0.85f);
                    emitRect(consumer, matrix, plane, y - 0.7f, along - 0.12f, plane, y + 0.7f, along + 0.12f, r, g, b, 0.6f);
                    emitRect(consumer, matrix, plane, y - glow, along - 0.45f, plane, y + glow, along + 0.45f, r, g, b, 0.45f);
                    emitRect(consumer, matrix, plane, y - 0.08f, along - 0.3f, plane, y + 0.08f, along + 0.3f, 1f, 1f, 1f, coreAlpha);
                } else {
                    emitRect(consumer, matrix, along - halfLen, y - 0.12f, plane, along + halfLen, y + 0.12f, plane, r, g, b, 0.85f);
                    emitRect(consumer, matrix, along - 0.12f, y - 0.7f, plane, along + 0.12f, y + 0.7f, plane, r, g, b, 0.6f);
                    emitRect(consumer, matrix, along - 0.45f, y - glow, plane, along + 0.45f, y + glow, plane, r, g, b, 0.45f);
                    emitRect(consumer, matrix, along - 0.3f, y - 0.08f, plane, along + 0.3f, y + 0.08f, plane, 1f, 1f, 1f, coreAlpha);
                }
            }
        }
    }

    /** Plays a cue at the closest point on the zone edge to the camera, at most once every 60 ticks. */
    private static void playProximitySound(Minecraft mc, Vec3 cam, float x0, float x1, float z0, float z1) {
        long now = mc.f_91073_.m_46467_();
        // The cooldown applies only while the current time is not below lastSoundTick; if game
        // time falls below it, the cue may play at once.
        if (now - lastSoundTick < 60L && now >= lastSoundTick) return;
        // Clamping the camera into the box gives the nearest edge point when the camera is
        // outside.
        double cx = Math.max(x0, Math.min(x1, cam.f_82479_));
        double cz = Math.max(z0, Math.min(z1, cam.f_82481_));
        boolean inside = cam.f_82479_ > x0 && cam.f_82479_ < x1 && cam.f_82481_ > z0 && cam.f_82481_ < z1;
        if (inside) {
            // Inside the box the clamp returns the camera's own position, so the point is moved
            // onto the nearest wall, with ties resolved in the order x0, x1, z0, z1.
            double minD = Math.min(Math.min(cam.f_82479_ - x0, x1 - cam.f_82479_), Math.min(cam.f_82481_ - z0, z1 - cam.f_82481_));
            if (minD == cam.f_82479_ - x0) cx = x0;
            else if (minD == x1 - cam.f_82479_) cx = x1;
            else if (minD == cam.f_82481_ - z0) cz = z0;
            else cz = z1;
        }
        // Only within 12 blocks of the edge.
        if (Math.hypot(cam.f_82479_ - cx, cam.f_82481_ - cz) > 12.0) return;
        // The cooldown resets only when a cue actually plays.
        lastSoundTick = now;
        // Played locally at the edge point, at camera height, in the ambient category, with 0.9
        // and 0.5 as volume and pitch.
        mc.f_91073_.m_7785_(cx, cam.f_82480_, cz, SoundEvents.f_11737_, SoundSource.AMBIENT, 0.9f, 0.5f, false);
    }

    /**
     * Vertical rectangle whose horizontal extent runs from (ax, az) to (bx, bz) and whose height
     * runs from ay to by, written in both vertex orders like emitQuad; every caller passes corners
     * on one wall plane.
     */
    private static void emitRect(VertexConsumer consumer, Matrix4f matrix,
                                 float ax, float ay, float az, float bx, float by, float bz,
                                 float r, float g, float b, float a) {
        consumer.m_252986_(matrix, ax, ay, az).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, ax, by, az).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, bx, by, bz).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, bx, ay, bz).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, bx, ay, bz).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, bx, by, bz).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, ax, by, az).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, ax, ay, az).m_85950_(r, g, b, a).m_5752_();
    }
}
