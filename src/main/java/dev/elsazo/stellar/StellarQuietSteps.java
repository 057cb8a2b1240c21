/*
 * Cancels falls, and the six game events listed in MOVEMENT, for any living entity wearing at
 * least one stellar armor piece as counted by StellarArmorItem.piecesWorn. The two static handlers
 * share no state. The EventBusSubscriber annotation registers them, so no registration call is
 * needed.
 */
package dev.elsazo.stellar;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While any stellar armor piece is worn, falls are cancelled and movement
 * game events (vibrations) are suppressed.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class StellarQuietSteps {

    private StellarQuietSteps() {
    }

    /**
     * HIGHEST priority makes the cancellation happen before lower-priority listeners handle the
     * fall.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        if (StellarArmorItem.piecesWorn(event.getEntity()) > 0) {
            event.setCanceled(true);
        }
    }

    private static final Set<GameEvent> MOVEMENT = Set.of(
            GameEvent.f_157785_, GameEvent.f_157770_, GameEvent.f_157784_, GameEvent.f_157786_,
            GameEvent.f_157815_, GameEvent.f_223705_);

    @SubscribeEvent
    public static void onVibration(VanillaGameEvent event) {
        // The instanceof test also rejects a null cause, and the armor count is checked last, only
        // for events in MOVEMENT.
        if (event.getCause() instanceof LivingEntity wearer
                && MOVEMENT.contains(event.getVanillaEvent())
                && StellarArmorItem.piecesWorn(wearer) > 0) {
            event.setCanceled(true);
        }
    }
}
