package dev.elsazo.client.drone;

import com.mojang.blaze3d.platform.InputConstants;

import dev.elsazo.drone.ScoutDrone;
import dev.elsazo.network.DronePacket;
import dev.elsazo.network.NetworkHandler;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side drone-flying driver.
 *
 * While {@link #droneId} is non-negative this client is "inside" the drone:
 * the local camera points at it, the player's own keyboard input is captured
 * and instead streamed to the server as a {@link DronePacket}.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class DroneControl {

    public static final KeyMapping recallKey = new KeyMapping(
            "key.elsazo.drone_recall",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.elsazo");

    /** Entity id of the drone we are flying, or -1 if not flying. */
    private static int droneId = -1;
    /** Grace ticks before bailing out when the entity goes client-side missing. */
    private static int recallTimer = 0;

    private static float forwardImpulse, strafeImpulse, throttle;
    private static boolean actionHeld;

    private DroneControl() {}

    public static void registerRecallKey(RegisterKeyMappingsEvent event) {
        event.register(recallKey);
    }

    public static boolean isControlling() {
        // Any non-negative id means flying, and -1 is the only value used for not flying.
        return droneId >= 0;
    }

    public static void setDroneId(int id) {
        Minecraft mc = Minecraft.m_91087_();
        droneId = id;
        // Every call, including the one that stops flying, restores 40 ticks of grace for a drone
        // that is not yet loaded.
        recallTimer = 40;
        actionHeld = false;
        if (id < 0 && mc.f_91074_ != null) {
            // no longer flying: hand the camera back to the player
            mc.m_91118_(mc.f_91074_);
        }
    }

    private static Entity getDrone() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(droneId);
    }

    // ---- input capture ---------------------------------------------------

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!isControlling()) return;
        Input in = event.getInput();
        forwardImpulse = in.f_108567_;
        strafeImpulse = in.f_108566_;
        // Each key counts as 1, so the result stays within -1 to 1: only the first held gives 1,
        // only the second gives -1, both or neither give 0.
        throttle = (in.f_108572_ ? 1f : 0f) - (in.f_108573_ ? 1f : 0f);
        // keep the player's WASD / jump / sneak away from their own avatar
        in.f_108567_ = 0f;
        in.f_108566_ = 0f;
        in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the END phase is handled, so at most one packet goes out per client tick.
        if (event.phase != TickEvent.Phase.END || !isControlling() || mc.f_91074_ == null) return;

        Entity drone = getDrone();
        // The grace counter only drops on ticks where the drone is missing, and finding the drone
        // does not refill it.
        if (drone == null) {
            // not loaded client-side (yet) — wait a moment, then give up
            if (--recallTimer <= 0) setDroneId(-1);
            return;
        }
        // keep the camera parked on the drone
        if (mc.m_91288_() != drone) mc.m_91118_(drone);

        // consume any queued recall presses
        while (recallKey.m_90859_()) actionHeld = true;

        NetworkHandler.CHANNEL.sendToServer(new DronePacket(strafeImpulse, forwardImpulse, throttle,
                mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(), actionHeld));
        // Cleared after every send so a recall press reaches the server in exactly one packet.
        actionHeld = false;
    }

    /** Copies the player's rotation onto the drone every frame. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs at the START of the frame so the drone is turned before it is drawn.
        if (event.phase != TickEvent.Phase.START || !isControlling() || mc.f_91074_ == null) return;
        Entity drone = getDrone();
        if (!(drone instanceof ScoutDrone)) return;
        float yaw = mc.f_91074_.m_146908_();
        float pitch = mc.f_91074_.m_146909_();
        drone.m_146922_(yaw);
        drone.f_19859_ = yaw;
        drone.m_146926_(pitch);
        drone.f_19860_ = pitch;
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (isControlling()) { // don't break / use blocks while flying
            // Also suppresses the arm swing, not only the block action.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // This clears the id directly, skipping the camera hand-back and the timer reset that
        // setDroneId performs.
        droneId = -1;
    }

    public static void renderHud(ForgeGui gui,
            GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (!isControlling() || mc.f_91066_.f_92062_) return;

        MutableComponent hint = Component.m_237110_("gui.elsazo.drone.hud", new Object[]{recallKey.m_90863_()});
        int w = mc.f_91062_.m_92852_(hint);
        // The box sits 4 pixels wider than the text on each side. With sw 320 and w 100, it spans
        // x 106 to 214 and the text starts at 110.
        g.m_280509_(sw / 2 - w / 2 - 4, 6, sw / 2 + w / 2 + 4, 18, 0x90000000);
        g.m_280614_(mc.f_91062_, hint, sw / 2 - w / 2, 8, 0xFF62E6FF, false);

        // crosshair
        int cx = sw / 2, cy = sh / 2, c = 0xC062E6FF;
        // Four corner brackets, each made of two bars 4 pixels long that sit 4 to 8 pixels from
        // the centre, which leaves the middle empty.
        g.m_280509_(cx - 8, cy - 8, cx - 4, cy - 7, c);
        g.m_280509_(cx - 8, cy - 8, cx - 7, cy - 4, c);
        g.m_280509_(cx + 4, cy - 8, cx + 8, cy - 7, c);
        g.m_280509_(cx + 7, cy - 8, cx + 8, cy - 4, c);
        g.m_280509_(cx - 8, cy + 7, cx - 4, cy + 8, c);
        g.m_280509_(cx - 8, cy + 4, cx - 7, cy + 8, c);
        g.m_280509_(cx + 4, cy + 7, cx + 8, cy + 8, c);
        g.m_280509_(cx + 7, cy + 4, cx + 8, cy + 8, c);
    }
}
