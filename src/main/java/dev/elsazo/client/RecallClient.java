package dev.elsazo.client;

import dev.elsazo.gadget.RecallCrystalItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Narrows the FOV while the recall crystal is being used. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class RecallClient {

    private RecallClient() {
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Leaves the FOV alone when it is not the configured one, so this zoom does not stack on
        // other changes.
        if (!event.usedConfiguredFov()) {
            return;
        }
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return;
        }
        float t = RecallCrystalItem.progress(p, (float) event.getPartialTick());
        if (t > 0) {
            // The FOV shrinks with progress. At t = 0.5 it is about 0.74 of the base, and at t = 1
            // it is 0.2.
            event.setFOV(event.getFOV() * (1.0D - 0.8D * Math.pow(t, 1.6D)));
        }
    }

    /** Stops the local player's use of a recall crystal, if one is in use. */
    public static void stop() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null && p.m_6117_() && p.m_21211_().m_41720_() instanceof RecallCrystalItem) {
            p.m_5810_();
        }
    }
}
