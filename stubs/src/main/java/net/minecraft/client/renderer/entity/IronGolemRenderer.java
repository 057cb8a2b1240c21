// Stand-in for Minecraft's IronGolemRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;

public class IronGolemRenderer extends MobRenderer<IronGolem, EntityModel<IronGolem>> {
    private static final ResourceLocation GOLEM_LOCATION = new ResourceLocation("textures/entity/iron_golem/iron_golem.png");

    public IronGolemRenderer(EntityRendererProvider.Context context) {
        // The model is empty here; Minecraft bakes it from the iron golem layer.
        super(context, new EntityModel<IronGolem>() {
        }, 0.7F);
    }

    @Override
    public ResourceLocation m_5478_(IronGolem golem) {
        return GOLEM_LOCATION;
    }
}
