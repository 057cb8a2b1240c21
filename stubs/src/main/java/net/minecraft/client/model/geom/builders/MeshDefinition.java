// Stand-in for Minecraft's MeshDefinition: plain, written from this mod's calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(PartPose.m_171423_(0, 0, 0, 0, 0, 0));

    public MeshDefinition() {
    }

    /** getRoot */
    public PartDefinition m_171576_() { return root; }
}
