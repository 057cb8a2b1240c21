/*
 * Listens for player hurt events and keeps only fighters of the active Celestium event standing in
 * that realm. For those, it hands a capped damage amount to the Solvane boss whenever its tithe()
 * reports true.
 */
package dev.elsazo.boss.solvane;

import dev.elsazo.boss.BossKind;
import dev.elsazo.boss.RealmEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Feeds damage taken by Celestium fighters into Solvane's Tithe; runs at LOWEST so it sees the amount
 *  after other handlers have run. */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class SolvaneEvents {

    private SolvaneEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_9236_().m_46472_().equals(BossKind.CELESTIUM.realm)) return;
        RealmEvent ev = RealmEvent.active();
        if (ev == null || ev.kind != BossKind.CELESTIUM || !ev.isFighter(player.m_20148_())) return;

        // The amount is capped at health plus m_6103_: a 20-point hit on a player with 6 health
        // and 4 from m_6103_ feeds 10.
        if (ev.boss(player.m_284548_()) instanceof SolvaneEntity s && s.tithe())
            s.tithe(player, Math.min(event.getAmount(), player.m_21223_() + player.m_6103_()));
    }
}
