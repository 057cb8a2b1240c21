package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elsazo.client.BloodMoonClient;
import dev.elsazo.ultima.ObeliskBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/** The lines of text floating and bobbing above the obelisk, each in its own
 *  colour; the first line pulses, and the last is muted unless the blood moon
 *  is up or the line carries an alert. */
public class ObeliskRenderer implements BlockEntityRenderer<ObeliskBlock.Entity> {

    /**
     * Indexed by line number, so lines() can hold at most four entries; a fifth would run past
     * this array. Entry 0 is always replaced by the pulse colour below.
     */
    private static final int[] COLOURS = {0xC084FC, 0xFFFFFF, 0xB8B0C8, 0xFF6060};

    public ObeliskRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(@NotNull ObeliskBlock.Entity be, float pt, @NotNull PoseStack pose,
                              @NotNull MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        String[] lines = be.lines();
        // An empty first line hides the whole sign, even when later lines have text.
        if (lines[0].isEmpty() || mc.f_91074_ == null) return;
        if (mc.f_91074_.m_20238_(be.m_58899_().m_252807_()) > 1024) return;
        Font font = mc.f_91062_;

        pose.m_85836_();
        // The sine term bobs the text 0.05 above and below a height of 2.1.
        pose.m_85837_(0.5, 2.1 + 0.05 * Mth.m_14031_((mc.f_91073_.m_46467_() + pt) * 0.08f), 0.5);
        pose.m_252781_(mc.m_91290_().m_253208_());
        pose.m_85841_(-0.025f, -0.025f, 0.025f);
        Matrix4f m = pose.m_85850_().m_252922_();
        float pulse = 0.75f + 0.25f * Mth.m_14031_((mc.f_91073_.m_46467_() + pt) * 0.15f);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            int colour = COLOURS[i];
            if (i == 0) { // the first line pulses in brightness
                // pulse stays within 0.5..1.0. At 1.0 this gives 0xC084FC, the same as COLOURS[0];
                // at 0.5 red drops to 96 and green to 66, while blue stays 0xFC.
                int c = (int) (192 * pulse);
                colour = (c << 16) | ((int) (132 * pulse) << 8) | 0xFC;
            } else if (i == 3 && !BloodMoonClient.active()
                    && !lines[i].contains("!")) {
                colour = 0xD89090; // muted outside the blood moon unless the line is an alert
            }
            float x = -font.m_92895_(lines[i]) / 2f;
            // Lines are 11 units apart, and the first line sits 2 units higher than that spacing
            // would place it.
            float y = i * 11 - (i == 0 ? 2 : 0);
            font.m_271703_(lines[i], x, y, colour, i == 0, m,
                    buffers, Font.DisplayMode.NORMAL, 0x60000000, 0xF000F0);
        }
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(@NotNull ObeliskBlock.Entity be) {
        return true; // the sign floats 2+ blocks above its anchor
    }
}
