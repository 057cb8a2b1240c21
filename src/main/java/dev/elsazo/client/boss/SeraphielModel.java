/*
 * Builds the geometry of a winged, haloed boss figure and poses it every frame. createBodyLayer
 * describes the whole part tree in one pass: a body with pauldrons, skirt, cape and head, a head
 * carrying a crown, two rings of segments, a ring of rays and a disc, two arms with a lance on the
 * right one, six wings each with a tip, and six shards under a separate orbit part. The
 * constructor expects a part tree with those same names and caches the pieces it animates,
 * including the wing roots and tips in two parallel arrays. The per-frame override writes a fixed
 * base pose and spins the rings, disc and orbit from a time value that runs faster for an enraged
 * SeraphielEntity. It then passes the model, entity, stage and raw age to a single
 * AnimationController shared by every instance.
 */
package dev.elsazo.client.boss;

import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.client.anim.AnimationController;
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
 * Generic over any Entity, so any entity can be handed in; the Seraphiel-specific speed and stage
 * apply only when the entity is a SeraphielEntity, and every other entity is treated as stage 0 at
 * normal speed.
 */
public class SeraphielModel<T extends Entity> extends HierarchicalModel<T> {

    /**
     * Holds the part passed to the constructor itself, which sits one level above the child named
     * "root"; m_142109_ returns it, and the per-frame pass starts from it.
     */
    private final ModelPart root;
    /**
     * Parent of every cached part except orbit, so every lookup but orbit's passes through it.
     */
    private final ModelPart body;
    /**
     * Receives the look yaw and half the look pitch each frame; the crown, both rings and the disc
     * are its children, so they follow the head.
     */
    private final ModelPart head;
    /**
     * Outer ring pivot with no boxes of its own, only 24 segments and 12 rays as children, so
     * turning or pulsing it moves the whole ring together.
     */
    private final ModelPart halo;
    /**
     * Inner ring pivot with 16 segments, a child of head rather than of halo, so the halo pulse
     * does not reach it; it turns the opposite way to halo and faster (-0.035 against 0.02 per
     * time unit).
     */
    private final ModelPart haloInner;

    /**
     * Cross-shaped disc centred on the same point as both rings; it turns at half the outer ring's
     * rate.
     */
    private final ModelPart sunDisc;
    private final ModelPart skirt;
    /**
     * Its value is added to, not assigned, each frame, so it depends on the pass over all parts
     * that opens the per-frame method.
     */
    private final ModelPart cape;
    /**
     * Child of "root" rather than "body", so body movement does not carry the six shards; it spins
     * four times faster at stage 4.
     */
    private final ModelPart orbit;

    /**
     * The lance is its child, so turning this arm also carries the lance.
     */
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    /**
     * Child of right_arm; it is given 0.25 each frame, the opposite sign of the arm's -0.25.
     */
    private final ModelPart lance;
    /**
     * Wing roots in three pairs from top to bottom, at second pose values -11.6, -8.6 and -5.6; L
     * parts extend toward positive first values and R parts toward negative ones.
     */
    private final ModelPart wingL0, wingR0, wingL1, wingR1, wingL2, wingR2;
    /**
     * Each tip is a child of the root with the same number, attached at the far end of that root's
     * bar (22, 24 or 17 along it), so it follows the root's motion.
     */
    private final ModelPart wingL0Tip, wingR0Tip, wingL1Tip, wingR1Tip, wingL2Tip, wingR2Tip;

    /**
     * Each lookup chain repeats the nesting from createBodyLayer, starting at the child "root".
     * For example, lance is reached through body and right_arm because it was added to rightArm
     * there. Renaming or reparenting a part in createBodyLayer needs the matching chain changed
     * here.
     */
    public SeraphielModel(ModelPart base) {
        this.root = base;

        this.body = base.m_171324_("root").m_171324_("body");
        this.head = base.m_171324_("root").m_171324_("body").m_171324_("head");
        this.halo = base.m_171324_("root").m_171324_("body").m_171324_("head").m_171324_("halo");
        this.haloInner = base.m_171324_("root").m_171324_("body").m_171324_("head").m_171324_("halo_inner");
        this.sunDisc = base.m_171324_("root").m_171324_("body").m_171324_("head").m_171324_("sun_disc");
        this.skirt = base.m_171324_("root").m_171324_("body").m_171324_("skirt");
        this.cape = base.m_171324_("root").m_171324_("body").m_171324_("cape");
        this.orbit = base.m_171324_("root").m_171324_("orbit");
        this.rightArm = base.m_171324_("root").m_171324_("body").m_171324_("right_arm");
        this.leftArm = base.m_171324_("root").m_171324_("body").m_171324_("left_arm");
        this.lance = base.m_171324_("root").m_171324_("body").m_171324_("right_arm").m_171324_("lance");
        this.wingL0 = base.m_171324_("root").m_171324_("body").m_171324_("wing_l0");
        this.wingR0 = base.m_171324_("root").m_171324_("body").m_171324_("wing_r0");
        this.wingL1 = base.m_171324_("root").m_171324_("body").m_171324_("wing_l1");
        this.wingR1 = base.m_171324_("root").m_171324_("body").m_171324_("wing_r1");
        this.wingL2 = base.m_171324_("root").m_171324_("body").m_171324_("wing_l2");
        this.wingR2 = base.m_171324_("root").m_171324_("body").m_171324_("wing_r2");
        // Tips are found under their own root, e.g. wing_l0_tip through wing_l0, matching where
        // createBodyLayer adds them.
        this.wingL0Tip = base.m_171324_("root").m_171324_("body").m_171324_("wing_l0").m_171324_("wing_l0_tip");
        this.wingR0Tip = base.m_171324_("root").m_171324_("body").m_171324_("wing_r0").m_171324_("wing_r0_tip");
        this.wingL1Tip = base.m_171324_("root").m_171324_("body").m_171324_("wing_l1").m_171324_("wing_l1_tip");
        this.wingR1Tip = base.m_171324_("root").m_171324_("body").m_171324_("wing_r1").m_171324_("wing_r1_tip");
        this.wingL2Tip = base.m_171324_("root").m_171324_("body").m_171324_("wing_l2").m_171324_("wing_l2_tip");
        this.wingR2Tip = base.m_171324_("root").m_171324_("body").m_171324_("wing_r2").m_171324_("wing_r2_tip");
        // wingRoots and wingTips are already allocated here because field initializers run before
        // the constructor body, even though they are declared lower in the class. Even indices
        // hold left parts and odd ones right parts, with pairs ordered 0, 1, 2 and each tip at the
        // same index as its root.
        wingRoots[0] = wingL0; wingTips[0] = wingL0Tip;
        wingRoots[1] = wingR0; wingTips[1] = wingR0Tip;
        wingRoots[2] = wingL1; wingTips[2] = wingL1Tip;
        wingRoots[3] = wingR1; wingTips[3] = wingR1Tip;
        wingRoots[4] = wingL2; wingTips[4] = wingL2Tip;
        wingRoots[5] = wingR2; wingTips[5] = wingR2Tip;
    }

    /**
     * Returns the part given to the constructor, which the per-frame method starts its traversal
     * from.
     */
    @Override
    public @NotNull ModelPart m_142109_() {
        return root;
    }

    /**
     * Describes the full part tree in one pass; the names given here are the ones the constructor
     * looks up, and children added to a part move with it. Right-side parts mirror left ones by
     * negating the first pose value and the rotation values that flip across the middle.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition base = mesh.m_171576_();
        // Everything hangs under this single child; its offset of 24 in the second value is the
        // base that body (-18) and orbit (-20) are placed from.
        PartDefinition root = base.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));

        // Carries its own boxes and is the parent of every part except orbit and its shards; it is
        // placed at -18 from root.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
            .m_171514_(205, 0).m_171481_(-4.2f, -12f, -2.4f, 8.4f, 12f, 4.8f)
            .m_171514_(134, 70).m_171481_(-4.7f, -11.8f, -2.9f, 9.4f, 6.2f, 0.6f)
            .m_171514_(14, 99).m_171481_(-3.6f, -5.6f, -2.8f, 7.2f, 2.4f, 0.5f)
            .m_171514_(102, 70).m_171481_(-4.7f, -1.6f, -2.9f, 9.4f, 1.8f, 5.8f)
            .m_171514_(14, 88).m_171481_(-1.3f, -10.2f, -3.4f, 2.6f, 2.6f, 0.6f)
            .m_171514_(200, 104).m_171481_(-2.6f, -12.6f, -2.8f, 5.2f, 1.1f, 0.6f)
            .m_171514_(31, 99).m_171481_(-0.9f, -1.9f, -3.2f, 1.8f, 2.4f, 0.5f),
            PartPose.m_171423_(0f, -18f, 0f, 0f, 0f, 0f));

        // Left shoulder group with a zero pose, so its boxes and spikes sit directly in body
        // space. pauldron_r repeats it mirrored, with each start value becoming -(start + width):
        // 3.3 with width 4.0 gives -7.3, and 3.8 with width 3.6 gives -7.4.
        PartDefinition left = body.m_171599_("pauldron_l", CubeListBuilder.m_171558_()
            .m_171514_(24, 70).m_171481_(3.3f, -13.4f, -3.0f, 4.0f, 2.6f, 6.0f)
            .m_171514_(235, 70).m_171481_(3.8f, -14.4f, -2.4f, 3.6f, 1.2f, 4.8f),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Three spikes in a row at 6.2, -14.2, with third values -1.6, 0 and 1.6; the middle one
        // is longer (2.2 against 1.8), and all share the 0.5 tilt that pauldron_r's spikes negate.
        left.m_171599_("pauldron_l_spike0", CubeListBuilder.m_171558_().m_171514_(37, 99).m_171481_(-0.35f, -1.8f, -0.35f, 0.7f, 1.8f, 0.7f), PartPose.m_171423_(6.2f, -14.2f, -1.6f, 0f, 0f, 0.5f));
        left.m_171599_("pauldron_l_spike1", CubeListBuilder.m_171558_().m_171514_(41, 99).m_171481_(-0.35f, -2.2f, -0.35f, 0.7f, 2.2f, 0.7f), PartPose.m_171423_(6.2f, -14.2f, 0f, 0f, 0f, 0.5f));
        left.m_171599_("pauldron_l_spike2", CubeListBuilder.m_171558_().m_171514_(45, 99).m_171481_(-0.35f, -1.8f, -0.35f, 0.7f, 1.8f, 0.7f), PartPose.m_171423_(6.2f, -14.2f, 1.6f, 0f, 0f, 0.5f));

        PartDefinition right = body.m_171599_("pauldron_r", CubeListBuilder.m_171558_()
            .m_171514_(45, 70).m_171481_(-7.3f, -13.4f, -3.0f, 4.0f, 2.6f, 6.0f)
            .m_171514_(0, 81).m_171481_(-7.4f, -14.4f, -2.4f, 3.6f, 1.2f, 4.8f),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Same spikes as the left set, with the first value and the tilt negated.
        right.m_171599_("pauldron_r_spike0", CubeListBuilder.m_171558_().m_171514_(49, 99).m_171481_(-0.35f, -1.8f, -0.35f, 0.7f, 1.8f, 0.7f), PartPose.m_171423_(-6.2f, -14.2f, -1.6f, 0f, 0f, -0.5f));
        right.m_171599_("pauldron_r_spike1", CubeListBuilder.m_171558_().m_171514_(53, 99).m_171481_(-0.35f, -2.2f, -0.35f, 0.7f, 2.2f, 0.7f), PartPose.m_171423_(-6.2f, -14.2f, 0f, 0f, 0f, -0.5f));
        right.m_171599_("pauldron_r_spike2", CubeListBuilder.m_171558_().m_171514_(57, 99).m_171481_(-0.35f, -1.8f, -0.35f, 0.7f, 1.8f, 0.7f), PartPose.m_171423_(-6.2f, -14.2f, 1.6f, 0f, 0f, -0.5f));

        // Hangs from body at -12 with a slight 0.08 pose rotation; the per-frame method adds 0.06
        // to this part's value each call.
        body.m_171599_("cape", CubeListBuilder.m_171558_()
            .m_171514_(5, 0).m_171481_(-5.6f, 0f, 0f, 11.2f, 29f, 0.6f)
            .m_171514_(61, 99).m_171481_(-6.0f, -0.6f, -0.2f, 12.0f, 1.2f, 1.0f),
            PartPose.m_171423_(0f, -12f, 2.7f, 0.08f, 0f, 0f));

        // Three tiers whose widths step 9.6, 12 and 14.4 from the top down, plus a back panel and
        // three thin front strips; a zero pose keeps it in body space.
        body.m_171599_("skirt", CubeListBuilder.m_171558_()
            .m_171514_(102, 56).m_171481_(-4.8f, 0f, -2.8f, 9.6f, 6f, 5.6f)
            .m_171514_(58, 38).m_171481_(-6.0f, 5f, -3.8f, 12f, 7f, 7.6f)
            .m_171514_(110, 0).m_171481_(-7.2f, 11f, -4.8f, 14.4f, 7.5f, 9.6f)
            .m_171514_(155, 70).m_171481_(-6.2f, 13f, 4.4f, 12.4f, 6f, 1f)
            .m_171514_(159, 0).m_171481_(-1.1f, 0.4f, -3.3f, 2.2f, 17f, 0.3f)
            .m_171514_(226, 38).m_171481_(-4.6f, 1f, -3.0f, 1.2f, 12f, 0.3f)
            .m_171514_(230, 38).m_171481_(3.4f, 1f, -3.0f, 1.2f, 12f, 0.3f),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // Placed at -12.6 within body; the first box is a small neck block and the rest form the
        // head with its side and back plates.
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_()
            .m_171514_(48, 81).m_171481_(-1.5f, -2f, -1.5f, 3f, 2f, 3f)
            .m_171514_(185, 38).m_171481_(-3.5f, -9f, -3.5f, 7f, 7f, 7f)
            .m_171514_(193, 56).m_171481_(-3.9f, -9.6f, -3.9f, 7.8f, 1.8f, 7.8f)
            .m_171514_(99, 38).m_171481_(-3.9f, -8.5f, 2.6f, 7.8f, 13f, 1.6f)
            .m_171514_(234, 38).m_171481_(3.2f, -8f, -3.2f, 1f, 7f, 5.6f)
            .m_171514_(0, 56).m_171481_(-4.2f, -8f, -3.2f, 1f, 7f, 5.6f)
            .m_171514_(213, 104).m_171481_(-3.8f, -8.4f, -3.95f, 7.6f, 0.8f, 0.5f)
            .m_171514_(88, 99).m_171481_(-0.6f, -9.3f, -4.25f, 1.2f, 1.6f, 0.6f),
            PartPose.m_171423_(0f, -12.6f, 0f, 0f, 0f, 0f));

        // Seven crown spikes spread from -3.3 to 3.3 in steps of 1.1. Their lengths rise 1.2, 1.9,
        // 2.6 to 3.4 at the centre and fall again, and the last pose value steps by 0.12 from 0.36
        // to -0.36, so the spikes fan out symmetrically.
        head.m_171599_("crown0", CubeListBuilder.m_171558_().m_171514_(231, 104).m_171481_(-0.3f, -1.2f, -0.3f, 0.6f, 1.2f, 0.6f),
            PartPose.m_171423_(-3.3f, -9.5f, -2.65f, -0.12f, 0f, 0.36f));
        head.m_171599_("crown1", CubeListBuilder.m_171558_().m_171514_(93, 99).m_171481_(-0.3f, -1.9f, -0.3f, 0.6f, 1.9f, 0.6f),
            PartPose.m_171423_(-2.2f, -9.5f, -3.0f, -0.12f, 0f, 0.24f));
        head.m_171599_("crown2", CubeListBuilder.m_171558_().m_171514_(22, 88).m_171481_(-0.3f, -2.6f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(-1.1f, -9.5f, -3.35f, -0.12f, 0f, 0.12f));
        head.m_171599_("crown3", CubeListBuilder.m_171558_().m_171514_(26, 88).m_171481_(-0.3f, -3.4f, -0.3f, 0.6f, 3.4f, 0.6f),
            PartPose.m_171423_(0f, -9.5f, -3.7f, -0.12f, 0f, 0f));
        head.m_171599_("crown4", CubeListBuilder.m_171558_().m_171514_(30, 88).m_171481_(-0.3f, -2.6f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(1.1f, -9.5f, -3.35f, -0.12f, 0f, -0.12f));
        head.m_171599_("crown5", CubeListBuilder.m_171558_().m_171514_(97, 99).m_171481_(-0.3f, -1.9f, -0.3f, 0.6f, 1.9f, 0.6f),
            PartPose.m_171423_(2.2f, -9.5f, -3.0f, -0.12f, 0f, -0.24f));
        head.m_171599_("crown6", CubeListBuilder.m_171558_().m_171514_(235, 104).m_171481_(-0.3f, -1.2f, -0.3f, 0.6f, 1.2f, 0.6f),
            PartPose.m_171423_(3.3f, -9.5f, -2.65f, -0.12f, 0f, -0.36f));

        // A single small cube centred on the head's middle line, at the same -12.6 that places the
        // head within body.
        head.m_171599_("crown_gem", CubeListBuilder.m_171558_().m_171514_(239, 104).m_171481_(-0.45f, -0.45f, -0.45f, 0.9f, 0.9f, 0.9f),
            PartPose.m_171423_(0f, -12.6f, -3.8f, 0f, 0f, 0f));

        // Empty pivot; halo_inner and sun_disc share its -5.5 so all three layers stay concentric,
        // at third values 5.4, 5.8 and 6.4.
        PartDefinition halo = head.m_171599_("halo", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, -5.5f, 5.4f, 0f, 0f, 0f));
        // Twenty-four segments lie on a circle of radius 9.5 around the pivot, with segment k at
        // 15k degrees: k=1 gives 9.5·cos15° = 9.1763 and 9.5·sin15° = 2.4588. The last pose value
        // is 1.5708 + 0.2618k, a quarter turn past each segment's angle, so every segment lies
        // along the circle. The values run past 2π (up to 7.5922) instead of wrapping.
        halo.m_171599_("halo0", CubeListBuilder.m_171558_().m_171514_(101, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(9.5f, 0f, 0f, 0f, 0f, 1.5708f));
        halo.m_171599_("halo1", CubeListBuilder.m_171558_().m_171514_(110, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(9.1763f, 2.4588f, 0f, 0f, 0f, 1.8326f));
        // For k=2: 9.5·cos30° = 8.2272 and 9.5·sin30° = 4.75, turned 1.5708 + 2·0.2618 = 2.0944.
        halo.m_171599_("halo2", CubeListBuilder.m_171558_().m_171514_(119, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(8.2272f, 4.75f, 0f, 0f, 0f, 2.0944f));
        halo.m_171599_("halo3", CubeListBuilder.m_171558_().m_171514_(128, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(6.7175f, 6.7175f, 0f, 0f, 0f, 2.3562f));
        halo.m_171599_("halo4", CubeListBuilder.m_171558_().m_171514_(137, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(4.75f, 8.2272f, 0f, 0f, 0f, 2.6180f));
        halo.m_171599_("halo5", CubeListBuilder.m_171558_().m_171514_(146, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(2.4588f, 9.1763f, 0f, 0f, 0f, 2.8798f));
        // halo6 at 90 degrees sits at 0, 9.5 and turns 3.1416.
        halo.m_171599_("halo6", CubeListBuilder.m_171558_().m_171514_(155, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(0f, 9.5f, 0f, 0f, 0f, 3.1416f));
        halo.m_171599_("halo7", CubeListBuilder.m_171558_().m_171514_(164, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-2.4588f, 9.1763f, 0f, 0f, 0f, 3.4034f));
        halo.m_171599_("halo8", CubeListBuilder.m_171558_().m_171514_(173, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-4.75f, 8.2272f, 0f, 0f, 0f, 3.6652f));
        halo.m_171599_("halo9", CubeListBuilder.m_171558_().m_171514_(182, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-6.7175f, 6.7175f, 0f, 0f, 0f, 3.9270f));
        halo.m_171599_("halo10", CubeListBuilder.m_171558_().m_171514_(191, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-8.2272f, 4.75f, 0f, 0f, 0f, 4.1888f));
        halo.m_171599_("halo11", CubeListBuilder.m_171558_().m_171514_(200, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-9.1763f, 2.4588f, 0f, 0f, 0f, 4.4506f));
        // halo12 lands halfway round the ring at -9.5, 0 with 4.7124.
        halo.m_171599_("halo12", CubeListBuilder.m_171558_().m_171514_(209, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-9.5f, 0f, 0f, 0f, 0f, 4.7124f));
        halo.m_171599_("halo13", CubeListBuilder.m_171558_().m_171514_(218, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-9.1763f, -2.4588f, 0f, 0f, 0f, 4.9742f));
        halo.m_171599_("halo14", CubeListBuilder.m_171558_().m_171514_(227, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-8.2272f, -4.75f, 0f, 0f, 0f, 5.2360f));
        halo.m_171599_("halo15", CubeListBuilder.m_171558_().m_171514_(236, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-6.7175f, -6.7175f, 0f, 0f, 0f, 5.4978f));
        halo.m_171599_("halo16", CubeListBuilder.m_171558_().m_171514_(245, 99).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-4.75f, -8.2272f, 0f, 0f, 0f, 5.7596f));
        halo.m_171599_("halo17", CubeListBuilder.m_171558_().m_171514_(0, 104).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(-2.4588f, -9.1763f, 0f, 0f, 0f, 6.0214f));
        halo.m_171599_("halo18", CubeListBuilder.m_171558_().m_171514_(9, 104).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(0f, -9.5f, 0f, 0f, 0f, 6.2832f));
        halo.m_171599_("halo19", CubeListBuilder.m_171558_().m_171514_(18, 104).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(2.4588f, -9.1763f, 0f, 0f, 0f, 6.5450f));
        halo.m_171599_("halo20", CubeListBuilder.m_171558_().m_171514_(27, 104).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(4.75f, -8.2272f, 0f, 0f, 0f, 6.8068f));
        halo.m_171599_("halo21", CubeListBuilder.m_171558_().m_171514_(36, 104).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(6.7175f, -6.7175f, 0f, 0f, 0f, 7.0686f));
        halo.m_171599_("halo22", CubeListBuilder.m_171558_().m_171514_(45, 104).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(8.2272f, -4.75f, 0f, 0f, 0f, 7.3304f));
        // The last segment, k=23 at 345 degrees, closes the ring beside halo0.
        halo.m_171599_("halo23", CubeListBuilder.m_171558_().m_171514_(54, 104).m_171481_(-1.3f, -0.55f, -0.5f, 2.6f, 1.1f, 1.0f),
            PartPose.m_171423_(9.1763f, -2.4588f, 0f, 0f, 0f, 7.5922f));

        // Twelve rays lie on a wider circle of radius 11.8, every 30 degrees starting at 15, so
        // each falls between halo segments: 11.8·cos15° = 11.3979. Their lengths alternate 4.4 and
        // 2.6, and the 0.2 third value sets them just off the segments' plane.
        halo.m_171599_("ray0", CubeListBuilder.m_171558_().m_171514_(61, 81).m_171481_(-0.3f, -2.2f, -0.3f, 0.6f, 4.4f, 0.6f),
            PartPose.m_171423_(11.3979f, 3.0541f, 0.2f, 0f, 0f, 1.8326f));
        // ray1 at 45 degrees: 11.8·0.7071 = 8.3439 for both of its first two values.
        halo.m_171599_("ray1", CubeListBuilder.m_171558_().m_171514_(34, 88).m_171481_(-0.3f, -1.3f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(8.3439f, 8.3439f, 0.2f, 0f, 0f, 2.3562f));
        halo.m_171599_("ray2", CubeListBuilder.m_171558_().m_171514_(65, 81).m_171481_(-0.3f, -2.2f, -0.3f, 0.6f, 4.4f, 0.6f),
            PartPose.m_171423_(3.0541f, 11.3979f, 0.2f, 0f, 0f, 2.8798f));
        halo.m_171599_("ray3", CubeListBuilder.m_171558_().m_171514_(38, 88).m_171481_(-0.3f, -1.3f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(-3.0541f, 11.3979f, 0.2f, 0f, 0f, 3.4034f));
        halo.m_171599_("ray4", CubeListBuilder.m_171558_().m_171514_(69, 81).m_171481_(-0.3f, -2.2f, -0.3f, 0.6f, 4.4f, 0.6f),
            PartPose.m_171423_(-8.3439f, 8.3439f, 0.2f, 0f, 0f, 3.9270f));
        halo.m_171599_("ray5", CubeListBuilder.m_171558_().m_171514_(42, 88).m_171481_(-0.3f, -1.3f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(-11.3979f, 3.0541f, 0.2f, 0f, 0f, 4.4506f));
        halo.m_171599_("ray6", CubeListBuilder.m_171558_().m_171514_(73, 81).m_171481_(-0.3f, -2.2f, -0.3f, 0.6f, 4.4f, 0.6f),
            PartPose.m_171423_(-11.3979f, -3.0541f, 0.2f, 0f, 0f, 4.9742f));
        halo.m_171599_("ray7", CubeListBuilder.m_171558_().m_171514_(46, 88).m_171481_(-0.3f, -1.3f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(-8.3439f, -8.3439f, 0.2f, 0f, 0f, 5.4978f));
        halo.m_171599_("ray8", CubeListBuilder.m_171558_().m_171514_(77, 81).m_171481_(-0.3f, -2.2f, -0.3f, 0.6f, 4.4f, 0.6f),
            PartPose.m_171423_(-3.0541f, -11.3979f, 0.2f, 0f, 0f, 6.0214f));
        halo.m_171599_("ray9", CubeListBuilder.m_171558_().m_171514_(50, 88).m_171481_(-0.3f, -1.3f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(3.0541f, -11.3979f, 0.2f, 0f, 0f, 6.5450f));
        halo.m_171599_("ray10", CubeListBuilder.m_171558_().m_171514_(81, 81).m_171481_(-0.3f, -2.2f, -0.3f, 0.6f, 4.4f, 0.6f),
            PartPose.m_171423_(8.3439f, -8.3439f, 0.2f, 0f, 0f, 7.0686f));
        // ray11 at 345 degrees carries 7.5922, the same rotation as halo23.
        halo.m_171599_("ray11", CubeListBuilder.m_171558_().m_171514_(54, 88).m_171481_(-0.3f, -1.3f, -0.3f, 0.6f, 2.6f, 0.6f),
            PartPose.m_171423_(11.3979f, -3.0541f, 0.2f, 0f, 0f, 7.5922f));

        // Empty pivot for the inner ring, 0.4 past halo in the third value and turned the opposite
        // way each frame.
        PartDefinition haloInner = head.m_171599_("halo_inner", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, -5.5f, 5.8f, 0f, 0f, 0f));
        // Sixteen segments lie on a circle of radius 6.2, every 22.5 degrees. inner1 sits at
        // 6.2·cos22.5° = 5.7281 and 6.2·sin22.5° = 2.3726, with rotation 1.5708 + 0.3927 = 1.9635,
        // the same quarter turn past its angle as the outer ring.
        haloInner.m_171599_("inner0", CubeListBuilder.m_171558_().m_171514_(244, 104).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(6.2f, 0f, 0f, 0f, 0f, 1.5708f));
        haloInner.m_171599_("inner1", CubeListBuilder.m_171558_().m_171514_(0, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(5.7281f, 2.3726f, 0f, 0f, 0f, 1.9635f));
        haloInner.m_171599_("inner2", CubeListBuilder.m_171558_().m_171514_(8, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(4.3841f, 4.3841f, 0f, 0f, 0f, 2.3562f));
        haloInner.m_171599_("inner3", CubeListBuilder.m_171558_().m_171514_(16, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(2.3726f, 5.7281f, 0f, 0f, 0f, 2.7489f));
        haloInner.m_171599_("inner4", CubeListBuilder.m_171558_().m_171514_(24, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(0f, 6.2f, 0f, 0f, 0f, 3.1416f));
        haloInner.m_171599_("inner5", CubeListBuilder.m_171558_().m_171514_(32, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(-2.3726f, 5.7281f, 0f, 0f, 0f, 3.5343f));
        haloInner.m_171599_("inner6", CubeListBuilder.m_171558_().m_171514_(40, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(-4.3841f, 4.3841f, 0f, 0f, 0f, 3.9270f));
        haloInner.m_171599_("inner7", CubeListBuilder.m_171558_().m_171514_(48, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(-5.7281f, 2.3726f, 0f, 0f, 0f, 4.3197f));
        // inner8 lands opposite inner0, at -6.2, with 4.7124.
        haloInner.m_171599_("inner8", CubeListBuilder.m_171558_().m_171514_(56, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(-6.2f, 0f, 0f, 0f, 0f, 4.7124f));
        haloInner.m_171599_("inner9", CubeListBuilder.m_171558_().m_171514_(64, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(-5.7281f, -2.3726f, 0f, 0f, 0f, 5.1051f));
        haloInner.m_171599_("inner10", CubeListBuilder.m_171558_().m_171514_(72, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(-4.3841f, -4.3841f, 0f, 0f, 0f, 5.4978f));
        haloInner.m_171599_("inner11", CubeListBuilder.m_171558_().m_171514_(80, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(-2.3726f, -5.7281f, 0f, 0f, 0f, 5.8905f));
        haloInner.m_171599_("inner12", CubeListBuilder.m_171558_().m_171514_(88, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(0f, -6.2f, 0f, 0f, 0f, 6.2832f));
        haloInner.m_171599_("inner13", CubeListBuilder.m_171558_().m_171514_(96, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(2.3726f, -5.7281f, 0f, 0f, 0f, 6.6759f));
        haloInner.m_171599_("inner14", CubeListBuilder.m_171558_().m_171514_(104, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(4.3841f, -4.3841f, 0f, 0f, 0f, 7.0686f));
        haloInner.m_171599_("inner15", CubeListBuilder.m_171558_().m_171514_(112, 108).m_171481_(-1.2f, -0.4f, -0.4f, 2.4f, 0.8f, 0.8f),
            PartPose.m_171423_(5.7281f, -2.3726f, 0f, 0f, 0f, 7.4613f));

        // Two crossing 6.4 by 1.2 bars plus a 4 by 4 plate, centred on the same point as both
        // rings.
        head.m_171599_("sun_disc", CubeListBuilder.m_171558_()
            .m_171514_(120, 108).m_171481_(-3.2f, -0.6f, 0f, 6.4f, 1.2f, 0.3f)
            .m_171514_(183, 70).m_171481_(-0.6f, -3.2f, 0f, 1.2f, 6.4f, 0.3f)
            .m_171514_(85, 81).m_171481_(-2.0f, -2.0f, 0.1f, 4.0f, 4.0f, 0.2f),
            PartPose.m_171423_(0f, -5.5f, 6.4f, 0f, 0f, 0f));

        // Sits at -5.9, -11.2 in body and is kept in a variable because the lance is added to it
        // below.
        PartDefinition rightArm = body.m_171599_("right_arm", CubeListBuilder.m_171558_()
            .m_171514_(226, 56).m_171481_(-2.2f, -1.0f, -1.5f, 3.0f, 6.5f, 3.0f)
            .m_171514_(18, 81).m_171481_(-2.4f, 5.4f, -1.8f, 3.4f, 2.0f, 3.6f)
            .m_171514_(15, 56).m_171481_(-3.1f, 4.6f, -2.4f, 4.8f, 7.6f, 4.8f)
            .m_171514_(95, 81).m_171481_(-1.8f, 11.2f, -1.0f, 2.2f, 2.2f, 2.0f),
            PartPose.m_171423_(-5.9f, -11.2f, 0f, 0f, 0f, 0f));

        // Mirror of right_arm: each box start becomes -(start + width), so -2.2 with width 3.0
        // gives -0.8, at the negated pose 5.9.
        body.m_171599_("left_arm", CubeListBuilder.m_171558_()
            .m_171514_(239, 56).m_171481_(-0.8f, -1.0f, -1.5f, 3.0f, 6.5f, 3.0f)
            .m_171514_(33, 81).m_171481_(-1.0f, 5.4f, -1.8f, 3.4f, 2.0f, 3.6f)
            .m_171514_(36, 56).m_171481_(-1.7f, 4.6f, -2.4f, 4.8f, 7.6f, 4.8f)
            .m_171514_(105, 81).m_171481_(-0.4f, 11.2f, -1.0f, 2.2f, 2.2f, 2.0f),
            PartPose.m_171423_(5.9f, -11.2f, 0f, 0f, 0f, 0f));

        // Attached to right_arm at -0.7, 12.2; a long 36 shaft carries guards, a crossbar, two
        // prongs and crossed blades stacked toward its -39 end.
        rightArm.m_171599_("lance", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(-0.5f, -26f, -0.5f, 1f, 36f, 1f)
            .m_171514_(63, 104).m_171481_(-0.75f, -19f, -0.75f, 1.5f, 1.2f, 1.5f)
            .m_171514_(70, 104).m_171481_(-0.75f, 3f, -0.75f, 1.5f, 1.2f, 1.5f)
            .m_171514_(115, 81).m_171481_(-1.2f, 9f, -1.2f, 2.4f, 2.4f, 2.4f)
            .m_171514_(77, 104).m_171481_(-2.6f, -27.2f, -0.7f, 5.2f, 1.4f, 1.4f)
            .m_171514_(58, 88).m_171481_(-3.4f, -28.2f, -0.5f, 1.4f, 2.2f, 1.0f)
            .m_171514_(64, 88).m_171481_(2.0f, -28.2f, -0.5f, 1.4f, 2.2f, 1.0f)
            .m_171514_(172, 56).m_171481_(-1.6f, -37f, -0.35f, 3.2f, 10f, 0.7f)
            .m_171514_(57, 56).m_171481_(-0.35f, -36f, -1.6f, 0.7f, 9f, 3.2f)
            .m_171514_(92, 104).m_171481_(-0.8f, -39f, -0.3f, 1.6f, 2.2f, 0.6f),
            PartPose.m_171423_(-0.7f, 12.2f, 0f, 0f, 0f, 0f));

        // Eight feathers start at 0.8 and advance by 2.5581, so 0.8 + 7·2.5581 = 18.707, and the
        // last one, 2 wide, ends at 20.707 inside the 22-long bar. Feather lengths grow from 6.0
        // to 17.2 in steps of 1.6. Five shorter coverts follow at steps of 3.9286.
        PartDefinition wingL0 = body.m_171599_("wing_l0", CubeListBuilder.m_171558_()
            .m_171514_(70, 88).m_171481_(0f, -1.1f, -0.55f, 22f, 2.2f, 1.1f)
            .m_171514_(187, 70).m_171481_(0.8f, 0.7f, -0.25f, 2.0f, 6.0f, 0.5f)
            .m_171514_(66, 70).m_171481_(3.3581f, 0.7f, -0.25f, 2.0f, 7.6f, 0.5f)
            .m_171514_(0, 70).m_171481_(5.9163f, 0.7f, -0.25f, 2.0f, 9.2f, 0.5f)
            .m_171514_(134, 56).m_171481_(8.4744f, 0.7f, -0.25f, 2.0f, 10.8f, 0.5f)
            .m_171514_(66, 56).m_171481_(11.0326f, 0.7f, -0.25f, 2.0f, 12.4f, 0.5f)
            .m_171514_(119, 38).m_171481_(13.5907f, 0.7f, -0.25f, 2.0f, 14.0f, 0.5f)
            .m_171514_(233, 0).m_171481_(16.1488f, 0.7f, -0.25f, 2.0f, 15.6f, 0.5f)
            .m_171514_(165, 0).m_171481_(18.707f, 0.7f, -0.25f, 2.0f, 17.2f, 0.5f)
            .m_171514_(118, 88).m_171481_(1.6f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(126, 81).m_171481_(5.5286f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(125, 88).m_171481_(9.4571f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(133, 81).m_171481_(13.3857f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(132, 88).m_171481_(17.3143f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f),
            PartPose.m_171423_(2.1f, -11.6f, 2.9f, 0f, -0.28f, -0.95f));

        // Attached at 22, the far end of wing_l0's bar, with a 0.22 bend; its four long feathers
        // are 17, 19.5, 17.5 and 14.
        wingL0.m_171599_("wing_l0_tip", CubeListBuilder.m_171558_()
            .m_171514_(98, 104).m_171481_(0f, -0.9f, -0.45f, 7.0f, 1.8f, 0.9f)
            .m_171514_(171, 0).m_171481_(0.5f, 0.4f, -0.25f, 2.3f, 17.0f, 0.5f)
            .m_171514_(70, 0).m_171481_(2.05f, 0.4f, -0.25f, 2.3f, 19.5f, 0.5f)
            .m_171514_(178, 0).m_171481_(3.6f, 0.4f, -0.25f, 2.3f, 17.5f, 0.5f)
            .m_171514_(125, 38).m_171481_(5.15f, 0.4f, -0.25f, 2.3f, 14.0f, 0.5f),
            PartPose.m_171423_(22f, 0f, 0f, 0f, 0f, 0.22f));

        // Mirrors wing_l0: the bar starts at -22 and each feather start becomes -(start + 2), e.g.
        // 3.3581 gives -5.3581; coverts use -(start + 2.4). The pose negates the 0.28 and 0.95
        // values.
        PartDefinition wingR0 = body.m_171599_("wing_r0", CubeListBuilder.m_171558_()
            .m_171514_(139, 88).m_171481_(-22f, -1.1f, -0.55f, 22f, 2.2f, 1.1f)
            .m_171514_(193, 70).m_171481_(-2.8f, 0.7f, -0.25f, 2.0f, 6.0f, 0.5f)
            .m_171514_(72, 70).m_171481_(-5.3581f, 0.7f, -0.25f, 2.0f, 7.6f, 0.5f)
            .m_171514_(6, 70).m_171481_(-7.9163f, 0.7f, -0.25f, 2.0f, 9.2f, 0.5f)
            .m_171514_(140, 56).m_171481_(-10.4744f, 0.7f, -0.25f, 2.0f, 10.8f, 0.5f)
            .m_171514_(72, 56).m_171481_(-13.0326f, 0.7f, -0.25f, 2.0f, 12.4f, 0.5f)
            .m_171514_(132, 38).m_171481_(-15.5907f, 0.7f, -0.25f, 2.0f, 14.0f, 0.5f)
            .m_171514_(239, 0).m_171481_(-18.1488f, 0.7f, -0.25f, 2.0f, 15.6f, 0.5f)
            .m_171514_(185, 0).m_171481_(-20.707f, 0.7f, -0.25f, 2.0f, 17.2f, 0.5f)
            .m_171514_(187, 88).m_171481_(-4.0f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(140, 81).m_171481_(-7.9286f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(194, 88).m_171481_(-11.8571f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(147, 81).m_171481_(-15.7857f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(201, 88).m_171481_(-19.7143f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f),
            PartPose.m_171423_(-2.1f, -11.6f, 2.9f, 0f, 0.28f, 0.95f));

        // Attached at -22 with -0.22 to match wing_r0's mirrored bar.
        wingR0.m_171599_("wing_r0_tip", CubeListBuilder.m_171558_()
            .m_171514_(115, 104).m_171481_(-7.0f, -0.9f, -0.45f, 7.0f, 1.8f, 0.9f)
            .m_171514_(191, 0).m_171481_(-2.8f, 0.4f, -0.25f, 2.3f, 17.0f, 0.5f)
            .m_171514_(77, 0).m_171481_(-4.35f, 0.4f, -0.25f, 2.3f, 19.5f, 0.5f)
            .m_171514_(198, 0).m_171481_(-5.9f, 0.4f, -0.25f, 2.3f, 17.5f, 0.5f)
            .m_171514_(138, 38).m_171481_(-7.45f, 0.4f, -0.25f, 2.3f, 14.0f, 0.5f),
            PartPose.m_171423_(-22f, 0f, 0f, 0f, 0f, -0.22f));

        // Middle wing with a 24-long bar, feathers every 2.7907 and lengths from 8.5 to 19.7; it
        // is placed at -8.6, 3 from wing_l0's -11.6, with a smaller -0.38 tilt.
        PartDefinition wingL1 = body.m_171599_("wing_l1", CubeListBuilder.m_171558_()
            .m_171514_(0, 94).m_171481_(0f, -1.1f, -0.55f, 24f, 2.2f, 1.1f)
            .m_171514_(78, 70).m_171481_(0.8f, 0.7f, -0.25f, 2.0f, 8.5f, 0.5f)
            .m_171514_(181, 56).m_171481_(3.5907f, 0.7f, -0.25f, 2.0f, 10.1f, 0.5f)
            .m_171514_(78, 56).m_171481_(6.3814f, 0.7f, -0.25f, 2.0f, 11.7f, 0.5f)
            .m_171514_(214, 38).m_171481_(9.1721f, 0.7f, -0.25f, 2.0f, 13.3f, 0.5f)
            .m_171514_(46, 38).m_171481_(11.9628f, 0.7f, -0.25f, 2.0f, 14.9f, 0.5f)
            .m_171514_(245, 0).m_171481_(14.7535f, 0.7f, -0.25f, 2.0f, 16.5f, 0.5f)
            .m_171514_(98, 0).m_171481_(17.5442f, 0.7f, -0.25f, 2.0f, 18.1f, 0.5f)
            .m_171514_(44, 0).m_171481_(20.3349f, 0.7f, -0.25f, 2.0f, 19.7f, 0.5f)
            .m_171514_(52, 94).m_171481_(1.6f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(154, 81).m_171481_(5.8857f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(59, 94).m_171481_(10.1714f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(161, 81).m_171481_(14.4571f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(66, 94).m_171481_(18.7429f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f),
            PartPose.m_171423_(2.1f, -8.6f, 2.9f, 0f, -0.28f, -0.38f));

        // Tip at 24, the end of the longer bar, with feathers 16.5 to 22 long.
        wingL1.m_171599_("wing_l1_tip", CubeListBuilder.m_171558_()
            .m_171514_(132, 104).m_171481_(0f, -0.9f, -0.45f, 7.0f, 1.8f, 0.9f)
            .m_171514_(84, 0).m_171481_(0.5f, 0.4f, -0.25f, 2.3f, 19.5f, 0.5f)
            .m_171514_(30, 0).m_171481_(2.05f, 0.4f, -0.25f, 2.3f, 22.0f, 0.5f)
            .m_171514_(50, 0).m_171481_(3.6f, 0.4f, -0.25f, 2.3f, 20.0f, 0.5f)
            .m_171514_(0, 38).m_171481_(5.15f, 0.4f, -0.25f, 2.3f, 16.5f, 0.5f),
            PartPose.m_171423_(24f, 0f, 0f, 0f, 0f, 0.22f));

        // Mirror of wing_l1, e.g. feather 3.5907 becomes -(3.5907 + 2) = -5.5907.
        PartDefinition wingR1 = body.m_171599_("wing_r1", CubeListBuilder.m_171558_()
            .m_171514_(73, 94).m_171481_(-24f, -1.1f, -0.55f, 24f, 2.2f, 1.1f)
            .m_171514_(84, 70).m_171481_(-2.8f, 0.7f, -0.25f, 2.0f, 8.5f, 0.5f)
            .m_171514_(187, 56).m_171481_(-5.5907f, 0.7f, -0.25f, 2.0f, 10.1f, 0.5f)
            .m_171514_(84, 56).m_171481_(-8.3814f, 0.7f, -0.25f, 2.0f, 11.7f, 0.5f)
            .m_171514_(220, 38).m_171481_(-11.1721f, 0.7f, -0.25f, 2.0f, 13.3f, 0.5f)
            .m_171514_(52, 38).m_171481_(-13.9628f, 0.7f, -0.25f, 2.0f, 14.9f, 0.5f)
            .m_171514_(7, 38).m_171481_(-16.7535f, 0.7f, -0.25f, 2.0f, 16.5f, 0.5f)
            .m_171514_(104, 0).m_171481_(-19.5442f, 0.7f, -0.25f, 2.0f, 18.1f, 0.5f)
            .m_171514_(57, 0).m_171481_(-22.3349f, 0.7f, -0.25f, 2.0f, 19.7f, 0.5f)
            .m_171514_(125, 94).m_171481_(-4.0f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(168, 81).m_171481_(-8.2857f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(132, 94).m_171481_(-12.5714f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(175, 81).m_171481_(-16.8571f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(139, 94).m_171481_(-21.1429f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f),
            PartPose.m_171423_(-2.1f, -8.6f, 2.9f, 0f, 0.28f, 0.38f));

        wingR1.m_171599_("wing_r1_tip", CubeListBuilder.m_171558_()
            .m_171514_(149, 104).m_171481_(-7.0f, -0.9f, -0.45f, 7.0f, 1.8f, 0.9f)
            .m_171514_(91, 0).m_171481_(-2.8f, 0.4f, -0.25f, 2.3f, 19.5f, 0.5f)
            .m_171514_(37, 0).m_171481_(-4.35f, 0.4f, -0.25f, 2.3f, 22.0f, 0.5f)
            .m_171514_(63, 0).m_171481_(-5.9f, 0.4f, -0.25f, 2.3f, 20.0f, 0.5f)
            .m_171514_(13, 38).m_171481_(-7.45f, 0.4f, -0.25f, 2.3f, 16.5f, 0.5f),
            PartPose.m_171423_(-24f, 0f, 0f, 0f, 0f, -0.22f));

        // Lowest and shortest wing: a 17-long bar, feathers every 1.9767 with lengths from 4.5 to
        // 15.7, and a last pose value of 0.18, opposite in sign to wing_l0's and wing_l1's.
        PartDefinition wingL2 = body.m_171599_("wing_l2", CubeListBuilder.m_171558_()
            .m_171514_(146, 94).m_171481_(0f, -1.1f, -0.55f, 17f, 2.2f, 1.1f)
            .m_171514_(182, 81).m_171481_(0.8f, 0.7f, -0.25f, 2.0f, 4.5f, 0.5f)
            .m_171514_(199, 70).m_171481_(2.7767f, 0.7f, -0.25f, 2.0f, 6.1f, 0.5f)
            .m_171514_(90, 70).m_171481_(4.7535f, 0.7f, -0.25f, 2.0f, 7.7f, 0.5f)
            .m_171514_(12, 70).m_171481_(6.7302f, 0.7f, -0.25f, 2.0f, 9.3f, 0.5f)
            .m_171514_(146, 56).m_171481_(8.707f, 0.7f, -0.25f, 2.0f, 10.9f, 0.5f)
            .m_171514_(90, 56).m_171481_(10.6837f, 0.7f, -0.25f, 2.0f, 12.5f, 0.5f)
            .m_171514_(145, 38).m_171481_(12.6605f, 0.7f, -0.25f, 2.0f, 14.1f, 0.5f)
            .m_171514_(20, 38).m_171481_(14.6372f, 0.7f, -0.25f, 2.0f, 15.7f, 0.5f)
            .m_171514_(184, 94).m_171481_(1.6f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(188, 81).m_171481_(4.6357f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(191, 94).m_171481_(7.6714f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(195, 81).m_171481_(10.7071f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(198, 94).m_171481_(13.7429f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f),
            PartPose.m_171423_(2.1f, -5.6f, 2.9f, 0f, -0.28f, 0.18f));

        // Tip at 17 with the same 0.22 bend as the other tips.
        wingL2.m_171599_("wing_l2_tip", CubeListBuilder.m_171558_()
            .m_171514_(166, 104).m_171481_(0f, -0.9f, -0.45f, 7.0f, 1.8f, 0.9f)
            .m_171514_(151, 38).m_171481_(0.5f, 0.4f, -0.25f, 2.3f, 14.0f, 0.5f)
            .m_171514_(26, 38).m_171481_(2.05f, 0.4f, -0.25f, 2.3f, 16.5f, 0.5f)
            .m_171514_(158, 38).m_171481_(3.6f, 0.4f, -0.25f, 2.3f, 14.5f, 0.5f)
            .m_171514_(152, 56).m_171481_(5.15f, 0.4f, -0.25f, 2.3f, 11.0f, 0.5f),
            PartPose.m_171423_(17f, 0f, 0f, 0f, 0f, 0.22f));

        // Mirror of wing_l2, carrying -0.18.
        PartDefinition wingR2 = body.m_171599_("wing_r2", CubeListBuilder.m_171558_()
            .m_171514_(205, 94).m_171481_(-17f, -1.1f, -0.55f, 17f, 2.2f, 1.1f)
            .m_171514_(202, 81).m_171481_(-2.8f, 0.7f, -0.25f, 2.0f, 4.5f, 0.5f)
            .m_171514_(205, 70).m_171481_(-4.7767f, 0.7f, -0.25f, 2.0f, 6.1f, 0.5f)
            .m_171514_(96, 70).m_171481_(-6.7535f, 0.7f, -0.25f, 2.0f, 7.7f, 0.5f)
            .m_171514_(18, 70).m_171481_(-8.7302f, 0.7f, -0.25f, 2.0f, 9.3f, 0.5f)
            .m_171514_(159, 56).m_171481_(-10.707f, 0.7f, -0.25f, 2.0f, 10.9f, 0.5f)
            .m_171514_(96, 56).m_171481_(-12.6837f, 0.7f, -0.25f, 2.0f, 12.5f, 0.5f)
            .m_171514_(165, 38).m_171481_(-14.6605f, 0.7f, -0.25f, 2.0f, 14.1f, 0.5f)
            .m_171514_(33, 38).m_171481_(-16.6372f, 0.7f, -0.25f, 2.0f, 15.7f, 0.5f)
            .m_171514_(243, 94).m_171481_(-4.0f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(208, 81).m_171481_(-7.0357f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(0, 99).m_171481_(-10.0714f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f)
            .m_171514_(215, 81).m_171481_(-13.1071f, 0.4f, -0.75f, 2.4f, 4.0f, 0.5f)
            .m_171514_(7, 99).m_171481_(-16.1429f, 0.4f, -0.75f, 2.4f, 3.2f, 0.5f),
            PartPose.m_171423_(-2.1f, -5.6f, 2.9f, 0f, 0.28f, -0.18f));

        wingR2.m_171599_("wing_r2_tip", CubeListBuilder.m_171558_()
            .m_171514_(183, 104).m_171481_(-7.0f, -0.9f, -0.45f, 7.0f, 1.8f, 0.9f)
            .m_171514_(171, 38).m_171481_(-2.8f, 0.4f, -0.25f, 2.3f, 14.0f, 0.5f)
            .m_171514_(39, 38).m_171481_(-4.35f, 0.4f, -0.25f, 2.3f, 16.5f, 0.5f)
            .m_171514_(178, 38).m_171481_(-5.9f, 0.4f, -0.25f, 2.3f, 14.5f, 0.5f)
            .m_171514_(165, 56).m_171481_(-7.45f, 0.4f, -0.25f, 2.3f, 11.0f, 0.5f),
            PartPose.m_171423_(-17f, 0f, 0f, 0f, 0f, -0.22f));

        // Empty pivot under root, not body, at -20; it is spun each frame and carries all six
        // shards around together.
        PartDefinition orbit = root.m_171599_("orbit", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, -20f, 0f, 0f, 0f, 0f));
        // Six shards lie on a circle of radius 10.5 in the first and third values, 60 degrees
        // apart: shard1 sits at 10.5·cos60° = 5.25 and 10.5·sin60° = 9.0933. Their middle rotation
        // value rises by 1.0472 per shard, the same 60-degree step, and their second values differ
        // from shard to shard.
        orbit.m_171599_("shard0", CubeListBuilder.m_171558_().m_171514_(222, 81).m_171481_(-0.7f, -1.8f, -0.7f, 1.4f, 3.6f, 1.4f).m_171514_(211, 70).m_171481_(-0.35f, -2.8f, -0.35f, 0.7f, 5.6f, 0.7f),
            PartPose.m_171423_(10.5f, 0f, 0f, 0.6f, 0f, 0.785f));
        orbit.m_171599_("shard1", CubeListBuilder.m_171558_().m_171514_(229, 81).m_171481_(-0.7f, -1.8f, -0.7f, 1.4f, 3.6f, 1.4f).m_171514_(215, 70).m_171481_(-0.35f, -2.8f, -0.35f, 0.7f, 5.6f, 0.7f),
            PartPose.m_171423_(5.25f, 1.4875f, 9.0933f, 0.6f, 1.0472f, 0.785f));
        orbit.m_171599_("shard2", CubeListBuilder.m_171558_().m_171514_(236, 81).m_171481_(-0.7f, -1.8f, -0.7f, 1.4f, 3.6f, 1.4f).m_171514_(219, 70).m_171481_(-0.35f, -2.8f, -0.35f, 0.7f, 5.6f, 0.7f),
            PartPose.m_171423_(-5.25f, -0.3833f, 9.0933f, 0.6f, 2.0944f, 0.785f));
        orbit.m_171599_("shard3", CubeListBuilder.m_171558_().m_171514_(243, 81).m_171481_(-0.7f, -1.8f, -0.7f, 1.4f, 3.6f, 1.4f).m_171514_(223, 70).m_171481_(-0.35f, -2.8f, -0.35f, 0.7f, 5.6f, 0.7f),
            PartPose.m_171423_(-10.5f, -1.3887f, 0f, 0.6f, 3.1416f, 0.785f));
        orbit.m_171599_("shard4", CubeListBuilder.m_171558_().m_171514_(0, 88).m_171481_(-0.7f, -1.8f, -0.7f, 1.4f, 3.6f, 1.4f).m_171514_(227, 70).m_171481_(-0.35f, -2.8f, -0.35f, 0.7f, 5.6f, 0.7f),
            PartPose.m_171423_(-5.25f, 0.7412f, -9.0933f, 0.6f, 4.1888f, 0.785f));
        orbit.m_171599_("shard5", CubeListBuilder.m_171558_().m_171514_(7, 88).m_171481_(-0.7f, -1.8f, -0.7f, 1.4f, 3.6f, 1.4f).m_171514_(231, 70).m_171481_(-0.35f, -2.8f, -0.35f, 0.7f, 5.6f, 0.7f),
            PartPose.m_171423_(5.25f, 1.1977f, -9.0933f, 0.6f, 5.2360f, 0.785f));

        // The 256 and 128 passed here bound every integer pair used above; the largest are 245 and
        // 108.
        return LayerDefinition.m_171565_(mesh, 256, 128);
    }

    /**
     * Parallel arrays of the six wing roots and their tips, filled in the constructor at matching
     * indices.
     */
    private final ModelPart[] wingRoots = new ModelPart[6];
    private final ModelPart[] wingTips = new ModelPart[6];

    /**
     * Built once when the class loads and shared by every SeraphielModel, whatever entity type it
     * was created for.
     */
    private static final AnimationController ANIMATION = RealmBossAnimations.createAnimator();

    /**
     * Runs per frame with the entity and its motion values. It first runs the pass over all parts,
     * then writes the fixed and time-driven values, and hands off to ANIMATION last, so that call
     * comes after everything written here.
     */
    @Override
    public void m_6973_(@NotNull T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Applies ModelPart::m_233569_ to every part returned by m_171331_ before anything else is
        // written; the cape line below adds to its value rather than assigning it, so this pass
        // must stay first.
        m_142109_().m_171331_().forEach(ModelPart::m_233569_);

        // A non-Seraphiel entity yields null here, giving stage 0 and the unscaled age as time.
        SeraphielEntity seraphiel = entity instanceof SeraphielEntity boss ? boss : null;
        int stage = seraphiel == null ? 0 : seraphiel.getStage();
        // Enraged bosses run every time-driven motion 1.8 times as fast: at ageInTicks 100, time
        // is 180, so halo gets 3.6 instead of 2.0.
        float time = ageInTicks * (seraphiel != null && seraphiel.isEnraged() ? 1.8f : 1.0f);

        // 0.017453292 is π/180, turning degrees into radians; pitch is then halved, so headPitch
        // 30 gives 30 · 0.017453292 · 0.5 ≈ 0.2618.
        head.f_104204_ = netHeadYaw * 0.017453292f;
        head.f_104203_ = headPitch * 0.017453292f * 0.5f;

        // The two rings turn in opposite directions at different rates; at time 100, halo reaches
        // 2.0 and haloInner reaches -3.5.
        halo.f_104205_ = time * 0.02f;
        haloInner.f_104205_ = -time * 0.035f;
        // The same pulse value is written to both halo fields so they stay equal; it touches only
        // halo and its segments and rays.
        float pulse = 1f + 0.05f * Mth.m_14031_(time * 0.12f);
        halo.f_233553_ = pulse;
        halo.f_233554_ = pulse;

        // The disc turns the same way as halo at half its rate.
        sunDisc.f_104205_ = time * 0.01f;
        // Stage 4 spins the orbit four times faster: time 100 gives 12.0 there, against 3.0 at any
        // other stage.
        orbit.f_104204_ = stage == 4 ? time * 0.12f : time * 0.03f;

        // Adds 0.06 to the cape value left by the opening pass rather than setting it outright.
        cape.f_104203_ += 0.06f;

        // Fixed arm and lance values, rewritten every frame and already in place before
        // ANIMATION.animate runs.
        rightArm.f_104203_ = -0.25f;
        leftArm.f_104203_ = -0.2f;
        leftArm.f_104205_ = -0.15f;
        rightArm.f_104205_ = 0.1f;
        lance.f_104203_ = 0.25f;

        // ANIMATION receives the raw ageInTicks, not the enrage-scaled time used above, along with
        // the stage taken from the entity.
        if (entity != null) {
            ANIMATION.animate(this, entity, stage, ageInTicks);
        }
    }
}
