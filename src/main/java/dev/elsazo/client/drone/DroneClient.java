/*
 * Client-side drone piloting: while a drone id is linked, movement input is captured and cleared
 * on each input update, then sent once per client tick as a DroneInputPacket with the player's
 * yaw, pitch and a one-tick recall flag. All state lives in static fields shared by the event
 * handlers, and linkedId of zero or more means piloting. link starts a 40-tick grace window, and
 * the link is dropped if the level yields no entity for the id in that time. Each frame copies the
 * player's rotation onto the drone, interaction keys are cancelled, and renderHud draws a hint
 * line and corner brackets.
 */
package dev.elsazo.client.drone;

import com.mojang.blaze3d.platform.InputConstants;

import dev.elsazo.drone.DroneEntity;
import dev.elsazo.network.DroneInputPacket;
import dev.elsazo.network.EmcNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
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

@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class DroneClient {

    /** Recall key for the piloted drone. Bound to R. */
    public static final KeyMapping RECALL = new KeyMapping(
            "key.elsazo.drone_recall", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.elsazo");

    /**
     * Entity id of the piloted drone, or -1 when nothing is linked.
     */
    private static int linkedId = -1;
    /** Ticks to wait for the linked drone to appear before the link is dropped. */
    private static int waitTicks;
    /**
     * Last captured input axes, resent on every client tick while linked.
     */
    private static float forward;
    private static float strafe;
    private static float up;
    /**
     * Set only inside one client tick and cleared after that tick's packet, so a press is reported
     * once.
     */
    private static boolean recall;

    private DroneClient() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(RECALL);
    }

    public static boolean piloting() {
        return linkedId >= 0;
    }

    /** Attach the camera + controls to {@code entityId}; a negative id releases them. */
    public static void link(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        linkedId = entityId;
        // Also reset on release, so a later link always starts with the full 40 ticks.
        waitTicks = 40;
        recall = false;
        // Releasing with a player present hands m_91118_ back to the player.
        if (entityId < 0 && mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
        }
    }

    private static Entity drone() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(linkedId);
    }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!piloting()) {
            return;
        }
        Input in = event.getInput();
        forward = in.f_108567_;
        strafe = in.f_108566_;
        // Yields +1, -1 or 0, and 0 when both flags are set.
        up = (in.f_108572_ ? 1 : 0) - (in.f_108573_ ? 1 : 0);
        // Clearing all eight fields after copying them leaves this event's input empty, so the
        // values reach only the drone.
        in.f_108567_ = 0.0F;
        in.f_108566_ = 0.0F;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || !piloting() || mc.f_91074_ == null) {
            return;
        }
        Entity d = drone();
        if (d == null) {
            // Counts only ticks where the entity is missing: starting from 40, the 40th such tick
            // reaches 0 and releases the link.
            if (--waitTicks <= 0) {
                link(-1);
            }
            return;
        }
        // Re-applied whenever m_91288_ returns something other than the drone, not just once after
        // linking.
        if (mc.m_91288_() != d) {
            mc.m_91118_(d);
        }
        // Loops until m_90859_ returns false, so several queued presses collapse into one recall.
        while (RECALL.m_90859_()) {
            recall = true;
        }
        EmcNetwork.CHANNEL.sendToServer(new DroneInputPacket(
                forward, strafe, up, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(), recall));
        recall = false;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.START || !piloting() || mc.f_91074_ == null) {
            return;
        }
        Entity d = drone();
        // Unlike the tick handler, this needs an actual DroneEntity before writing rotation.
        if (!(d instanceof DroneEntity)) {
            return;
        }
        float yaw = mc.f_91074_.m_146908_();
        float pitch = mc.f_91074_.m_146909_();
        d.m_146922_(yaw);
        // The second fields get the same yaw and pitch, so both slots agree for this frame.
        d.f_19859_ = yaw;
        d.m_146926_(pitch);
        d.f_19860_ = pitch;
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (piloting()) {
            event.setCanceled(true);
            // Stops both the action and the hand swing while piloting.
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the id is reset here, and waitTicks and the captured input keep their values.
        linkedId = -1;
    }

    public static void renderHud(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (!piloting() || mc.f_91066_.f_92062_) {
            return;
        }
        // Hint text takes the recall key's current name as its argument.
        Component line = Component.m_237110_("gui.elsazo.drone.hud", new Object[] { RECALL.m_90863_() });
        int w = mc.f_91062_.m_92852_(line);
        // Box is text width plus 4 px each side, centred: width 320, w 100 gives x 106 to 214 and
        // y 6 to 18, with the text drawn at x 110.
        g.m_280509_(width / 2 - w / 2 - 4, 6, width / 2 + w / 2 + 4, 18, 0x90000000);
        g.m_280614_(mc.f_91062_, line, width / 2 - w / 2, 8, 0xFF62E6FF, false);

        // Eight 1-px bars make four L-shaped corners, each arm running from 4 to 8 px off the
        // screen centre.
        int cx = width / 2;
        int cy = height / 2;
        g.m_280509_(cx - 8, cy - 8, cx - 4, cy - 7, 0xC062E6FF);
        g.m_280509_(cx - 8, cy - 8, cx - 7, cy - 4, 0xC062E6FF);
        g.m_280509_(cx + 4, cy - 8, cx + 8, cy - 7, 0xC062E6FF);
        g.m_280509_(cx + 7, cy - 8, cx + 8, cy - 4, 0xC062E6FF);
        g.m_280509_(cx - 8, cy + 7, cx - 4, cy + 8, 0xC062E6FF);
        g.m_280509_(cx - 8, cy + 4, cx - 7, cy + 8, 0xC062E6FF);
        g.m_280509_(cx + 4, cy + 7, cx + 8, cy + 8, 0xC062E6FF);
        g.m_280509_(cx + 7, cy + 4, cx + 8, cy + 8, 0xC062E6FF);
    }
}
