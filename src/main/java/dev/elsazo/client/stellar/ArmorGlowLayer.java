/*
 * Draws an extra glowing pass over every worn StellarArmorItem piece on a humanoid entity,
 * choosing textures by the armor tier's id. The render override walks the four armor slots and
 * applies the parent model to one of two owned HumanoidModels. It then hides every part the slot
 * does not cover and draws an animated texture frame at FULL_BRIGHT. Head pieces get a second eyes
 * texture, tinted by pulseColor. The two models are reused across slots and calls, so visibility
 * is reset for each slot before it is drawn.
 */
package dev.elsazo.client.stellar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarTier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class ArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Fixed walk order; hand slots are never checked, so only these four slots can glow.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Number of animated texture variants per piece; frame indexes 0..3 are appended to the
     * texture name.
     */
    private static final int FRAME_COUNT = 4;
    /**
     * Passed where the light value goes, so the glow is drawn at the same brightness regardless of
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private final HumanoidModel<T> innerModel;
    private final HumanoidModel<T> outerModel;

    public ArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        // Leggings are drawn with the inner model and every other slot with the outer one,
        // matching the layer 2 and layer 1 textures chosen in the render loop.
        this.innerModel = new HumanoidModel<>(modelSet.m_171103_(ModelLayers.f_171164_));
        this.outerModel = new HumanoidModel<>(modelSet.m_171103_(ModelLayers.f_171165_));
    }

    /**
     * Builds a location in the elsazo namespace; for a tier id t, the eyes texture is
     * textures/models/armor/t_eyes.png.
     */
    private static ResourceLocation texturePath(String name) {
        return ResourceLocation.fromNamespaceAndPath("elsazo",
                "textures/models/armor/" + name + ".png");
    }

    @Override
    public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight,
                       @NotNull T livingEntity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Entities for which m_20145_ returns true get no glow pass at all.
        if (livingEntity.m_20145_()) {
            return;
        }
        // Animated texture frame, advancing every 5 ticks
        int frame = (int) ((ageInTicks / 5.0F) % FRAME_COUNT);

        // Frame trace: ageInTicks 17 gives 3.4 % 4 = 3.4, so frame 3, while 23 gives 4.6 % 4 =
        // 0.6, so frame 0; the cycle repeats every 20 ticks.
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = livingEntity.m_6844_(slot);
            // Any stack whose item is not a StellarArmorItem, empty stacks included, is skipped.
            if (!(stack.m_41720_() instanceof StellarArmorItem armor)) {
                continue;
            }
            String mat = armor.getTier().id();
            boolean legs = slot == EquipmentSlot.LEGS;
            HumanoidModel<T> armorModel = legs ? innerModel : outerModel;

            // Run once per slot before visibility is set, so each pass follows the entity's
            // current pose even though the model object is shared.
            m_117386_().m_102872_(armorModel);
            showSlotParts(armorModel, slot);

            // Texture name trace: tier id t on leggings at frame 2 gives t_layer_2_cosmic_2.
            VertexConsumer layerConsumer = bufferSource.m_6299_(ArmorGlowRenderType.get(
                    texturePath(mat + "_layer_" + (legs ? 2 : 1) + "_cosmic_" + frame)));
            // Untinted pass, with all colour and alpha factors at 1.
            armorModel.m_7695_(poseStack, layerConsumer, FULL_BRIGHT,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

            // Only the head gets the eyes pass, drawn with the same model while its head parts are
            // still the only visible ones.
            if (slot == EquipmentSlot.HEAD) {
                float[] pulse = pulseColor(armor.getTier(), ageInTicks);
                VertexConsumer eyes = bufferSource.m_6299_(ArmorGlowRenderType.get(texturePath(mat + "_eyes")));
                armorModel.m_7695_(poseStack, eyes, FULL_BRIGHT,
                        OverlayTexture.f_118083_, pulse[0], pulse[1], pulse[2], 1.0F);
            }
        }
    }

    /**
     * Hides every part, then shows only those the slot covers; FEET falls to the default branch
     * and shows the two parts that LEGS also uses.
     */
    private static void showSlotParts(HumanoidModel<?> model, EquipmentSlot slot) {
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            default -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
        }
    }

    /**
     * Returns RGB multipliers; slow swings between 0.3 and 1.0 as the sine runs from -1 to 1.
     * Outside celestium, blue stays at 1 while red and green rise with slow: slow 1.0 gives (1.0,
     * 1.0, 1.0), and slow 0.3 gives (0.615, 0.37, 1.0).
     */
    private static float[] pulseColor(StellarTier tier, float ageInTicks) {
        float slow = 0.65F + 0.35F * Mth.m_14031_(ageInTicks * 0.12F);
        if (!tier.isCelestium()) {
            return new float[]{0.45F + 0.55F * slow, 0.1F + 0.9F * slow, 1.0F};
        }
        // Hue drifts between 0.70 and 0.86 on a slower wave, and saturation drops as slow rises;
        // the packed int is split into three 0..1 channels, each scaled by slow.
        float hue = 0.78F + 0.08F * Mth.m_14031_(ageInTicks * 0.05F);
        int rgb = Mth.m_14169_(hue, 0.85F - 0.5F * (slow - 0.65F), 1.0F);
        return new float[]{((rgb >> 16) & 0xFF) / 255.0F * slow,
                ((rgb >> 8) & 0xFF) / 255.0F * slow,
                (rgb & 0xFF) / 255.0F * slow};
    }
}
