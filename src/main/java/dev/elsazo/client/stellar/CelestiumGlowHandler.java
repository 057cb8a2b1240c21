/*
 * At the end of each client tick, the handler sets the glowing flag on other players within RANGE.
 * This happens while the local player wears a celestium helmet or TimedOverlay is active.
 * nearbyPlayerIds keeps the ids marked on the previous tick, so players who drop out of the
 * current set have the flag turned off again. hasCelestiumLeggings is a separate query on the
 * local player.
 */
package dev.elsazo.client.stellar;

import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarTier;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class CelestiumGlowHandler {

    private static final double RANGE = 32.0;

    /**
     * Ids glowed on the previous tick; it is only changed inside onClientTick.
     */
    private static final Set<Integer> nearbyPlayerIds = new HashSet<>();

    private CelestiumGlowHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no world or player the set is simply emptied, since there are no entities to turn
        // the flag off on.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            nearbyPlayerIds.clear();
            return;
        }

        boolean canSee = StellarArmorItem.isWearingPiece(mc.f_91074_, EquipmentSlot.HEAD,
                StellarTier.CELESTIUM) || TimedOverlay.isActive();
        Set<Integer> current = new HashSet<>();
        if (canSee) {
            for (Player player : mc.f_91073_.m_6907_()) {
                // Skips the local player, anyone farther than 32 by m_20270_, and any player for
                // which m_5833_ is true.
                if (player == mc.f_91074_ || player.m_20270_(mc.f_91074_) > RANGE || player.m_5833_()) {
                    continue;
                }
                // The flag is only written when it is currently off; the id is still recorded
                // either way, so it is cleared later.
                if (!player.m_146886_()) {
                    player.m_146915_(true);
                }
                current.add(player.m_19879_());
            }
        }

        // Players that left range or visibility lose the glow again
        for (int id : nearbyPlayerIds) {
            // Resolved by id in the current world, so a player who is no longer present is skipped
            // rather than cleared.
            if (!current.contains(id) && mc.f_91073_.m_6815_(id) instanceof Player player) {
                player.m_146915_(false);
            }
        }
        // Replaced rather than merged, so the next tick compares only against this tick's set.
        nearbyPlayerIds.clear();
        nearbyPlayerIds.addAll(current);
    }

    /**
     * Returns false when there is no local player.
     */
    public static boolean hasCelestiumLeggings() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && StellarArmorItem.isWearingPiece(mc.f_91074_, EquipmentSlot.LEGS,
                StellarTier.CELESTIUM);
    }
}
