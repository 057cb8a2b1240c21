// Stand-in for Minecraft's PartDefinition: real behaviour, written from this mod's calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    private final PartPose pose;

    PartDefinition(PartPose pose) { this.pose = pose; }

    /** addOrReplaceChild */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        // The cubes are ignored, unlike Minecraft, which keeps them to build the baked part's
        // boxes.
        PartDefinition child = new PartDefinition(pose);
        children.put(name, child);
        return child;
    }

    /** bake */
    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(texWidth, texHeight)));
        ModelPart part = new ModelPart(java.util.List.of(), baked);
        if (pose != null) part.m_171322_(pose);
        return part;
    }
}
