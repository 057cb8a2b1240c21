package dev.elsazo.client.ultima;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dev.elsazo.ultima.ModItems;

/**
 * Registered on the client side only.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class FogEventHandler {
    private static final Random random = new Random();
    // current camera shake offsets
    private static float shakeYaw, shakePitch, shakeRoll;
    /**
     * -1 never matches a real tick, so the first active frame always rolls an offset.
     */
    private static long lastTick = -1;

    private FogEventHandler() {
    }

    private static boolean isEffectActive() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a local player the effect counts as inactive.
        return player != null && player.m_21023_(ModItems.SCARED_EFFECT.get());
    }

    /**
     * Tints the fog almost black while the effect is active.
     */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (isEffectActive()) {
            event.setRed(0.01f);
            event.setGreen(0.0f);
            event.setBlue(0.01f);
        }
    }

    /**
     * Pulls the fog in to 7 blocks while the effect is active.
     */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (isEffectActive()) {
            event.setNearPlaneDistance(0.0f);
            event.setFarPlaneDistance(7.0f);
            // Forge applies the changed distances only when this event is cancelled.
            event.setCanceled(true);
        }
    }

    /**
     * While the effect is active, hides every living entity except the local player
     * and those marked by {@link UltimaRenderer#isMarked}.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // HIGHEST priority lets this cancel run ahead of other listeners.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (isEffectActive() && event.getEntity() != player && !UltimaRenderer.isMarked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Shakes the camera while the effect is active: a random offset renewed on most ticks,
     * plus a steady sine sway.
     */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (!isEffectActive()) {
            // Cleared so a later activation starts with no leftover shake; lastTick is kept.
            shakeYaw = shakePitch = shakeRoll = 0f;
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, tick is 0.
        long tick = minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_();

        // Camera angles are computed every frame, so the random offset is renewed at most once per
        // tick whatever the frame rate.
        if (tick != lastTick) {
            lastTick = tick;

            // a new offset on two of three ticks
            if (random.nextInt(3) != 0) {
                // Offsets span ±1.6, ±1.3 and ±1.0 degrees; on about one tick in three the
                // previous offset is kept.
                shakeYaw = (random.nextFloat() - 0.5f) * 3.2f;
                shakePitch = (random.nextFloat() - 0.5f) * 2.6f;
                shakeRoll = (random.nextFloat() - 0.5f) * 2.0f;
            }
        }

        double time = tick + event.getPartialTick();
        // The sway adds up to ±0.6 to yaw and ±0.5 to pitch; roll gets none.
        float yaw = (float) Math.sin(time * 2.9) * 0.6f;

        event.setYaw(event.getYaw() + shakeYaw + yaw);
        event.setPitch(event.getPitch() + shakePitch + (float) Math.sin(time * 3.7) * 0.5f);
        event.setRoll(event.getRoll() + shakeRoll);
    }
}
