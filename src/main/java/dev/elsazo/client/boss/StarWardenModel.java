/*
 * Builds and animates a three-part model: a staff that spins and bobs, a ring of twelve crystals
 * above it that turns the other way with its own bob, and two mirrored wings that flap.
 * createBodyLayer defines the part tree on a 64×32 texture; the constructor looks the parts up by
 * the names used there, so the two must stay in step. Each m_6973_ call first restores every part
 * and then adds the time-based motion.
 */
package dev.elsazo.client.boss;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * 64×32 Star Warden model.
 *
 * Architecture:
 *   - root anchors at feet (y=24)
 *   - body spins and bobs
 *   - ring is a child of root: a crystal ring that counter-spins and bobs on its own
 *   - wings flap on root, independently of body
 */
public class StarWardenModel<T extends Entity> extends HierarchicalModel<T> {
    /**
     * Top of the baked tree; the named parts hang under its child "root", not under it directly.
     */
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart ring;
    private final ModelPart wingL;
    private final ModelPart wingR;

    public StarWardenModel(ModelPart root) {
        this.root = root;
        // Each lookup walks the outer part's "root" child to a part named in createBodyLayer.
        this.body = root.m_171324_("root").m_171324_("body");
        this.ring = root.m_171324_("root").m_171324_("ring");
        this.wingL = root.m_171324_("root").m_171324_("wing_l");
        this.wingR = root.m_171324_("root").m_171324_("wing_r");
    }

    @Override
    @NotNull
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Root sits at y 24 and every child pose is relative to it: the body pivot lands at absolute
     * 10, the wings at 7 and the ring at 0, the highest point since model y grows downward.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition def = mesh.m_171576_();

        // Anchor at feet level.
        PartDefinition root = def.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));

        // Body — narrow staff/spine, turned 45° about Y.
        root.m_171599_("body",
                CubeListBuilder.m_171558_()
                        // Main staff tube.
                        .m_171514_(0, 0).m_171481_(-2f, -4f, -2f, 4f, 8f, 4f)
                        // Top crystal.
                        .m_171514_(27, 0).m_171481_(-1.2f, -7f, -1.2f, 2.4f, 3f, 2.4f)
                        // Bottom crystal.
                        .m_171514_(38, 0).m_171481_(-1.2f, 4f, -1.2f, 2.4f, 3f, 2.4f)
                        // Crown spike.
                        .m_171514_(15, 13).m_171481_(-0.5f, -9f, -0.5f, 1f, 2f, 1f),
                PartPose.m_171423_(0f, -14f, 0f, 0f, 0.7854f, 0f));

        // Orbiting crystal ring, pivot at root y=-24.
        PartDefinition ring = root.m_171599_("ring",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -24f, 0f, 0f, 0f, 0f));

        // Twelve crystals spaced every 30° on a 3.6-radius ring, each turned
        // so its long axis lies tangent to the ring.
        ring.m_171599_("ring0",
                CubeListBuilder.m_171558_().m_171514_(20, 13).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(3.6f, 0f, 0f, 0f, 1.5708f, 0f));
        // Crystal k sits at angle 30k° on the 3.6 radius: here 30° gives 3.6 × cos 30° = 3.1177
        // and 3.6 × sin 30° = 1.8. Its Y rotation is 90° minus the angle, 1.0472 (60°) here, which
        // lays the 2-long box along the tangent.
        ring.m_171599_("ring1",
                CubeListBuilder.m_171558_().m_171514_(27, 13).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(3.1177f, 0f, 1.8f, 0f, 1.0472f, 0f));
        ring.m_171599_("ring2",
                CubeListBuilder.m_171558_().m_171514_(34, 13).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(1.8f, 0f, 3.1177f, 0f, 0.5236f, 0f));
        // At 90° the tangent already runs along x, so the rotation is zero.
        ring.m_171599_("ring3",
                CubeListBuilder.m_171558_().m_171514_(41, 13).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(0f, 0f, 3.6f, 0f, 0f, 0f));
        ring.m_171599_("ring4",
                CubeListBuilder.m_171558_().m_171514_(48, 13).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(-1.8f, 0f, 3.1177f, 0f, -0.5236f, 0f));
        ring.m_171599_("ring5",
                CubeListBuilder.m_171558_().m_171514_(55, 13).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(-3.1177f, 0f, 1.8f, 0f, -1.0472f, 0f));
        ring.m_171599_("ring6",
                CubeListBuilder.m_171558_().m_171514_(0, 19).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(-3.6f, 0f, 0f, 0f, -1.5708f, 0f));
        ring.m_171599_("ring7",
                CubeListBuilder.m_171558_().m_171514_(7, 19).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(-3.1177f, 0f, -1.8f, 0f, -2.0944f, 0f));
        ring.m_171599_("ring8",
                CubeListBuilder.m_171558_().m_171514_(14, 19).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(-1.8f, 0f, -3.1177f, 0f, -2.6180f, 0f));
        // At 270° the rotation is 90° − 270° = −180°, −3.1416.
        ring.m_171599_("ring9",
                CubeListBuilder.m_171558_().m_171514_(21, 19).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(0f, 0f, -3.6f, 0f, -3.1416f, 0f));
        ring.m_171599_("ring10",
                CubeListBuilder.m_171558_().m_171514_(28, 19).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(1.8f, 0f, -3.1177f, 0f, -3.6652f, 0f));
        // The last crystal, at 330°, gets 90° − 330° = −240°, −4.1888; one more step would land on
        // ring0 again.
        ring.m_171599_("ring11",
                CubeListBuilder.m_171558_().m_171514_(35, 19).m_171481_(-1f, -0.4f, -0.4f, 2f, 0.8f, 0.8f),
                PartPose.m_171423_(3.1177f, 0f, -1.8f, 0f, -4.1888f, 0f));

        // Wings — children of root so they flap independently of the body.
        root.m_171599_("wing_l",
                CubeListBuilder.m_171558_()
                        // Left wing main bone.
                        .m_171514_(42, 19).m_171481_(0f, -0.5f, -0.3f, 7f, 1f, 0.6f)
                        // Feather 1
                        .m_171514_(5, 13).m_171481_(0.5f, 0.3f, -0.2f, 1.6f, 3.5f, 0.4f)
                        // Feather 2
                        .m_171514_(59, 0).m_171481_(2.1f, 0.3f, -0.2f, 1.6f, 4.4f, 0.4f)
                        // Feather 3
                        .m_171514_(49, 0).m_171481_(3.7f, 0.3f, -0.2f, 1.6f, 5.3f, 0.4f)
                        // Feather tip.
                        .m_171514_(17, 0).m_171481_(5.3f, 0.3f, -0.2f, 1.6f, 6.2f, 0.4f),
                PartPose.m_171423_(1.8f, -17f, 1.5f, 0f, -0.35f, 0.35f));

        // Right wing, mirrored.
        root.m_171599_("wing_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 22).m_171481_(-7f, -0.5f, -0.3f, 7f, 1f, 0.6f)
                        .m_171514_(10, 13).m_171481_(-2.1f, 0.3f, -0.2f, 1.6f, 3.5f, 0.4f)
                        .m_171514_(0, 13).m_171481_(-3.7f, 0.3f, -0.2f, 1.6f, 4.4f, 0.4f)
                        .m_171514_(54, 0).m_171481_(-5.3f, 0.3f, -0.2f, 1.6f, 5.3f, 0.4f)
                        .m_171514_(22, 0).m_171481_(-6.9f, 0.3f, -0.2f, 1.6f, 6.2f, 0.4f),
                PartPose.m_171423_(-1.8f, -17f, 1.5f, 0f, 0.35f, -0.35f));

        // All UV offsets above are laid out on this 64×32 sheet.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_6973_(@NotNull T entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // Every part gets m_233569_ before the += lines below, which is what keeps those additions
        // from piling up frame after frame.
        this.m_142109_().m_171331_().forEach(ModelPart::m_233569_);

        // Adds 0.05 per tick to the 0.7854 rest value, a full turn about every 126 ticks.
        body.f_104204_ += ageInTicks * 0.05f;
        // Bob of ±0.8 with a period near 42 ticks (2π / 0.15).
        body.f_104201_ += Mth.m_14031_(ageInTicks * 0.15f) * 0.8f;

        // Assigned rather than added, so the ring's value is purely time-based: −0.08 per tick,
        // opposite in sign to the body, a full turn about every 79 ticks.
        ring.f_104204_ = -ageInTicks * 0.08f;
        // Same rate as the body bob but 1 rad out of phase and only ±0.6, so ring and body do not
        // rise together.
        ring.f_104201_ += Mth.m_14031_(ageInTicks * 0.15f + 1f) * 0.6f;

        // sweep runs between −0.35 and 0.35 with a period near 18 ticks.
        float sweep = Mth.m_14031_(ageInTicks * 0.35f) * 0.35f;
        // Opposite signs mirror the flap against the rest values of 0.35 and −0.35: at sweep 0.35
        // both wings reach 0, at −0.35 they reach 0.7 and −0.7.
        wingL.f_104205_ += -sweep;
        wingR.f_104205_ += sweep;
    }

}
