package dev.elsazo.client.ultima;

import dev.elsazo.ultima.UltimaRegistry;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client effects of the Scared effect: near-black fog that closes in at seven
 *  blocks, every living entity but yourself and the reaper hidden, and a
 *  jittering, trembling camera. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class ScaredClient {

    private ScaredClient() {}

    private static boolean scared() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // With no local player yet, this is false, so every handler below does nothing.
        return p != null && p.m_21023_(UltimaRegistry.SCARED.get());
    }

    // Nearly black fog.
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!scared()) return;
        event.setRed(0.01f); event.setGreen(0.0f); event.setBlue(0.01f);
    }

    // Short sight line: the fog ends seven blocks out.
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (!scared()) return;
        event.setNearPlaneDistance(0.0f);
        event.setFarPlaneDistance(7.0f);
        // Forge applies the changed fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    /** Cancels rendering of every living entity except the local player and the
     *  reaper. */
    // HIGHEST priority: beat other mods' Pre handlers so our cancel is never undone.
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        Minecraft mc = Minecraft.m_91087_();
        if (scared() && event.getEntity() != mc.f_91074_
                && !UltimaFx.reaper(event.getEntity())) event.setCanceled(true);
    }

    /** Camera panic: once per game tick there is a two-in-three chance of a new
     *  random yaw/pitch/roll offset, held until the next change, with a steady
     *  sine tremble on top. */
    private static final java.util.Random RNG = new java.util.Random();
    private static float yaw, pitch, roll;
    private static long lastTick = -1;

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Clearing the held offsets means a later bout of Scared does not start from stale values.
        if (!scared()) { roll = pitch = yaw = 0f; return; }
        Minecraft mc = Minecraft.m_91087_();
        // With no level, t stays 0, so a new offset is rolled only once.
        long t = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        // This event fires every frame. Comparing the game time limits rerolls to one per tick.
        if (t != lastTick) {
            lastTick = t;
            // Two in three chances to reroll. Otherwise the previous offset is held for another
            // tick.
            if (RNG.nextInt(3) != 0) {
                // Offsets range up to ±1.6 yaw, ±1.3 pitch and ±1.0 roll.
                yaw = (RNG.nextFloat() - 0.5f) * 3.2f;
                pitch = (RNG.nextFloat() - 0.5f) * 2.6f;
                roll = (RNG.nextFloat() - 0.5f) * 2.0f;
            }
        }
        double s = t + event.getPartialTick();
        // The tremble adds up to ±0.6 to yaw and ±0.5 to pitch. Roll gets no tremble.
        float shake = (float) Math.sin(s * 2.9) * 0.6f;
        event.setYaw(event.getYaw() + yaw + shake);
        event.setPitch(event.getPitch() + pitch + (float) Math.sin(s * 3.7) * 0.5f);
        event.setRoll(event.getRoll() + roll);
    }
}
