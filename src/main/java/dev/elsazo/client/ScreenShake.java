/*
 * Keeps one shared shake in static fields. The shake overloads start or extend it, the client tick
 * counts it down, and the camera-angle event turns it into offsets. Ticks first spend any delay,
 * playing the rumble sound when the delay runs out, and only then decrease remainingTicks, so a
 * shake lasts delay plus duration ticks. While remainingTicks is positive and no delay is pending,
 * each camera update adds sine-based yaw, pitch and roll, scaled by a strength that decays over
 * the shake.
 */
package dev.elsazo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dev.elsazo.client.stellar.CelestiumGlowHandler;
import dev.elsazo.registry.SoundRegistry;

/**
 * Client-only screen shake. It offsets only the rendered camera angles,
 * never the player's real rotation.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class ScreenShake {
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static float intensity;
    private static int duration;
    private static int remainingTicks;
    private static int delayTicks;
    private static float phaseYaw;
    private static float phasePitch;
    private static float phaseRoll;

    private ScreenShake() {
    }

    /** Start or strengthen a shake. Non-positive intensity or duration is a no-op. */
    public static void shake(float newIntensity, int newDuration, int delayTicks) {
        if (newIntensity <= 0.0F || newDuration <= 0) return;
        if (CelestiumGlowHandler.hasCelestiumLeggings()) return;
        startShake(newIntensity, newDuration, delayTicks, 1.0F);
    }

    /**
     * No delay, a cap of 2.0 and no leggings check; the negated comparison also turns away NaN.
     */
    public static void shake(float newIntensity, int newDuration) {
        if (!(newIntensity > 0.0F) || newDuration <= 0) return;
        startShake(newIntensity, newDuration, 0, 2.0F);
    }

    private static void startShake(float newIntensity, int newDuration, int delayTicks,
                                  float maxIntensity) {
        // A weaker request during a stronger shake keeps the current strength, phases and delay.
        // It only makes sure at least half its own duration remains: with 5 ticks left, a 40-tick
        // request leaves 20.
        if (remainingTicks > 0 && Math.min(maxIntensity, newIntensity) < intensity) {
            remainingTicks = Math.max(remainingTicks, newDuration / 2);
            return;
        }
        intensity = Math.min(maxIntensity, newIntensity);
        duration = newDuration;
        remainingTicks = newDuration;
        ScreenShake.delayTicks = Math.max(0, delayTicks);
        // New random phases give each shake a different wave pattern on every axis.
        phaseYaw = RANDOM.m_188501_() * 100.0F;
        phasePitch = RANDOM.m_188501_() * 100.0F;
        phaseRoll = RANDOM.m_188501_() * 100.0F;
        // With a delay, the sound waits until onClientTick brings delayTicks to zero.
        if (ScreenShake.delayTicks == 0) playRumbleSound();
    }

    private static void playRumbleSound() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // Volume never goes below 0.2, and pitch rises with strength, from 0.7 at 1.0 to 0.9 at
        // 2.0. Attenuation NONE keeps the sound at the same loudness regardless of position.
        SimpleSoundInstance rumble = new SimpleSoundInstance(
                SoundRegistry.siegeRumble.get().m_11660_(), SoundSource.BLOCKS,
                Math.max(0.2F, intensity), 0.5F + 0.2F * intensity, RANDOM, false, 0,
                SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
        minecraft.m_91106_().m_120367_(rumble);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and nothing changes while m_91104_() is true.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) return;
        if (delayTicks > 0) {
            delayTicks--;
            if (delayTicks == 0) playRumbleSound();
        } else if (remainingTicks > 0) {
            remainingTicks--;
        }
    }

    private static float intensityAt(float partialTick) {
        if (remainingTicks <= 0 || delayTicks > 0 || duration <= 0) return 0.0F;
        // Strength runs from 2.2 times intensity at the start down to zero, and partialTick
        // smooths it between ticks. For example, intensity 1.0, duration 20 and 10 ticks left give
        // 0.5*0.5*2.2 = 0.55.
        float decay = (remainingTicks - partialTick) / duration;
        // Quadratic falloff from the start of the shake down to zero.
        return intensity * decay * decay * 2.2F;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float amount = intensityAt((float) event.getPartialTick());
        if (amount <= 0.0F) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // Time is f_91073_.m_46467_() plus the partial tick, so the waves advance smoothly between
        // ticks.
        double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        // The weights keep yaw and pitch within ±1 before scaling, and roll within ±0.5 before its
        // extra factor of 0.6.
        float yaw = (float) (Math.sin(time * 1.9D + phaseYaw) * 0.7D +
                Math.sin(time * 4.3D + phasePitch) * 0.3D);
        float pitch = (float) (Math.sin(time * 2.7D + phasePitch) * 0.6D +
                Math.sin(time * 5.1D + phaseRoll) * 0.4D);
        float roll = (float) (Math.sin(time * 1.3D + phaseRoll) * 0.5D);

        event.setYaw(event.getYaw() + yaw * amount);
        event.setPitch(event.getPitch() + pitch * amount);
        event.setRoll(event.getRoll() + roll * amount * 0.6F);
    }
}
