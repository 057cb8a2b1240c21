// Stand-in for Minecraft's ItemRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
    /** renderStatic: drawing does nothing here */
    public void m_269128_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext context, int light, int overlay,
                          com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers,
                          net.minecraft.world.level.Level level, int seed) {
    }
}
