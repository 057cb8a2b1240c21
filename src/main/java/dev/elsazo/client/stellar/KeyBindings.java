/*
 * Declares five key mappings in the key.categories.elsazo category, registered through
 * registerAll, and routes key presses by the main-hand item. onKey handles single presses while no
 * screen is open. Ultima items open their screen, stellar swords cycle or choose arts, and an
 * empty hand toggles stellar armor. A stellar pickaxe toggles power or opens its settings.
 * onClientTick handles a held undo, using undoHeldTicks as a counter that persists across ticks.
 */
package dev.elsazo.client.stellar;

import com.mojang.blaze3d.platform.InputConstants;

import dev.elsazo.client.ultima.UltimaEvents;
import dev.elsazo.network.CelestialArtPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.PickaxeSettingsPacket;
import dev.elsazo.network.StellarTogglePacket;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarPickaxe;
import dev.elsazo.stellar.StellarSword;
import dev.elsazo.ultima.UltimaItem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class KeyBindings {

    public static final KeyMapping POWER_KEY = new KeyMapping("key.elsazo.pickaxe_power",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.elsazo");

    public static final KeyMapping SETTINGS_KEY = new KeyMapping("key.elsazo.pickaxe_settings",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.elsazo");

    public static final KeyMapping ART_KEY = new KeyMapping("key.elsazo.sword_art",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "key.categories.elsazo");

    public static final KeyMapping UNDO_KEY = new KeyMapping("key.elsazo.pickaxe_undo",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.elsazo");

    /**
     * Ticks the undo combination has been held; reset to 0 as soon as any condition fails.
     */
    private static int undoHeldTicks;

    public static final KeyMapping HELP_KEY = new KeyMapping("key.elsazo.help",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.elsazo");

    private KeyBindings() {
    }

    /**
     * Has no subscription annotation, so the keys exist only if the caller passes the registration
     * event here.
     */
    public static void registerAll(RegisterKeyMappingsEvent event) {
        event.register(POWER_KEY);
        event.register(SETTINGS_KEY);
        event.register(ART_KEY);
        event.register(UNDO_KEY);
        event.register(HELP_KEY);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Undo needs a player, no open screen, the undo key down, m_6144_ true and a
        // StellarPickaxe in the main hand.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !UNDO_KEY.m_90857_()
                || !mc.f_91074_.m_6144_()
                || !(mc.f_91074_.m_21205_().m_41720_() instanceof StellarPickaxe)) {
            undoHeldTicks = 0;
            return;
        }
        // Undo once on press, then repeat every 4 ticks after holding for 8
        if (undoHeldTicks == 0 || (undoHeldTicks >= 8 && undoHeldTicks % 4 == 0)) {
            NetworkHandler.CHANNEL.sendToServer(PickaxeSettingsPacket.undo());
        }
        undoHeldTicks++;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only initial presses count; repeats and releases fall through here.
        if (mc.f_91074_ == null || mc.f_91080_ != null || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        // The first matching held-item branch returns, so one key can mean different things
        // depending on the item held.
        if (mc.f_91074_.m_21205_().m_41720_() instanceof UltimaItem) {
            if (SETTINGS_KEY.m_90832_(event.getKey(), event.getScanCode())) {
                UltimaEvents.openUltima(mc.f_91074_.m_21205_());
            }
            return;
        }
        if (mc.f_91074_.m_21205_().m_41720_() instanceof StellarSword sword) {
            if (ART_KEY.m_90832_(event.getKey(), event.getScanCode())) {
                // Sends -1 rather than an art index.
                NetworkHandler.CHANNEL.sendToServer(new CelestialArtPacket(-1));
            } else if (SETTINGS_KEY.m_90832_(event.getKey(), event.getScanCode())
                    && sword.getMaterial().isCelestium()) {
                // Only celestium swords open the selection screen.
                mc.m_91152_(new ArtSelectionScreen(mc.f_91074_.m_21205_()));
            }
            return;
        }
        // Empty main hand, settings key and at least one stellar armor piece worn.
        if (mc.f_91074_.m_21205_().m_41619_()
                && SETTINGS_KEY.m_90832_(event.getKey(), event.getScanCode())
                && StellarArmorItem.countStellarPieces(mc.f_91074_) > 0) {
            NetworkHandler.CHANNEL.sendToServer(StellarTogglePacket.defaults());
            return;
        }
        if (!(mc.f_91074_.m_21205_().m_41720_() instanceof StellarPickaxe)) {
            return;
        }
        if (POWER_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            // Passes the inverse of m_6144_, so the same key sends true or false depending on that
            // state.
            NetworkHandler.CHANNEL.sendToServer(PickaxeSettingsPacket.power(!mc.f_91074_.m_6144_()));
        } else if (SETTINGS_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            mc.m_91152_(new PickaxeSettingsScreen(mc.f_91074_.m_21205_()));
        }
    }
}
