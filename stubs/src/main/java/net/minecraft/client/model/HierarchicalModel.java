// Stand-in for Minecraft's HierarchicalModel: plain, written from this mod's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public HierarchicalModel() {
    }

    /** root */
    public ModelPart m_142109_() {
        return null;
    }
}
