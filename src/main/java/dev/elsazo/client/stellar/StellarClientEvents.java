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

/** Eventos cliente del Celestium: resaltado de jugadores cercanos y consulta de inmunidad al Quake. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class StellarClientEvents {

    private static final double RANGE = 32.0;
    /**
     * Entity ids this handler set glowing on the last tick, so it can unset them later.
     */
    private static final Set<Integer> GLOWING = new HashSet<>();

    private StellarClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // With no world or player the ids would be stale, so they are dropped.
            GLOWING.clear();
            return;
        }

        // Resaltado (wallhack): Celestium en la cabeza o ClientSwordFx.espActive() ➜ brillo local
        // en los jugadores cercanos que no sean espectadores.
        boolean wallhack = StellarArmorItem.isWearing(mc.f_91074_, EquipmentSlot.HEAD, StellarTier.CELESTIUM)
                || ClientSwordFx.espActive();
        Set<Integer> now = new HashSet<>();
        if (wallhack) {
            for (var p : mc.f_91073_.m_6907_()) {
                if (p == mc.f_91074_) continue;
                if (p.m_20270_(mc.f_91074_) > RANGE || p.m_5833_()) continue;
                // Glowing is set locally and only when not already on.
                if (!p.m_146886_()) p.m_146915_(true);
                now.add(p.m_19879_());
            }
        }
        // Players that left range, turned spectator, or whose effect ended are switched back off.
        // Ids no longer resolving to a Player are skipped.
        for (int id : GLOWING) {
            if (!now.contains(id) && mc.f_91073_.m_6815_(id) instanceof Player p)
                p.m_146915_(false);
        }
        GLOWING.clear();
        GLOWING.addAll(now);
    }

    /** ¿Esquiva los zarandeos del Quake? (Celestium en piernas — consulta del cliente). */
    public static boolean quakeImmune() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the answer is false.
        return mc.f_91074_ != null && StellarArmorItem.isWearing(mc.f_91074_, EquipmentSlot.LEGS, StellarTier.CELESTIUM);
    }
}
