/*
 * Poses the boss model each frame. applyPose first runs a per-part step over the whole tree, then
 * aims the head, sets a fixed arm and leg stance, and finally passes a state number to one shared
 * AnimationController that was built from the cast and walk animations. The entity's charge ticks
 * and special flag pick that state, and its kind only changes the arm roll.
 */
package dev.elsazo.client.stellar.guard;

import dev.elsazo.client.anim.AnimationController;
import dev.elsazo.client.anim.AnimationUtil;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardType;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.NotNull;

public class GuardModel extends HierarchicalModel<MegaBossEntity> {

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    /**
     * Each channel spans the 5-second loop. Paired limbs use equal amplitudes with opposite signs,
     * so they swing in mirror, and the offsets added to time put the legs, body and head out of
     * phase with the arms.
     */
    static final AnimationDefinition WALK_ANIMATION = AnimationUtil.loopingBuilder(5F)
            .m_232279_("right_arm", AnimationUtil.buildChannel(true, 5F, 10, time -> AnimationUtil.newVector3f(5.7F * AnimationUtil.sineWave(time), 0, 3.4F * AnimationUtil.sineWave(time + 0.3F))))
            .m_232279_("left_arm", AnimationUtil.buildChannel(true, 5F, 10, time -> AnimationUtil.newVector3f(-5.7F * AnimationUtil.sineWave(time), 0, -3.4F * AnimationUtil.sineWave(time + 0.3F))))
            .m_232279_("right_leg", AnimationUtil.buildChannel(true, 5F, 10, time -> AnimationUtil.newVector3f(4.6F * AnimationUtil.sineWave(time + 0.2F), 0, 0)))
            .m_232279_("left_leg", AnimationUtil.buildChannel(true, 5F, 10, time -> AnimationUtil.newVector3f(-4.6F * AnimationUtil.sineWave(time + 0.2F), 0, 0)))
            .m_232279_("body", AnimationUtil.buildChannel(true, 5F, 10, time -> AnimationUtil.newVector3f(2F * AnimationUtil.sineWave(time + 0.4F), 0, 1.5F * AnimationUtil.sineWave(time))))
            .m_232279_("head", AnimationUtil.buildChannel(true, 5F, 10, time -> AnimationUtil.newVector3f(2.5F * AnimationUtil.sineWave(time + 0.1F), 0, 0)))
            .m_232282_();

    /**
     * time * 3 gives three wave cycles per 1-second loop. The legs get a single rotation keyframe
     * each, so they don't oscillate.
     */
    static final AnimationDefinition CAST_ANIMATION = AnimationUtil.loopingBuilder(1F)
            .m_232279_("right_arm", AnimationUtil.buildChannel(true, 1F, 12, time -> AnimationUtil.newVector3f(-63F + 4F * AnimationUtil.sineWave(time * 3F), 0, -14F)))
            .m_232279_("left_arm", AnimationUtil.buildChannel(true, 1F, 12, time -> AnimationUtil.newVector3f(-54F - 4F * AnimationUtil.sineWave(time * 3F), 0, 14F)))
            .m_232279_("body", AnimationUtil.buildChannel(true, 1F, 12, time -> AnimationUtil.newVector3f(6F + 3F * AnimationUtil.sineWave(time * 3F), 0, 0)))
            .m_232279_("head", AnimationUtil.buildChannel(true, 1F, 12, time -> AnimationUtil.newVector3f(5F + 2F * AnimationUtil.sineWave(time * 3F + 0.2F), 0, 0)))
            .m_232279_("right_leg", AnimationUtil.rotationChannel(new Keyframe[]{AnimationUtil.rotationKeyframe(0F, 12F, 0F, 0F)}))
            .m_232279_("left_leg", AnimationUtil.rotationChannel(new Keyframe[]{AnimationUtil.rotationKeyframe(0F, 18F, 0F, 0F)}))
            .m_232282_();

    /**
     * Being static, one controller serves every GuardModel. The first function maps state 1 to
     * CAST_ANIMATION and any other state to null, and the third returns 8 for every state.
     */
    private static final AnimationController animator = new AnimationController(
            state -> state == 1 ? CAST_ANIMATION : null, WALK_ANIMATION, state -> 8);

    /**
     * The lookup names are the same strings that the animation channels use; body has a channel
     * but no field here.
     */
    public GuardModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        this.rightArm = root.m_171324_("right_arm");
        this.leftArm = root.m_171324_("left_arm");
        this.rightLeg = root.m_171324_("right_leg");
        this.leftLeg = root.m_171324_("left_leg");
    }

    @NotNull
    public ModelPart m_142109_() {
        return root;
    }

    public void applyPose(@NotNull MegaBossEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Runs m_233569_ on every part from m_171331_ before anything else is set, so this step
        // has to stay first.
        m_142109_().m_171331_().forEach(ModelPart::m_233569_);
        // 0.017453292 is pi/180, which turns degrees into radians; a 90-degree yaw becomes about
        // 1.571.
        head.f_104204_ = netHeadYaw * 0.017453292F;
        head.f_104203_ = headPitch * 0.017453292F;
        // A charge tick count of 0 already counts as casting; only a negative count, together with
        // no special flag, leaves it off.
        boolean casting = entity.getChargeTicks() >= 0 || entity.isSpecialActive();
        // VOID uses the wider roll, and the two arms get it with opposite signs.
        float roll = entity.getKind() == MegaGuardType.VOID ? 0.55F : 0.4F;
        rightArm.f_104203_ = -0.25F;
        leftArm.f_104203_ = -0.25F;
        rightArm.f_104205_ = roll;
        leftArm.f_104205_ = -roll;
        rightLeg.f_104203_ = 0.35F;
        leftLeg.f_104203_ = 0.2F;
        rightLeg.f_104205_ = 0.06F;
        leftLeg.f_104205_ = -0.06F;
        // Casting passes state 1, which the selector turns into CAST_ANIMATION; otherwise 0 is
        // passed, which the selector maps to null.
        animator.animate(this, entity, casting ? 1 : 0, ageInTicks);
    }

    @Override
    public void m_6973_(@NotNull MegaBossEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        applyPose(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
