// Stand-in for Minecraft's HumanoidModel: plain, written from this mod's calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
}
