/*
 * Builds the mega guard's pose each frame: the constructor keeps the root and five named limb
 * parts, and m_6973_ runs m_233569_ on every part, aims the head from yaw and pitch, sets a fixed
 * base pose, then hands the model to a shared PoseAnimator. The animator gets state 1 while the
 * entity beams or channels and 0 otherwise, with CAST tied to state 1 and FLOAT passed alongside,
 * so the animated values are layered on the base pose set just before.
 */
package dev.elsazo.client.stellar.guard;

import dev.elsazo.client.anim.Anim;
import dev.elsazo.client.anim.PoseAnimator;
import dev.elsazo.stellar.guard.mega.MegaEntity;
import dev.elsazo.stellar.guard.mega.MegaKind;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.NotNull;

/** Humanoid model for the mega guard. */
public class MegaGodModel extends HierarchicalModel<MegaEntity> {

    private final ModelPart root, head, rightArm, leftArm, rightLeg, leftLeg;

    /**
     * Each limb is looked up once by name through m_171324_; "body" is driven only by name inside
     * the animations, so it needs no field.
     */
    public MegaGodModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        this.rightArm = root.m_171324_("right_arm");
        this.leftArm = root.m_171324_("left_arm");
        this.rightLeg = root.m_171324_("right_leg");
        this.leftLeg = root.m_171324_("left_leg");
    }

    @Override
    public @NotNull ModelPart m_142109_() {
        return root;
    }

    /**
     * A five-unit loop in which every left-side curve is the negation of its right-side twin, so
     * the limbs sway in mirror image, while the small phase offsets stagger them.
     */
    static final AnimationDefinition FLOAT = Anim.loop(5f)
            // arms float outward, breathing
            .m_232279_("right_arm", Anim.wave(true, 5f, 10, ph -> Anim.v(5.7f * Anim.sin(ph), 0, 3.4f * Anim.sin(ph + 0.3f))))
            .m_232279_("left_arm", Anim.wave(true, 5f, 10, ph -> Anim.v(-5.7f * Anim.sin(ph), 0, -3.4f * Anim.sin(ph + 0.3f))))
            .m_232279_("right_leg", Anim.wave(true, 5f, 10, ph -> Anim.v(4.6f * Anim.sin(ph + 0.2f), 0, 0)))
            .m_232279_("left_leg", Anim.wave(true, 5f, 10, ph -> Anim.v(-4.6f * Anim.sin(ph + 0.2f), 0, 0)))
            .m_232279_("body", Anim.wave(true, 5f, 10, ph -> Anim.v(2f * Anim.sin(ph + 0.4f), 0, 1.5f * Anim.sin(ph))))
            .m_232279_("head", Anim.wave(true, 5f, 10, ph -> Anim.v(2.5f * Anim.sin(ph + 0.1f), 0, 0)))
            .m_232282_();

    /**
     * The arms swing in opposite directions around -63 and -54 and the body and head bob, while
     * both legs take one fixed rotation each, so only the upper body moves during a cast.
     */
    static final AnimationDefinition CAST = Anim.loop(1f)
            .m_232279_("right_arm", Anim.wave(true, 1f, 12, ph -> Anim.v(-63f + 4f * Anim.sin(ph * 3f), 0, -14f)))
            .m_232279_("left_arm", Anim.wave(true, 1f, 12, ph -> Anim.v(-54f - 4f * Anim.sin(ph * 3f), 0, 14f)))
            .m_232279_("body", Anim.wave(true, 1f, 12, ph -> Anim.v(6f + 3f * Anim.sin(ph * 3f), 0, 0)))
            .m_232279_("head", Anim.wave(true, 1f, 12, ph -> Anim.v(5f + 2f * Anim.sin(ph * 3f + 0.2f), 0, 0)))
            // legs held still, one further forward
            .m_232279_("right_leg", Anim.rot(Anim.r(0.0f, 12.0f, 0.0f, 0.0f)))
            .m_232279_("left_leg", Anim.rot(Anim.r(0.0f, 18.0f, 0.0f, 0.0f)))
            .m_232282_();

    /**
     * State 1 maps to CAST and every other state to null; FLOAT is passed separately, and the last
     * function returns 8 for every state.
     */
    private static final PoseAnimator ANIM = new PoseAnimator(
            p -> p == 1 ? CAST : null, FLOAT, p -> 8);

    @Override
    public void m_6973_(@NotNull MegaEntity mega, float limbSwing, float limbAmount, float age, float yaw, float pitch) {
        // Runs before any assignment, so this frame's values start from each part's m_233569_
        // state rather than from the previous frame's pose.
        m_142109_().m_171331_().forEach(ModelPart::m_233569_);
        // 0.017453292 is π/180, turning the yaw and pitch degrees into radians.
        head.f_104204_ = yaw * 0.017453292f;
        head.f_104203_ = pitch * 0.017453292f;
        // Base pose: arms spread outward, legs slightly apart; the animation plays on top of it.
        boolean casting = mega.beamTarget() >= 0 || mega.channelling();
        // the void kind spreads its arms wider
        float outward = mega.kind() == MegaKind.VOID ? 0.55f : 0.4f;
        rightArm.f_104203_ = -0.25f;
        leftArm.f_104203_ = -0.25f;
        // Right and left get opposite signs of outward, for example 0.55 and -0.55 for the void
        // kind, so the arms spread symmetrically.
        rightArm.f_104205_ = outward;
        leftArm.f_104205_ = -outward;
        rightLeg.f_104203_ = 0.35f;
        leftLeg.f_104203_ = 0.2f;
        rightLeg.f_104205_ = 0.06f;
        leftLeg.f_104205_ = -0.06f;
        // A beamTarget of 0 or more, or channelling, gives state 1; a beamTarget of -1 without
        // channelling gives state 0.
        ANIM.apply(this, mega, casting ? 1 : 0, age);
    }
}
