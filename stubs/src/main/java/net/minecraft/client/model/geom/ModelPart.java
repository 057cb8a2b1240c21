// Stand-in for Minecraft's ModelPart: plain, written from this mod's calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    private float x, z;
    public float f_104201_;
    public float f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1.0F, f_233554_ = 1.0F;
    private float zScale = 1.0F;
    public boolean f_104207_ = true;
    private PartPose initialPose = PartPose.m_171423_(0, 0, 0, 0, 0, 0);
    private final Map<String, ModelPart> children;

    /**
     * The cubes are dropped, so nothing can be drawn; Minecraft's part keeps them.
     */
    public ModelPart(List<?> cubes, Map<String, ModelPart> children) {
        this.children = children;
    }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** getAllParts */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** loadPose */
    public void m_171322_(PartPose pose) {
        x = pose.x; f_104201_ = pose.y; z = pose.z;
        f_104203_ = pose.xRot; f_104204_ = pose.yRot; f_104205_ = pose.zRot;
        f_233553_ = 1.0F; f_233554_ = 1.0F; zScale = 1.0F;
        // This also sets the reset pose, unlike Minecraft, where only setInitialPose does that.
        initialPose = pose;
    }

    /** resetPose */
    public void m_233569_() { m_171322_(initialPose); }

    /** render */
    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
    }
}
