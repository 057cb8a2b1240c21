// Stand-in for Forge's EntityStruckByLightningEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityStruckByLightningEvent extends EntityEvent {
    public EntityStruckByLightningEvent(Entity entity) {
        super(entity);
    }
}
