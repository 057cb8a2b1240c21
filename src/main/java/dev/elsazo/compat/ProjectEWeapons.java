/*
 * Runs a static Forge listener on every living-entity attack and cancels it when the target is one
 * of four entity kinds and the damage source carries a fixed damage-type key from the projecte
 * namespace.
 */
package dev.elsazo.compat;

import dev.elsazo.drone.DroneEntity;
import dev.elsazo.stellar.TrainingDummy;
import dev.elsazo.stellar.guard.GuardEntity;
import dev.elsazo.stellar.guard.mega.MegaEntity;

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
 * Cancels ProjectE's {@code player_attack} damage against the mod's own
 * guards, mega guards, drones and training dummies, at HIGHEST priority.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ProjectEWeapons {

    private ProjectEWeapons() {}

    /**
     * Matching is by key only, so no registry lookup is needed; if no source ever uses this key,
     * nothing is cancelled.
     */
    private static final ResourceKey<DamageType> PE_ATTACK =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("projecte", "player_attack"));

    /**
     * Uses instanceof, so subclasses of these four types also match.
     */
    private static boolean ours(Entity e) {
        return e instanceof GuardEntity
                || e instanceof MegaEntity
                || e instanceof DroneEntity
                || e instanceof TrainingDummy;
    }

    /**
     * HIGHEST priority lets the cancellation land before lower-priority listeners handle the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent e) {
        // Target check first; sources aimed at other entities are never inspected.
        if (!ours(e.getEntity())) return;
        if (e.getSource().m_276093_(PE_ATTACK)) e.setCanceled(true);
    }
}
