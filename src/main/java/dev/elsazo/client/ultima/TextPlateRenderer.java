package dev.elsazo.client.ultima;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

import dev.elsazo.client.SkyEffects;
import dev.elsazo.ultima.ObeliskBlock;

/**
 * Renders the block entity's lines of text floating and bobbing above the block,
 * facing the camera, with a pulsing first line.
 */
public class TextPlateRenderer implements BlockEntityRenderer<ObeliskBlock.ObeliskBlockEntity> {

    // colour of each line, by index
    private static final int[] colors = new int[] {
            0xC084FC, 0xFFFFFF, 0xB8B0C8, 0xFF6060
    };

    public TextPlateRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(@NotNull ObeliskBlock.ObeliskBlockEntity blockEntity, float partialTick,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource,
                        int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        String[] lines = blockEntity.getLines();
        // An empty first line hides the whole plate even if later lines have text; lines must hold
        // at least one entry.
        if (lines[0].isEmpty()) {
            return;
        }

        // skip when the viewer is more than 32 blocks away
        if (minecraft.f_91074_ == null
                || minecraft.f_91074_.m_20238_(blockEntity.m_58899_().m_252807_()) > 16 * 16 * 4) {
            // 16 * 16 * 4 is 1024, which is 32 squared; the distance is compared squared.
            return;
        }

        Font font = minecraft.f_91062_;

        poseStack.m_85836_();

        // Centred on the block and 2.1 blocks up, bobbing with an amplitude of 0.05; adding
        // partialTick keeps the motion smooth between ticks.
        poseStack.m_85837_(0.5d, 2.1d + Mth.m_14031_((minecraft.f_91073_.m_46467_() + partialTick) * 0.08f) * 0.05d, 0.5d);
        poseStack.m_252781_(minecraft.m_91290_().m_253208_());
        // Negative X and Y turn the font's downward y axis upright; 0.025 makes 40 font units span
        // one block.
        poseStack.m_85841_(-0.025f, -0.025f, 0.025f);

        Matrix4f matrix4f = poseStack.m_85850_().m_252922_();

        float pulse = 0.75f + 0.25f * Mth.m_14031_((minecraft.f_91073_.m_46467_() + partialTick) * 0.15f);

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isEmpty()) {
                continue;
            }

            // colors has four entries, so lines must hold no more than four.
            int color = colors[i];

            // the first line pulses in its red and green channels
            if (i == 0) {
                // At pulse 1 this is exactly colors[0], 0xC084FC; at pulse 0.5 it is 0x6042FC,
                // with blue held.
                int r = (int) (192 * pulse), g = (int) (132 * pulse), b = 0xFC;
                color = (r << 16) | (g << 8) | b;
            }
            // line 3 gets another colour unless the sky effect is active or it contains a '!'
            else if (i == 3 && !SkyEffects.isActiveInLevel() && !lines[i].contains("!")) {
                color = 0xD89090;
            }

            float f = -font.m_92895_(lines[i]) / 2f;
            // Lines sit 11 units apart and the first is raised by 2, so line 0 is at -2 and line 2
            // at 22.
            float g = 11 * i - ((i == 0) ? 2 : 0);

            // only the first line gets a drop shadow; always drawn at full brightness
            font.m_271703_(lines[i], f, g, color, i == 0, matrix4f, bufferSource,
                    Font.DisplayMode.NORMAL, 0x60000000, 15728880);
        }

        poseStack.m_85849_();
    }

    @Override
    public boolean m_5932_(@NotNull ObeliskBlock.ObeliskBlockEntity blockEntity) {
        return true;
    }
}
