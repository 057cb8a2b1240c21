package dev.elsazo.client.stellar;

import com.mojang.blaze3d.vertex.PoseStack;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

/**
 * The cosmic animated glow worn over Stellar armour, drawn with the additive {@link StellarRenderTypes#armorGlow} so the
 * transparent parts of each frame add nothing and only the glow composites up.
 *
 * <p>The glow reuses the <i>vanilla</i> armour models: each worn piece is re-drawn additively on top of the wearer's model.</p>
 *
 * <p>The animated piece maps to the vanilla slot model: head&rarr;outer head + hat, chest&rarr;outer body + arms, legs&rarr;inner
 * legs + inner body, feet&rarr;outer legs. Four animation frames are cycled; the head piece also draws a tinted eyes texture,
 * which hue-cycles on Celestium.</p>
 */
public class StellarGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Only these four slots are checked, in this order; a piece in any other slot never glows.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /** Frames in the animated glow cycle. */
    private static final int FRAMES = 4;
    /** Force the additive glow to full brightness so dark places don't dim it. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Leggings are drawn on inner and every other piece on outer, so the two textures must be laid
     * out for those models.
     */
    private final HumanoidModel<T> inner;
    private final HumanoidModel<T> outer;

    /** {@code M} is the parent's model type; the glow is drawn on the vanilla inner/outer armour layers. */
    @SuppressWarnings("unchecked")
    public StellarGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        this.inner = new HumanoidModel<>(models.m_171103_(ModelLayers.f_171164_));
        this.outer = new HumanoidModel<>(models.m_171103_(ModelLayers.f_171165_));
    }

    /** Armour texture {@code textures/models/armor/<path>.png} in the mod namespace. */
    private static ResourceLocation tex(String path) {
        return ResourceLocation.fromNamespaceAndPath("elsazo",
                "textures/models/armor/" + path + ".png");
    }

    @Override
    public void m_6494_(@NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light, @NotNull T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.m_20145_()) return;
        // Step through the animation frames, one every five ticks.
        int frame = (int) ((ageInTicks / 5F) % FRAMES);

        for (EquipmentSlot slot : SLOTS) {
            // Pieces are handled one by one, so mixed tiers work and each piece uses its own
            // tier's textures.
            if (!(entity.m_6844_(slot).m_41720_() instanceof StellarArmorItem armor)) continue;
            String def = armor.tier().id();
            boolean legs = slot == EquipmentSlot.LEGS;
            // Leggings ride the layer-2 texture on the inner model; every other slot the outer model + layer 1.
            HumanoidModel<T> model = legs ? inner : outer;
            // Runs before every slot because outer is shared by head, chest and feet and is
            // reconfigured each time.
            m_117386_().m_102872_(model);
            // show starts from m_8009_(false), so parts left on by the previous slot do not leak
            // into this one.
            show(model, slot);
            // A white, fully opaque tint leaves the frame's colours as they are. Example path:
            // "<id>_layer_1_cosmic_2" becomes textures/models/armor/<id>_layer_1_cosmic_2.png.
            model.m_7695_(pose, buffers.m_6299_(
                            StellarRenderTypes.armorGlow(tex(def + "_layer_" + (legs ? 2 : 1) + "_cosmic_" + frame))),
                    FULL_BRIGHT, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);

            // Head piece: also draw the eyes texture, tinted per tier (Celestium hue-cycles).
            if (slot == EquipmentSlot.HEAD) {
                float[] tint = eyeColour(armor.tier(), ageInTicks);
                model.m_7695_(pose, buffers.m_6299_(StellarRenderTypes.armorGlow(tex(def + "_eyes"))), FULL_BRIGHT,
                        OverlayTexture.f_118083_, tint[0], tint[1], tint[2], 1F);
            }
        }
    }

    /** Show only the model parts this slot covers. */
    private static void show(HumanoidModel<?> m, EquipmentSlot slot) {
        m.m_8009_(false);
        switch (slot) {
            case HEAD -> { m.f_102808_.f_104207_ = true; m.f_102809_.f_104207_ = true; }
            case CHEST -> { m.f_102810_.f_104207_ = true; m.f_102811_.f_104207_ = true; m.f_102812_.f_104207_ = true; }
            case LEGS -> { m.f_102810_.f_104207_ = true; m.f_102813_.f_104207_ = true; m.f_102814_.f_104207_ = true; }
            default -> { m.f_102813_.f_104207_ = true; m.f_102814_.f_104207_ = true; } // feet
        }
    }

    /** Pulsing eye tint; Celestium adds a slow hue cycle. */
    private static float[] eyeColour(StellarTier tier, float ageInTicks) {
        // As m_14031_ swings from -1 to 1, pulse spans 0.30 to 1.00.
        float pulse = 0.65F + 0.35F * Mth.m_14031_(ageInTicks * 0.12F);
        if (!tier.isCelestium()) {
            // Blue stays at 1; at pulse 1.0 red and green also reach 1.0, and at pulse 0.30 they
            // drop to 0.615 and 0.37.
            return new float[] {0.55F * pulse + 0.45F, 0.90F * pulse + 0.10F, 1F};
        }
        // Hue stays between 0.70 and 0.86.
        float hue = 0.78F + 0.08F * Mth.m_14031_(ageInTicks * 0.05F); // slow violet -> magenta cycle
        // Saturation falls as pulse rises, reaching 0.675 at pulse 1.0.
        int rgb = Mth.m_14169_(hue, 0.85F - 0.5F * (pulse - 0.65F), 1F);
        // Unpacks the 0xRRGGBB channels to 0..1 and scales them by pulse, so the Celestium tint
        // also dims and brightens.
        return new float[] {((rgb >> 16) & 0xFF) / 255F * pulse, ((rgb >> 8) & 0xFF) / 255F * pulse,
                (rgb & 0xFF) / 255F * pulse};
    }
}
