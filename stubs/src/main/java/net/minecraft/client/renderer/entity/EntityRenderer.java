// Stand-in for Minecraft's EntityRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.gui.Font;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** entityRenderDispatcher */
    protected final EntityRenderDispatcher f_114476_ = new EntityRenderDispatcher();
    /** shadowRadius */
    protected float f_114477_;

    /** render */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    /** getTextureLocation */
    public ResourceLocation m_5478_(T entity) {
        // This returns null here, whereas Minecraft's method is abstract.
        return null;
    }

    /** shouldRender */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // This is always false, so nothing is drawn; Minecraft's version tests the frustum.
        return false;
    }

    /** getFont */
    public Font m_114481_() {
        return Minecraft.m_91087_().f_91062_;
    }
}
