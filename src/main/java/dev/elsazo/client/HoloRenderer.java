/*
 * Draws a floating text panel above a core block entity, only for the core's owner and only within
 * 24 blocks, fading out between 16 and 24. Each frame builds a list of HoloLine entries from the
 * entity's CoreStatus fields. The lines are then stacked with per-line scale, and each is drawn
 * twice: once see-through with a translucent backdrop and once normally. applyTag is the path for
 * status updates, handing a CompoundTag to the CoreBlockEntity at a position in the client level
 * through loadStatus.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elsazo.core.CoreBlockEntity;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class HoloRenderer implements BlockEntityRenderer<CoreBlockEntity> {

    private static final int CHAT_TITLE_COLOR = 0xF2C94C;
    private static final int EMC_COLOR = 0x62E6FF;
    private static final int BODY_COLOR = 0xF0F0F0;
    private static final int ZONE_COLOR = 0xB0B0B0;
    private static final int STARVING_COLOR = 0xFF5050;
    private static final int WARD_COLOR = 0x7FB2FF;
    private static final int WARNING_COLOR = 0xFFB347;

    public HoloRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Does nothing when there is no client level or when the block entity at pos is not a
     * CoreBlockEntity.
     */
    public static void applyTag(BlockPos pos, CompoundTag tag) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        if (level.m_7702_(pos) instanceof CoreBlockEntity core) {
            core.loadStatus(tag);
        }
    }

    /**
     * Parses through BigInteger so values beyond the long range still get grouped, e.g.
     * 12345678901234567890 becomes 12,345,678,901,234,567,890. Text that does not parse is
     * returned unchanged.
     */
    private static String formatInteger(String raw) {
        try {
            return NumberFormat.getIntegerInstance(Locale.US).format(new java.math.BigInteger(raw));
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    @Override
    public boolean m_5932_(@NotNull CoreBlockEntity blockEntity) {
        return false;
    }

    @Override
    public void m_6922_(CoreBlockEntity core, float partialTick, @NotNull PoseStack poseStack,
                       @NotNull MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        CoreBlockEntity.CoreStatus status = core.status;
        // Nothing is drawn while the status is disabled or the owner is not the current player, so
        // other players see no panel.
        if (!status.enabled || !PlayerUuidHolder.isCurrentPlayer(core.getOwner())) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        BlockPos pos = core.m_58899_();
        Camera camera = minecraft.f_91063_.m_109153_();
        // Distance runs from the camera to the block's center. Past 24 the panel is skipped, which
        // matches the end of the fade below.
        double distance = camera.m_90583_().m_82554_(Vec3.m_82512_(pos));
        if (distance > 24.0) {
            return;
        }

        List<HoloLine> lines = new ArrayList<>();
        lines.add(new HoloLine(Component.m_237115_("gui.elsazo.holo.title"), CHAT_TITLE_COLOR, 1.35f));
        lines.add(new HoloLine(
                Component.m_237110_("gui.elsazo.holo.emc", formatInteger(status.emcValue)), EMC_COLOR, 1.0f));
        if (status.starving) {
            lines.add(new HoloLine(
                    Component.m_237110_("gui.elsazo.holo.starving", status.starveText),
                    STARVING_COLOR, 1.0f));
        } else {
            lines.add(new HoloLine(
                    Component.m_237110_("gui.elsazo.holo.logs", status.logCount, status.nextText),
                    BODY_COLOR, 1.0f));
        }
        lines.add(new HoloLine(
                Component.m_237110_("gui.elsazo.holo.zone", status.zone, status.zone),
                ZONE_COLOR, 0.9f));
        // Ward lines appear only while warningTime is positive. A breach takes priority over
        // regenerating, and regenerating shows while warningHp is below warningMax.
        if (status.warningTime > 0) {
            if (status.breached) {
                lines.add(new HoloLine(
                        Component.m_237110_("gui.elsazo.holo.breached", status.breachText),
                        STARVING_COLOR, 1.0f));
            } else if (status.warningHp < status.warningMax) {
                lines.add(new HoloLine(
                        Component.m_237110_("gui.elsazo.holo.ward_regen", formatLong(status.warningHp),
                                formatLong(status.warningMax), status.regenRate),
                        WARNING_COLOR, 0.9f));
            } else {
                lines.add(new HoloLine(
                        Component.m_237110_("gui.elsazo.holo.ward", formatLong(status.warningHp),
                                formatLong(status.warningMax)),
                        WARD_COLOR, 0.9f));
            }
        }
        // newbieText encodes three cases: a leading ! selects the off form with the rest as its
        // argument, other non-empty text selects the active form, and empty text adds no line.
        if (status.newbieText.startsWith("!")) {
            lines.add(new HoloLine(
                    Component.m_237110_("gui.elsazo.holo.newbie_off", status.newbieText.substring(1)),
                    WARNING_COLOR, 0.9f));
        } else if (!status.newbieText.isEmpty()) {
            lines.add(new HoloLine(
                    Component.m_237110_("gui.elsazo.holo.newbie", status.newbieText),
                    EMC_COLOR, 0.9f));
        }
        if (status.interval > 0) {
            lines.add(new HoloLine(
                    Component.m_237110_("gui.elsazo.holo.intruders", status.interval),
                    STARVING_COLOR, 1.0f));
        }

        // One sine cycle for every 200 of m_46467_ plus partialTick, with an amplitude of 0.05: at
        // 50 into the cycle the panel sits 0.05 higher.
        float bob = (float) Math.sin(((minecraft.f_91073_.m_46467_() % 200L) + partialTick)
                / 200.0F * Math.PI * 2.0D) * 0.05F;
        // Fully opaque up to 16 blocks, then fades out towards 24
        float alpha = distance < 16.0 ? 1.0f : (float) (1.0 - (distance - 16.0) / 8.0);
        // The font renderer treats an alpha byte below 4 as unset and draws it opaque, so such a
        // faint panel is skipped.
        if ((int) (255.0F * alpha) < 4) {
            return;
        }
        // At distance 20, alpha is 0.5, which gives a text alpha byte of 127 and a backdrop alpha
        // of 56. Past about 23.875 the text byte falls below 4, and the method has already
        // returned.
        int backdrop = ((int) (112.0F * alpha) << 24) | 0x101018;

        Font font = minecraft.f_91062_;
        poseStack.m_85836_();
        // Anchors at 0.5 across and 1.55 up, plus bob. The scale then uses -0.022 on x and y and
        // 0.022 on z, flipping the first two axes.
        poseStack.m_85837_(0.5D, 1.55D + bob, 0.5D);
        poseStack.m_252781_(camera.m_253121_());
        float scale = 0.022f;
        poseStack.m_85841_(-scale, -scale, scale);
        poseStack.m_85850_().m_252922_();

        // Each line takes 10 * scale + 1 units. The four lines always present (1.35, 1.0, 1.0,
        // 0.9) total 14.5 + 11 + 11 + 10 = 46.5, so the cursor starts at -46.5 and the stack ends
        // at the anchor.
        float totalHeight = 0.0f;
        for (HoloLine line : lines) {
            totalHeight += 10.0f * line.scale + 1.0f;
        }
        float cursor = -totalHeight;
        for (HoloLine line : lines) {
            poseStack.m_85836_();
            poseStack.m_252880_(0.0f, cursor, 0.0f);
            poseStack.m_85841_(line.scale, line.scale, 1.0f);
            Matrix4f linePose = poseStack.m_85850_().m_252922_();
            // Text is shifted left by half its unscaled width so each line is centered on the
            // anchor; the line's scale then applies through the pose.
            float width = font.m_92852_(line.text);
            // The fade's alpha byte is combined with the line's RGB, so each color constant must
            // leave its top byte clear.
            int color = ((int) (255.0F * alpha) << 24) | line.color;
            // The first pass uses SEE_THROUGH with the translucent backdrop, and the second uses
            // NORMAL with no background, both at the same position and light value.
            font.m_272077_(line.text, -width / 2.0f, 0.0f, color, false, linePose, bufferSource,
                    Font.DisplayMode.SEE_THROUGH, backdrop, 15728880);
            font.m_272077_(line.text, -width / 2.0f, 0.0f, color, false, linePose, bufferSource,
                    Font.DisplayMode.NORMAL, 0, 15728880);
            poseStack.m_85849_();
            cursor += 10.0f * line.scale + 1.0f;
        }
        poseStack.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 32;
    }

    private static String formatLong(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * One panel row: its text, its RGB color, and a scale that sizes both the glyphs and the row's
     * height.
     */
    private record HoloLine(Component text, int color, float scale) {
    }
}
