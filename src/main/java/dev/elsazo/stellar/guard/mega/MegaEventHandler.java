/*
 * Forge event listeners that link server and player events to MegaGuardManager and GuardAnchor. At
 * the end of each server tick they drive the manager's tick, and they clear its state when the
 * server stops. The player-facing rules they enforce are: sun-marked players cannot heal,
 * non-command teleports near the moon guard are blocked, and anchored players are held within the
 * anchor radius. Protected players also lose flight and elytra gliding, and a shielded VOID guard
 * turns back projectiles. The class holds no state of its own.
 */
package dev.elsazo.stellar.guard.mega;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class MegaEventHandler {

    private MegaEventHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so the manager runs once per server tick rather than twice.
        if (event.phase == TickEvent.Phase.END) MegaGuardManager.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Manager state is dropped when the server stops, so it does not carry into the next
        // server started in the same process.
        MegaGuardManager.clearAll();
    }

    /** sun-marked players cannot heal */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeal(LivingHealEvent event) {
        // HIGHEST priority cancels the heal before lower-priority listeners see it.
        if (event.getEntity() instanceof ServerPlayer player && MegaGuardManager.isSunMarked(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * players near the moon guard cannot teleport
     */
    @SubscribeEvent(priority = EventPriority.HIGH)    
    public static void onTeleport(EntityTeleportEvent event) {
        // teleport and spreadplayers commands still go through
        if (event instanceof EntityTeleportEvent.TeleportCommand || event instanceof EntityTeleportEvent.SpreadPlayersCommand) return;

        // The blocked player gets an aqua message through m_5661_ with the true flag.
        if (event.getEntity() instanceof ServerPlayer player && MegaGuardManager.isNearMoon(player)) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.elsazo.mega.anchored").m_130940_(ChatFormatting.AQUA), true);
        }
    }

    /**
     * keeps anchored players in range, and takes flight and elytra from protected players
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server players is handled, and players for whom m_7500_() is true
        // are skipped entirely.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.m_7500_()) return;
        // The tether is applied every tick, while the flight check below runs every 5 ticks of the
        // player's own tick count.
        clampToAnchor(player);
        if (player.f_19797_ % 5 != 0) return;
        // When either the ability flag f_35935_ or m_21255_() is on and the player is protected,
        // the flag is cleared, the two following calls run, and a gold message is shown.
        if ((player.m_150110_().f_35935_ || player.m_21255_())
                && MegaGuardManager.isProtected(player)) {
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            player.m_36321_();
            player.m_5661_(Component.m_237115_("message.elsazo.mega.no_fly").m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /**
     * tether to the anchor - steer back inside near the edge, teleport as a last resort
     */
    private static void clampToAnchor(ServerPlayer player) {
        // Only horizontal distance counts. Up to 5 blocks the player is free, between 5 and 9 they
        // are steered back, and beyond 9 they are moved to the edge. Returning at 5 or less also
        // keeps dist from being zero in the divisions below.
        Vec3 center = GuardAnchor.getCenter(player.m_20148_());
        if (center == null) return;
        double ox = player.m_20185_() - center.f_82479_;
        double oz = player.m_20189_() - center.f_82481_;
        double dist = Math.sqrt(ox * ox + oz * oz);
        if (dist <= 5.0) return;
        double nx = ox / dist;
        double nz = oz / dist;
        // far outside: put them back on the edge
        if (dist > 9.0) {
            // The player is moved straight back along the same direction onto the 5-block edge,
            // with height kept. Worked example: at 12 blocks they land 5 blocks from centre.
            player.m_6021_(center.f_82479_ + nx * 5.0, player.m_20186_(), center.f_82481_ + nz * 5.0);
            return;
        }
        // near the edge: strip the outward velocity and steer inward
        double steer = Math.min(0.9, 0.25 + (dist - 5.0) * 0.3);
        var motion = player.m_20184_();
        double out = motion.f_82479_ * nx + motion.f_82481_ * nz;
        // Only the outward part of the motion is removed, then the inward push is added. Worked
        // example: motion (0.4, 0) pointing straight out gives out = 0.4, so x = 0.4 − 0.4 − 0.85
        // = −0.85.
        double x = motion.f_82479_ - Math.max(0.0, out) * nx - nx * steer;
        double z = motion.f_82481_ - Math.max(0.0, out) * nz - nz * steer;
        // Upward speed is capped at 0.2, and f_19864_ is set after the velocity write.
        player.m_20334_(x, Math.min(motion.f_82480_, 0.2), z);
        player.f_19864_ = true;
    }

    /** the void shield deflects projectiles, except ultima ones */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        // Only entity hits on a VOID guard with its shield up, on the server, are handled.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof MegaBossEntity boss)
                || boss.getKind() != MegaGuardType.VOID
                || !boss.isVoidShield()
                || !(boss.m_9236_() instanceof ServerLevel level)) return;

        Projectile projectile = event.getProjectile();
        var id = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        // A projectile type whose registry path starts with "ultima" passes through, whatever its
        // namespace. An unregistered type reads as "" and is deflected.
        if ((id == null ? "" : id.m_135815_()).startsWith("ultima")) return;
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        // The projectile skips the guard and flies back at 60% of its speed.
        projectile.m_20256_(projectile.m_20184_().m_82490_(-0.6));
        // The hit is still reported, with a damage source built from the projectile and
        // m_19749_().
        MegaGuardManager.onGuardHurt(level, boss, level.m_269111_().m_269390_(projectile, projectile.m_19749_()));
    }
}
