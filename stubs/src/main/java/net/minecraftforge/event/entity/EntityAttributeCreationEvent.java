// Stand-in for Forge's EntityAttributeCreationEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** Fired on the mod bus: the mod puts the attributes of its entity types. */
public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event {
    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(type, supplier);
    }
}
