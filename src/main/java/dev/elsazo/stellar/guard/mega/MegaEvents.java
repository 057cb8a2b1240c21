/*
 * Forge event handlers, registered statically for the elsazo mod, that route game events to
 * MegaService. The end of each server tick drives MegaService.tick, and a server stop clears its
 * state. Each server player tick, outside creative, applies the anchor chain every tick and flight
 * denial every fifth tick. Heals of scorched players, non-command teleports of anchored players
 * and projectile hits on a VOID whose orbs are up are cancelled or redirected.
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

/**
 * События для мегасущностей: тик сервиса, запрет хила, телепортов и полёта,
 * цепь к якорю и блок снарядов орбами.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class MegaEvents {
    /**
     * Static handlers only; never instantiated.
     */
    private MegaEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END)
            MegaService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MegaService.clear();
    }

    /**
     * Highest priority so the heal is cancelled before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeal(LivingHealEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && MegaService.scorched(p))
            event.setCanceled(true);
    }

    /** Телепорты заякоренного игрока отменяются; команды /tp и /spreadplayers проходят. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTeleport(EntityTeleportEvent event) {
        // Command teleports are let through and are never checked against the anchor.
        if (event instanceof EntityTeleportEvent.TeleportCommand
            || event instanceof EntityTeleportEvent.SpreadPlayersCommand)
            return;
        if (event.getEntity() instanceof ServerPlayer p) {
            if (MegaService.anchored(p)) {
                event.setCanceled(true);
                p.m_5661_(Component.m_237115_("message.elsazo.mega.anchored").m_130940_(ChatFormatting.AQUA), true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips clients, creative players and the start phase; the chain runs every tick, the
        // flight check every fifth.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.m_7500_())
            return;
        leash(p);
        if (p.f_19797_ % 5 != 0)
            return;

        // Covers both flight and elytra gliding: it turns flight off, pushes abilities to the
        // client and stops gliding.
        if ((p.m_150110_().f_35935_ || p.m_21255_()) && MegaService.noFly(p)) {
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
            p.m_36321_();
            p.m_5661_(Component.m_237115_("message.elsazo.mega.no_fly").m_130940_(ChatFormatting.GOLD), true);
        }
    }

    // ---------- цепь к якорю ----------

    /** Дальше 5 блоков от якоря игрока тянет назад; дальше 9 — переносит на кольцо радиуса 5. */
    private static void leash(ServerPlayer p) {
        // No anchor for this player means no chain.
        Vec3 c = ChainAnchorEntity.centre(p.m_20148_());
        if (c == null)
            return;

        double dx = p.m_20185_() - c.f_82479_;
        double dz = p.m_20189_() - c.f_82481_;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d <= 5.0)
            return;

        // Horizontal only: Y is kept, and nx, nz is the unit vector from the anchor to the player.
        double nx = dx / d, nz = dz / d;
        if (d > 9.0) {
            p.m_6021_(c.f_82479_ + nx * 5.0, p.m_20186_(), c.f_82481_ + nz * 5.0);
            return;
        }
        // Example: at d = 7 the pull is 0.25 + 2 × 0.3 = 0.85; at d = 8.5 it would be 1.3 and is
        // capped at 0.9.
        double pull = Math.min(0.9, 0.25 + (d - 5.0) * 0.3);
        Vec3 v = p.m_20184_();
        // The outward part of the velocity is removed and the pull is added inward; upward speed
        // is capped at 0.2.
        double out = v.f_82479_ * nx + v.f_82481_ * nz;
        double vx = v.f_82479_ - Math.max(0, out) * nx - pull * nx;
        double vz = v.f_82481_ - Math.max(0, out) * nz - pull * nz;
        p.m_20334_(vx, Math.min(v.f_82480_, 0.2), vz);
        // Marks the velocity to be sent to the client, which moves the player locally.
        p.f_19864_ = true;
    }

    // ---------- парирование ----------

    /** Поднятые орбы VOID отражают снаряды, кроме ultima-снарядов. */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        // Only entity hits on a server-side VOID with orbs up are handled.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
            || !(hit.m_82443_() instanceof MegaEntity m) || m.kind() != MegaKind.VOID
            || !m.orbsUp() || !(m.m_9236_() instanceof ServerLevel lvl))
            return;

        Projectile pr = event.getProjectile();
        // A missing registry key becomes "", which is reflected; unlike ultima(), any namespace
        // with an ultima path passes.
        String type = ForgeRegistries.ENTITY_TYPES.getKey(pr.m_6095_()) == null ? ""
            : ForgeRegistries.ENTITY_TYPES.getKey(pr.m_6095_()).m_135815_();
        if (type.startsWith("ultima"))
            return;
        // The projectile passes through the entity and is sent back at 0.6 speed: (1, 0, 0)
        // becomes (-0.6, 0, 0).
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        pr.m_20256_(pr.m_20184_().m_82490_(-0.6));
        MegaService.orbBlock(lvl, m, lvl.m_269111_().m_269390_(pr, pr.m_19749_()));
    }
}
