package dev.elsazo.core;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.data.Identity;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ward rules for players: blocks the use of ProjectE items where the ward forbids it, and cancels
 * attacks on entities standing inside a ward the attacker may not attack in.
 *
 * <p>The attacker's UUID is read fresh at every event, never cached.</p>
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class AbilityWardRules {

    private AbilityWardRules() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Only server players are checked, so every other entity's item use passes through.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (CleaningMode.isCleaningActive(player)) return; // cleaning mode bypasses ward rules
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        // Only items registered under the "projecte" namespace are affected. An item with no
        // registry key is let through.
        if (id == null || !id.m_135827_().equals("projecte")) return;
        if (!WardService.mayUseAbility(player)) event.setCanceled(true);
    }

    /**
     * Cancels damage a player deals, directly or through a projectile, to an entity standing where a ward
     * blocks that player's attacks.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        Entity src = event.getSource().m_7639_();
        // Projectiles without an attributed attacker: fall back to the projectile's owner.
        if (src == null && event.getSource().m_7640_() instanceof Projectile p) {
            // A projectile with no owner leaves src null and the attack is allowed.
            src = p.m_19749_();
        }
        if (!(src instanceof ServerPlayer attacker)) return;
        // A player hitting themselves is never judged by the ward.
        if (attacker == target) return; // self-damage is never blocked
        if (CleaningMode.isCleaningActive(attacker)) return;
        UUID uuid = Identity.uuid(attacker);
        // The ward is looked up at the target's dimension and position, not the attacker's. Firing
        // into a ward from outside it is still blocked.
        if (WardService.attackBlockedAt(attacker.f_8924_, target.m_9236_().m_46472_(),
                target.m_20185_(), target.m_20189_(), uuid) != null) {
            event.setCanceled(true);
        }
    }
}
