// Stand-in for Minecraft's EntityModel: plain, written from this mod's calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.Entity;

/**
 * setupAnim and renderToBuffer do nothing here; in Minecraft both are abstract.
 */
public class EntityModel<T extends Entity> {
    protected EntityModel() {
    }

    /** setupAnim */
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /** renderToBuffer */
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
    }
}
