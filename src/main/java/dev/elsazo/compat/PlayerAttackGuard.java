/*
 * Cancels attacks on four of the mod's entity types when the damage source carries the
 * projecte:player_attack damage type. All other attacks on those entities, and that damage type
 * against any other entity, pass through unchanged.
 */
package dev.elsazo.compat;

import dev.elsazo.drone.ScoutDrone;
import dev.elsazo.stellar.DummyEntity;
import dev.elsazo.stellar.guard.SentryGolem;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cancels ProjectE player-attack damage against the mod's guarded entities.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class PlayerAttackGuard {
    private static final ResourceKey<DamageType> PROJECTE_PLAYER_ATTACK = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("projecte", "player_attack"));

    private PlayerAttackGuard() {}

    /**
     * instanceof also matches subclasses of these four classes.
     */
    private static boolean isGuardedEntity(Entity entity) {
        return entity instanceof SentryGolem
                || entity instanceof MegaBossEntity
                || entity instanceof ScoutDrone
                || entity instanceof DummyEntity;
    }

    /**
     * HIGHEST priority makes this listener run before lower-priority ones, so the event is already
     * cancelled when they receive it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (isGuardedEntity(event.getEntity()) && event.getSource().m_276093_(PROJECTE_PLAYER_ATTACK)) {
            event.setCanceled(true);
        }
    }
}
