// Stand-in for Minecraft's ArmorStand: plain, written from this mod's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }
}
