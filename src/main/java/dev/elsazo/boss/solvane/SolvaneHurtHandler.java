package dev.elsazo.boss.solvane;

import dev.elsazo.boss.BossType;
import dev.elsazo.boss.RealmBoss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Passes damage taken by fighters in the Celestium realm on to Solvane while she is tithing.
 * Runs at LOWEST priority so the final damage amount is used.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class SolvaneHurtHandler {

    private SolvaneHurtHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !player.m_9236_().m_46472_().equals(BossType.CELESTIUM.realm)) {
            return;
        }
        RealmBoss fight = RealmBoss.getCurrent();
        // Players in the realm who are not fighters of the current Celestium fight are ignored.
        if (fight == null || fight.realm != BossType.CELESTIUM || !fight.isFighter(player.m_20148_())) {
            return;
        }
        if (fight.getBoss(player.m_284548_()) instanceof SolvaneEntity solvane && solvane.isTithing()) {
            // Caps the forwarded amount at m_21223_ plus m_6103_. For example, 30 damage against 8
            // + 4 forwards 12.
            solvane.absorbPlayer(player, Math.min(event.getAmount(), player.m_21223_() + player.m_6103_()));
        }
    }
}
