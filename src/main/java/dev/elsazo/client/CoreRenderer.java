/*
 * Draws a floating text panel above a core block entity, visible only to the core's owner and only
 * within 24 blocks. The static receive method stores a hologram snapshot in the block entity, and
 * the render method reads those stored fields each frame. Rendering builds a list of coloured,
 * scaled lines from that state, then bobs and fades the panel. It turns the panel to face the
 * camera and draws each line in two passes.
 */
package dev.elsazo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elsazo.core.CoreBlockEntity;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

public class CoreRenderer implements BlockEntityRenderer<CoreBlockEntity> {
    // palette, 0xRRGGBB, alpha added at draw time
    private static final int GOLD  = 0xF2C94C;
    private static final int CYAN  = 0x62E6FF;
    private static final int WHITE = 0xF0F0F0;
    private static final int GREY  = 0xB0B0B0;
    private static final int RED   = 0xFF5050;
    private static final int BLUE  = 0x7FB2FF;
    private static final int AMBER = 0xFFB347;

    /**
     * Scale multiplies both the glyph size and the 10-pixel line step used for layout.
     */
    private record Line(Component text, int color, float scale) {}

    /** applies a hologram snapshot to the core block entity at pos; ignored
     *  if there is no client level or no core there */
    public static void receive(BlockPos pos, CompoundTag data) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The pattern match also fails when there is no block entity at pos, so snapshots for
        // unloaded or changed blocks are dropped.
        if (level != null && level.m_7702_(pos) instanceof CoreBlockEntity be) {
            be.readHologram(data);
        }
    }

    /**
     * Keeps no state; everything comes from the block entity each frame.
     */
    public CoreRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** groups the digits of a decimal string of any size */
    private static String fmt(String bigInteger) {
        try {
            // For example "1234567" becomes "1,234,567"; BigInteger allows values past the long
            // range.
            return NumberFormat.getIntegerInstance(Locale.US).format(new BigInteger(bigInteger));
        } catch (NumberFormatException e) {
            return bigInteger; // never crash a frame over formatting
        }
    }

    @Override
    public void m_6922_(CoreBlockEntity be, float partialTick, @NotNull PoseStack pose,
                       @NotNull MultiBufferSource buffers, int light, int overlay) {
        CoreBlockEntity.Hologram h = be.holo;
        // Shown only when the hologram is enabled and ClientIdentity accepts the core's owner, so
        // other players see nothing.
        if (!h.enabled || !ClientIdentity.is(be.owner())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        BlockPos pos = be.m_58899_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Distance is measured from the camera to the block's centre, not to the panel.
        double dist = cam.m_82554_(Vec3.m_82512_(pos));
        if (dist > 24.0) {
            return;
        }

        // assemble the readout
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(Component.m_237115_("gui.elsazo.holo.title"), GOLD, 1.35f));
        lines.add(new Line(Component.m_237110_("gui.elsazo.holo.emc", fmt(h.emc)), CYAN, 1.0f));
        if (h.starving) {
            lines.add(new Line(Component.m_237110_("gui.elsazo.holo.starving", h.starveLeft), RED, 1.0f));
        } else {
            lines.add(new Line(Component.m_237110_("gui.elsazo.holo.logs", h.logs, h.nextLog), WHITE, 1.0f));
        }
        lines.add(new Line(Component.m_237110_("gui.elsazo.holo.zone", h.zone, h.zone), GREY, 0.9f));
        // Ward lines appear only when a ward tier is set: a breach takes priority, then
        // regenerating health when below max, else full health.
        if (h.wardTier > 0) {
            if (h.breached) {
                lines.add(new Line(Component.m_237110_("gui.elsazo.holo.breached", h.breachLeft), RED, 1.0f));
            } else if (h.wardHp < h.wardMax) {
                lines.add(new Line(Component.m_237110_("gui.elsazo.holo.ward_regen", fmtL(h.wardHp), fmtL(h.wardMax), h.regen), AMBER, 0.9f));
            } else {
                lines.add(new Line(Component.m_237110_("gui.elsazo.holo.ward", fmtL(h.wardHp), fmtL(h.wardMax)), BLUE, 0.9f));
            }
        }
        // A leading "!" selects the disabled variant and shows the text after it; an empty string
        // adds no line.
        if (h.newbieLeft.startsWith("!")) {
            lines.add(new Line(Component.m_237110_("gui.elsazo.holo.newbie_off", h.newbieLeft.substring(1)), AMBER, 0.9f));
        } else if (!h.newbieLeft.isEmpty()) {
            lines.add(new Line(Component.m_237110_("gui.elsazo.holo.newbie", h.newbieLeft), CYAN, 0.9f));
        }
        if (h.intruders > 0) {
            lines.add(new Line(Component.m_237110_("gui.elsazo.holo.intruders", h.intruders), RED, 1.0f));
        }

        // gentle float (a full bob cycle every 10s) and a borderline fade-out
        // so the panel doesn't pop in and out at the 24-block edge
        float time = ((mc.f_91073_.m_46467_() % 200) + partialTick) / 200.0f;
        float bob = (float) Math.sin(time * Math.PI * 2) * 0.05f;
        // Full opacity up to 16 blocks, then linear to zero at 24; at 20 blocks the fade is 0.5
        // and text alpha is 127.
        float fade = dist < 16.0 ? 1.0f : (float) (1.0 - ((dist - 16.0) / 8.0));
        if ((int) (0xFF * fade) < 4) {
            return; // the font renderer would draw this alpha as opaque
        }
        // Background alpha 0x70 scaled by the fade, so 0x38 at fade 0.5, over a dark blue-grey.
        int bg = ((int) (0x70 * fade) << 24) | 0x101018;

        Font font = mc.f_91062_;
        pose.m_85836_();
        // above the block
        pose.m_85837_(0.5, 1.55 + bob, 0.5);
        // Applies the camera's rotation so the panel always faces the viewer.
        pose.m_252781_(mc.f_91063_.m_109153_().m_253121_());
        float base = 0.022f; // 3D text at 1:1 would be room-sized up close
        pose.m_85841_(-base, -base, base); // negative X/Y flips the glyphs to face the camera
        pose.m_85850_().m_252922_();

        // Total stack height, e.g. title 14.5 + EMC 11 + logs 11 + zone 10 = 46.5 units.
        float total = 0;
        for (Line l : lines) {
            total += 10f * l.scale + 1f;
        }
        // Starting at -total puts the first line on top and ends the stack at the anchor point.
        float y = -total;
        for (Line l : lines) {
            pose.m_85836_();
            pose.m_252880_(0, y, 0);
            // Z stays at 1 so only the line's width and height change.
            pose.m_85841_(l.scale, l.scale, 1f);
            Matrix4f m = pose.m_85850_().m_252922_();
            // Measured in unscaled font units, so -w/2 centres the line horizontally.
            float w = font.m_92852_(l.text);
            int color = ((int) (0xFF * fade) << 24) | l.color;
            // the SEE_THROUGH pass shines through terrain;
            // the NORMAL pass keeps the text readable up close (depth-tested)
            font.m_272077_(l.text, -w / 2f, 0, color, false, m, buffers,
                    Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
            font.m_272077_(l.text, -w / 2f, 0, color, false, m, buffers,
                    Font.DisplayMode.NORMAL, 0, 0xF000F0);
            pose.m_85849_();
            // Must step by the same amount summed into total, or the lines would overlap or drift
            // from the anchor.
            y += 10f * l.scale + 1f;
        }
        pose.m_85849_();
    }

    /**
     * Groups a long's digits, e.g. 12500 becomes "12,500".
     */
    private static String fmtL(long v) {
        return NumberFormat.getIntegerInstance(Locale.US).format(v);
    }

    @Override
    public boolean m_5932_(@NotNull CoreBlockEntity be) {
        return false;
    }

    @Override
    public int m_142163_() {
        // 32 blocks is above the 24-block cutoff in the render method, so that distance check is
        // what actually hides the panel.
        return 32;
    }
}
