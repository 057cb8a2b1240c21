package dev.elsazo.client.stellar;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.stellar.StellarPickaxe;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

/**
 * Ore sense for the stellar pickaxe. While one is held, every {@value #SCAN_INTERVAL} ticks the loaded
 * chunks around the player are scanned section by section for stellarite ore blocks.
 *
 * <p>With a Celestium pickaxe every ore found is outlined through walls. Otherwise the nearest ore
 * within {@value #SCAN_RANGE} blocks drives a beep whose pitch, volume and rate rise as the player
 * closes in, plus a periodic action-bar line giving its direction, distance and height.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class OreSense {

    /** Scan range without Celestium, and the range of the warmth signal (blocks). */
    public static final int SCAN_RANGE = 20;

    /** Scan range with Celestium (blocks). */
    public static final int CELESTIUM_SCAN_RANGE = 15;

    private static final int SCAN_INTERVAL = 10; // ticks between scans
    private static final int SOUND_INTERVAL = 3; // fastest warmth-sound cadence (ticks)
    private static final int FAR_LIMIT = 30; // slowest warmth-sound cadence (ticks)

    /**
     * Filled only by scanOres. onRender outlines every entry, and the list is emptied whenever no
     * stellar pickaxe is held, which also stops the outlines.
     */
    private static final List<BlockPos> foundOres = new ArrayList<>();

    /** Distance to the nearest found ore, or -1 when there is none. */
    private static double nearestDistance = -1;

    private static BlockPos nearestOre;
    private static int soundTicks;
    /**
     * Written each tick by onTick and read by onRender and scanOres, so rendering and range
     * trimming follow the tier of the pickaxe held now.
     */
    private static boolean celestium;

    private OreSense() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the scan check and the beep timer advance once per tick
        // rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        ItemStack held = mc.f_91074_ == null ? ItemStack.f_41583_ : mc.f_91074_.m_21205_();
        // Dropping all scan state here is what stops both the beep and the outlines once the
        // pickaxe is put away.
        if (mc.f_91073_ == null || mc.m_91104_() || !(held.m_41720_() instanceof StellarPickaxe pickaxe)) {
            foundOres.clear();
            nearestDistance = -1;
            nearestOre = null;
            return;
        }

        celestium = pickaxe.getStellarTier().isCelestium();

        // Re-scan every few ticks.
        if (mc.f_91074_.f_19797_ % SCAN_INTERVAL == 0) {
            // The scan box is a cube of side 2 * range + 1 around the feet, not a sphere, so at
            // its corners Celestium outlines can sit about 26 blocks away.
            scanOres(mc.f_91073_, mc.f_91074_.m_20183_(), celestium ? CELESTIUM_SCAN_RANGE : SCAN_RANGE,
                    mc.f_91074_.m_146892_());
        }

        // Celestium gets outlines instead (see onRender); the warmth signal is for the other tiers.
        if (celestium || nearestOre == null) return;

        // Re-verify: if the nearest ore was mined away, forget it immediately.
        if (!mc.f_91073_.m_8055_(nearestOre).m_60713_(BlockRegistry.stellariteOreBlock.get())) {
            nearestOre = null;
            nearestDistance = -1;
            return;
        }

        // Beep with pitch, volume and cadence climbing as the player closes in.
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 toOre = Vec3.m_82512_(nearestOre).m_82546_(eye);
        // This is recomputed from the eye every tick, so distance and cues track the player
        // between scans.
        nearestDistance = toOre.m_82553_();
        // This is 0 at the ore and 1 at SCAN_RANGE or beyond. At 10 blocks it is 0.5, which gives
        // a beep every 3 + round(13.5) = 17 ticks at pitch 1.4 and volume 0.8.
        double closeness = Math.min(1.0, nearestDistance / (double) SCAN_RANGE);
        // 27 is FAR_LIMIT - SOUND_INTERVAL, so the interval spans exactly
        // SOUND_INTERVAL..FAR_LIMIT.
        int interval = SOUND_INTERVAL + (int) Math.round(closeness * 27.0); // 3..30 ticks between beeps
        if (++soundTicks >= interval) {
            soundTicks = 0;
            float pitch = 0.8f + 1.2f * (float) (1.0 - closeness); // 0.8..2.0
            float volume = 0.6f + 0.4f * (float) (1.0 - closeness); // 0.6..1.0
            // Play the beep up to 2.5 blocks from the eye toward the ore so it is heard from the ore's
            // direction; at (almost) zero distance play it at the eye.
            Vec3 soundAt = nearestDistance < 0.01
                    ? eye : eye.m_82549_(toOre.m_82541_().m_82490_(Math.min(2.5, nearestDistance)));
            mc.m_91106_().m_120367_(new SimpleSoundInstance(SoundEvents.f_12170_.m_203334_(),
                    SoundSource.PLAYERS, volume, pitch, RandomSource.m_216327_(),
                    soundAt.f_82479_, soundAt.f_82480_, soundAt.f_82481_));
        }

        // Periodic compass line in the action bar.
        if (mc.f_91074_.f_19797_ % 5 == 0) {
            // toOre is measured from the eye, so "above" and "below" mean more than 1.5 blocks off
            // eye height.
            mc.f_91065_.m_93063_(directionMessage(mc.f_91074_.m_146908_(), toOre), false);
        }
    }

    /**
     * Builds the action-bar message from the player's horizontal facing and the vector to the ore.
     * The horizontal component is projected onto the player's forward/right axes, so the arrow is
     * relative to the player, snapped to 8 directions.
     */
    static Component directionMessage(float playerYaw, Vec3 toOre) {
        // Minecraft yaw: 0 = +Z, increasing toward -X. Forward/right in the horizontal plane:
        double rad = Math.toRadians(playerYaw);
        // At yaw 0, forward is (0, 1) = +Z and right is (-1, 0) = -X. An ore at (-3, 0, 3)
        // relative gives fwd 3 and right 3, which is 45° and sector 1.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = -Math.cos(rad);
        double rz = -Math.sin(rad);
        double fwd = toOre.f_82479_ * fx + toOre.f_82481_ * fz;
        double right = toOre.f_82479_ * rx + toOre.f_82481_ * rz;
        double horizontal = Math.sqrt(fwd * fwd + right * right);

        // The distance shown is the full 3D length, not just the horizontal part.
        int meters = (int) Math.round(toOre.m_82553_());
        String vertical = toOre.f_82480_ > 1.5 ? "above" : toOre.f_82480_ < -1.5 ? "below" : "level";

        // Under one block of horizontal offset the ore is nearly straight above or below, where
        // the arrow would flip with tiny moves, so only height and distance are shown.
        if (horizontal < 1.0) {
            return Component.m_237110_("message.elsazo.oresense.on_top", meters,
                    Component.m_237115_("message.elsazo.oresense." + vertical))
                    .m_130940_(net.minecraft.ChatFormatting.AQUA);
        }

        // Angle from "ahead", snapped to one of 8 compass directions (45° sectors).
        int sector = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(right, fwd)) / 45.0), 8);
        // Both arrays are indexed by sector, clockwise from ahead. atan2 gives -180..180°, so the
        // rounded index is -4..4; floorMod maps -1 to 7 (ahead_left) and both -4 and 4 to 4
        // (behind).
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        String[] words = {"ahead", "ahead_right", "right", "behind_right",
                "behind", "behind_left", "left", "ahead_left"};
        return Component.m_237110_("message.elsazo.oresense.dir", arrows[sector],
                Component.m_237115_("message.elsazo.oresense." + words[sector]), meters,
                Component.m_237115_("message.elsazo.oresense." + vertical))
                .m_130940_(net.minecraft.ChatFormatting.AQUA);
    }

    private static void scanOres(ClientLevel level, BlockPos center, int range, Vec3 eyePos) {
        // Clearing first means an ore that was mined or left the box disappears at the next scan.
        foundOres.clear();
        nearestDistance = -1;
        nearestOre = null;
        Block oreBlock = BlockRegistry.stellariteOreBlock.get();

        // Walk every loaded chunk in range section by section; sections that are all air or cannot
        // contain the ore are skipped without visiting their blocks.
        int minX = center.m_123341_() - range;
        int maxX = center.m_123341_() + range;
        int minZ = center.m_123343_() - range;
        int maxZ = center.m_123343_() + range;
        int minY = Math.max(level.m_141937_(), center.m_123342_() - range);
        int maxY = Math.min(level.m_151558_() - 1, center.m_123342_() + range);

        // >> 4 floors toward negative infinity, so x = -1 lands in chunk -1 and x = -17 in chunk
        // -2.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
                if (chunk == null) continue; // not loaded

                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    int si = level.m_151566_(sy);
                    // Section indices outside the chunk's section array are skipped rather than
                    // looked up.
                    if (si < 0 || si >= chunk.m_7103_().length) continue;
                    LevelChunkSection section = chunk.m_183278_(si);
                    if (section.m_188008_() || !section.m_63002_(state -> state.m_60713_(oreBlock))) continue;

                    // This clips the section's 16-block box to the scan box. For cx = -1 that is x
                    // -16..-1, cut to minX..maxX.
                    int x0 = Math.max(cx << 4, minX);
                    int x1 = Math.min((cx << 4) + 15, maxX);
                    int z0 = Math.max(cz << 4, minZ);
                    int z1 = Math.min((cz << 4) + 15, maxZ);
                    int y0 = Math.max(sy << 4, minY);
                    int y1 = Math.min((sy << 4) + 15, maxY);
                    for (int y = y0; y <= y1; y++) {
                        for (int x = x0; x <= x1; x++) {
                            for (int z = z0; z <= z1; z++) {
                                // & 15 gives the coordinate inside the section, also for
                                // negatives: -1 & 15 = 15.
                                if (section.m_62982_(x & 15, y & 15, z & 15).m_60713_(oreBlock)) {
                                    BlockPos pos = new BlockPos(x, y, z);
                                    foundOres.add(pos);
                                    double distance = Math.sqrt(eyePos.m_82531_(x + 0.5, y + 0.5, z + 0.5));
                                    // Strict < keeps the first ore found when two are equally
                                    // near.
                                    if (nearestDistance < 0 || distance < nearestDistance) {
                                        nearestDistance = distance;
                                        nearestOre = pos;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Without Celestium, an ore farther than SCAN_RANGE gives no warmth signal at all.
        if (!celestium && nearestDistance > SCAN_RANGE) {
            // The cube reaches past SCAN_RANGE at its corners, so this trims the warmth target to
            // a sphere of that radius around the eye. With Celestium the nearest ore stays set,
            // but onTick does not use it.
            nearestDistance = -1;
            nearestOre = null;
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!celestium || foundOres.isEmpty()) return; // non-Celestium gets the sound + compass only

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffers.m_6299_(OreSenseRenderType.ORE_SENSE);

        // Alpha pulse driven by game time.
        float pulse = 0.6f + 0.4f * (float) Math.sin(((double) mc.f_91073_.m_46467_() + event.getPartialTick()) * 0.25);

        // Pushed here and popped after the loop. Translating by minus the camera position lets the
        // boxes use plain world coordinates.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        // The pulse swings alpha over 0.2..1.0 with a period of 2π / 0.25 ≈ 25 ticks, so the inner
        // core runs 0.12..0.6.
        for (BlockPos pos : foundOres) {
            // foundOres changes only every SCAN_INTERVAL ticks, so each frame re-checks the block
            // and drops a mined ore without waiting for a scan.
            if (!mc.f_91073_.m_8055_(pos).m_60713_(BlockRegistry.stellariteOreBlock.get())) continue; // mined away
            // Outer box: violet, with the pulsing alpha.
            LevelRenderer.m_109608_(poseStack, vc,
                    pos.m_123341_() + 0.002, pos.m_123342_() + 0.002, pos.m_123343_() + 0.002,
                    pos.m_123341_() + 0.998, pos.m_123342_() + 0.998, pos.m_123343_() + 0.998,
                    0.72f, 0.47f, 1.0f, pulse);
            // Inner box: pale cyan core at 60% of the outer alpha.
            LevelRenderer.m_109608_(poseStack, vc,
                    pos.m_123341_() + 0.15, pos.m_123342_() + 0.15, pos.m_123343_() + 0.15,
                    pos.m_123341_() + 0.85, pos.m_123342_() + 0.85, pos.m_123343_() + 0.85,
                    0.75f, 0.95f, 1.0f, pulse * 0.6f);
        }

        poseStack.m_85849_();

        // Flush only this render type's buffer.
        RenderSystem.disableDepthTest(); // X-ray: draw above and through all prior geometry
        // Depth testing is off only around this flush. The lines must be drawn inside that window,
        // or terrain would hide them.
        buffers.m_109912_(OreSenseRenderType.ORE_SENSE);
        RenderSystem.enableDepthTest(); // but resume normal depth testing for the hand and world
        // The depth function is set to LEQUAL explicitly rather than relying on whatever was
        // active before.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    /** Line render type used for the ore outlines. */
    private static final class OreSenseRenderType extends RenderType {
        /**
         * Declared inside a RenderType subclass so the inherited protected members used below are
         * reachable. 2.5 is the line width.
         */
        static final RenderType ORE_SENSE = m_173215_("elsazo_ore_sense", DefaultVertexFormat.f_166851_,
                VertexFormat.Mode.LINES, 256, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173095_)
                        .m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.of(2.5)))
                        .m_110669_(f_110119_)
                        .m_110685_(f_110139_)
                        .m_110675_(f_110123_)
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110111_)
                        .m_110691_(false));

        /**
         * Never called; it exists only because a RenderType subclass must declare a constructor
         * that calls one of RenderType's constructors.
         */
        private OreSenseRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                   boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }
    }
}
