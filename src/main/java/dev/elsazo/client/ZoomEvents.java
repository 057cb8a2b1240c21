/*
 * Narrows the field of view while RecallCrystal reports charge progress for the local player.
 * stopAiming calls m_5810_ on the player when m_6117_ is true and m_21211_().m_41720_() is a
 * RecallCrystal.
 */
package dev.elsazo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dev.elsazo.gadget.RecallCrystal;

@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class ZoomEvents {
    private ZoomEvents() {
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Only zoom when the FOV comes from the configured setting.
        if (!event.usedConfiguredFov()) return;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        float progress = RecallCrystal.getChargeProgress(player, (float) event.getPartialTick());
        // The factor 1-0.8*progress^1.6 starts gently: progress 0.5 keeps about 74% of the field
        // of view, and progress 1.0 keeps 20%.
        if (progress > 0.0F) {
            event.setFOV(event.getFOV() * (1.0D - 0.8D * Math.pow(progress, 1.6D)));
        }
    }

    public static void stopAiming() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.m_6117_() &&
                player.m_21211_().m_41720_() instanceof RecallCrystal) {
            player.m_5810_();
        }
    }
}
