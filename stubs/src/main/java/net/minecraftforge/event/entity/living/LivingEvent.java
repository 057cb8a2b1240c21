// Stand-in for Forge's LivingEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
    private final LivingEntity livingEntity;

    public LivingEvent(LivingEntity entity) { super(entity); this.livingEntity = entity; }

    @Override public LivingEntity getEntity() { return livingEntity; }
}
