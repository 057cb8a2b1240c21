/*
 * Cancels fall events and a fixed set of vanilla game events for any living entity that
 * StellarArmorItem.countStellarPieces reports as wearing at least one stellar piece. Both handlers
 * are static and are registered on the Forge event bus through the class annotation.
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

@Mod.EventBusSubscriber(modid = "elsazo")
public final class ProtectionEventHandler {

    /** Game events that are cancelled when caused by an entity wearing stellar pieces. */
    private static final Set<GameEvent> cancelledEvents = Set.of(
            GameEvent.f_157785_,
            GameEvent.f_157770_,
            GameEvent.f_157784_,
            GameEvent.f_157786_,
            GameEvent.f_157815_,
            GameEvent.f_223705_);

    private ProtectionEventHandler() {}

    /**
     * Cancelling at HIGHEST priority means that later listeners which skip cancelled events never
     * see the fall.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        if (StellarArmorItem.countStellarPieces(event.getEntity()) > 0) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onVibration(VanillaGameEvent event) {
        // The cause must be a living entity and the event must be in cancelledEvents before the
        // armour count is checked, so other events and non-living causes pass through unchanged.
        if (event.getCause() instanceof LivingEntity entity
                && cancelledEvents.contains(event.getVanillaEvent())
                && StellarArmorItem.countStellarPieces(entity) > 0) {
            event.setCanceled(true);
        }
    }
}
