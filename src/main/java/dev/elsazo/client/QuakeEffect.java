/*
 * Shakes the client camera and plays a rumble sound for a timed quake. start and startBoss both
 * pass through begin, which either lengthens a running stronger quake or replaces the static state
 * that all handlers share. The tick handler first counts down the optional delay, playing the
 * rumble when it runs out, and then counts down the remaining ticks. The camera-angle handler
 * turns the remaining ticks into an amplitude and adds layered sine offsets to yaw, pitch and
 * roll.
 */
package dev.elsazo.client;

import dev.elsazo.client.stellar.StellarClientEvents;
import dev.elsazo.registry.ModSounds;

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

/** Ground-shake render feedback, entirely client-side. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class QuakeEffect {

    private static final RandomSource RNG = RandomSource.m_216327_();

    private static float strength;
    private static int total;
    private static int left;
    private static int delay;
    private static float seedA;
    private static float seedB;
    private static float seedC;

    private QuakeEffect() {
    }

    /** Starts an ordinary quake, unless the player is immune to it. */
    public static void start(float s, int ticks, int delayTicks) {
        if (s <= 0 || ticks <= 0 || StellarClientEvents.quakeImmune()) {
            return;
        }
        begin(s, ticks, delayTicks, 1.0F);
    }

    /** Starts a boss quake, which may be twice as strong and ignores immunity. */
    public static void startBoss(float s, int ticks) {
        // Written as !(s > 0) so that a NaN strength is also rejected.
        if (!(s > 0) || ticks <= 0) return;
        begin(s, ticks, 0, 2.0F);
    }

    private static void begin(float s, int ticks, int delayTicks, float cap) {
        // Example: a running quake has strength 0.8 and 10 ticks left. An ordinary start with
        // s=0.5 and 40 ticks only raises left to max(10, 20)=20, while s=1.5 is capped to 1.0,
        // which is not below 0.8, so it replaces the running quake.
        if (left > 0 && Math.min(cap, s) < strength) {
            left = Math.max(left, ticks / 2); // a smaller event never shortens a larger one
            return;
        }
        // The cap bounds strength at 1.0 for ordinary quakes and 2.0 for boss quakes, so a boss
        // call with s=3 stores 2.
        strength = Math.min(cap, s);
        total = ticks;
        left = ticks;
        // A negative delay is treated as no delay.
        delay = Math.max(0, delayTicks);
        // Random phase offsets, so each quake's sine pattern starts at a different point.
        seedA = RNG.m_188501_() * 100.0F;
        seedB = RNG.m_188501_() * 100.0F;
        seedC = RNG.m_188501_() * 100.0F;
        // With a delay, the tick handler plays the rumble once the delay reaches zero.
        if (delay == 0) {
            rumble();
        }
    }

    private static void rumble() {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded, no sound is played.
        if (mc.f_91073_ == null) {
            return;
        }
        // Volume is never below 0.2, and pitch rises with strength: 0.7 at strength 1 and 0.9 at
        // strength 2. Attenuation NONE keeps the volume independent of position.
        SoundInstance rumble = new SimpleSoundInstance(ModSounds.SIEGE_RUMBLE.get().m_11660_(),
                SoundSource.BLOCKS, Math.max(0.2F, strength), 0.5F + 0.2F * strength,
                RNG, false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
        mc.m_91106_().m_120367_(rumble);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        // The delay is used up before any quake tick counts. Delay 5 with 20 ticks plays the
        // rumble on the fifth tick, then shakes for the next 20.
        if (delay > 0) {
            if (--delay == 0) {
                rumble();
            }
            return;
        }
        if (left > 0) {
            left--;
        }
    }

    /** Shake amplitude; 0 while delayed or at rest, fading out as the quake runs out. */
    private static float amplitude(float partial) {
        if (left <= 0 || delay > 0 || total <= 0) {
            return 0.0F;
        }
        // partial smooths the fade between ticks: left 10, total 40 and partial 0.5 give t=0.2375.
        float t = (left - partial) / total;       // 1 -> 0 as the quake runs out
        // The peak is strength*2.2 degrees, so 2.2 for an ordinary quake at full strength.
        return strength * t * t * 2.2F;           // ease out hard, so it dies cleanly
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float amp = amplitude((float) event.getPartialTick());
        if (amp <= 0.0F) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Overlapping sines so the shake never looks regular.
        double time = mc.f_91073_.m_46467_() + event.getPartialTick();
        // The weights of each sine pair sum to 1, so yaw and pitch stay within ±amp and roll
        // within ±0.3·amp.
        float yaw = (float) (Math.sin(time * 1.9D + seedA) * 0.7D + Math.sin(time * 4.3D + seedB) * 0.3D);
        float pitch = (float) (Math.sin(time * 2.7D + seedB) * 0.6D + Math.sin(time * 5.1D + seedC) * 0.4D);
        float roll = (float) (Math.sin(time * 1.3D + seedC) * 0.5D);
        event.setYaw(event.getYaw() + yaw * amp);
        event.setPitch(event.getPitch() + pitch * amp);
        event.setRoll(event.getRoll() + roll * amp * 0.6F);
    }
}
