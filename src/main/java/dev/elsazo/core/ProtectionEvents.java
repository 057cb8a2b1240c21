package dev.elsazo.core;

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

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.data.PlayerIdentity;

/**
 * Server-side ward enforcement:
 * <ul>
 *   <li><b>Item use</b> — cancels ProjectE item use by players who may not use ward abilities.</li>
 *   <li><b>Attacks</b> — a player, or the player owning a projectile, cannot damage an entity
 *       standing inside a ward that denies them.</li>
 * </ul>
 * Players in cleaning mode are exempt from both.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ProtectionEvents {
    private ProtectionEvents() {}

    /**
     * HIGH priority runs this ahead of NORMAL listeners, so they see the use already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Only server players are checked. Players in cleaning mode are let through before the
        // item is looked up.
        if (!(event.getEntity() instanceof ServerPlayer player) || CleaningMode.isCleaningActive(player)) return;

        // Only items from the ProjectE namespace are restricted.
        ResourceLocation itemId =
                ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        // A null key means the item has no registry entry, and its use is allowed.
        if (itemId != null && itemId.m_135827_().equals("projecte")
                && !WardGuard.canUseWardAbilities(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        // Resolve the responsible entity; for projectiles fall back to the shooter.
        Entity attacker = event.getSource().m_7639_();
        if (attacker == null && event.getSource().m_7640_() instanceof Projectile projectile) {
            attacker = projectile.m_19749_();
        }
        if (!(attacker instanceof ServerPlayer player)) return;
        // Self-damage is never blocked, so a player's own projectile can still hurt them inside a
        // ward that denies them.
        if (player == event.getEntity() || CleaningMode.isCleaningActive(player)) return;

        LivingEntity target = event.getEntity();
        // The ward is looked up at the target's dimension and position, not the attacker's. A shot
        // fired from outside into a ward is still cancelled.
        if (WardGuard.findWardDenyingAttack(player.f_8924_, target.m_9236_().m_46472_(),
                target.m_20185_(), target.m_20189_(), PlayerIdentity.getPlayerUuid(player)) != null) {
            event.setCanceled(true);
        }
    }
}
