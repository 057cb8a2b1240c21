package dev.elsazo.client.stellar;

import com.mojang.blaze3d.platform.InputConstants;

import dev.elsazo.client.ultima.UltimaClient;
import dev.elsazo.network.ArmorSettingsUpdatePacket;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.network.PickaxePacket;
import dev.elsazo.network.SwordArtPacket;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarPickaxeItem;
import dev.elsazo.stellar.StellarSwordItem;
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

/**
 * Stellar weapon key bindings.
 *
 * <p><b>Pickaxe</b>: Power engage/disengage, block-grid settings, and the sneak-hold undo of your own placements.</p>
 *
 * <p><b>Sword</b>: Sword Art cycling, and the Sword Art picker on the settings key for Celestium-tier swords.</p>
 *
 * <p>The settings key also opens the Ultima blade mode menu, and with an empty hand the Stellar armour settings.</p>
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class StellarKeys {

    /**
     * Defaults are keysym codes and players can rebind them; nothing here depends on these
     * particular values.
     */
    public static final KeyMapping POWER = new KeyMapping("key.elsazo.pickaxe_power",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 86, "key.categories.elsazo");
    /**
     * SETTINGS is shared by the Ultima, sword, empty-hand and pickaxe branches, and the check
     * order in onKey decides which one wins.
     */
    public static final KeyMapping SETTINGS = new KeyMapping("key.elsazo.pickaxe_settings",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 71, "key.categories.elsazo");
    /** Pickaxe: hold while sneaking to undo your own recently-placed blocks. Tapped, fires one undo; held, repeats (see {@link #undoHeld}). */
    public static final KeyMapping UNDO = new KeyMapping("key.elsazo.pickaxe_undo",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 90, "key.categories.elsazo");
    /** Sword: cycle to the next Sword Art. */
    public static final KeyMapping ART = new KeyMapping("key.elsazo.sword_art",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 67, "key.categories.elsazo");
    public static final KeyMapping HELP = new KeyMapping("key.elsazo.help",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 72, "key.categories.elsazo");

    /** Ticks the undo key has been continuously held; a fresh press acts at once, a hold repeats on a slow beat. */
    private static int undoHeld;

    private StellarKeys() {
    }

    /**
     * Not annotated, so this class's subscriber does not pick it up; without a call here the
     * bindings never appear.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(POWER);
        event.register(SETTINGS);
        event.register(ART);
        event.register(UNDO);
        event.register(HELP);
    }

    /** While the undo key is held while sneaking with a Stellar Pickaxe, repeat the undo so holding walks your recent blocks back. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in two phases; counting only END keeps undoHeld at one step per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Any break in the hold, such as opening a screen, standing up or switching items, resets
        // the counter so the next press fires at once.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !UNDO.m_90857_() || !mc.f_91074_.m_6144_()
                || !(mc.f_91074_.m_21205_().m_41720_() instanceof StellarPickaxeItem)) {
            undoHeld = 0;
            return;
        }
        // Fire on the first tick of a hold, then auto-repeat every 4 ticks once held for 8 ticks.
        if (undoHeld == 0 || (undoHeld >= 8 && undoHeld % 4 == 0)) EmcNetwork.CHANNEL.sendToServer(PickaxePacket.undo());
        undoHeld++;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Action 1 is a key press.
        if (mc.f_91074_ == null || mc.f_91080_ != null || event.getAction() != 1) return;
        // Ultima Weapon: open the per-mode menu for the main-hand blade on the settings key.
        if (mc.f_91074_.m_21205_().m_41720_() instanceof UltimaItem) {
            if (SETTINGS.m_90832_(event.getKey(), event.getScanCode())) {
                UltimaClient.openModeMenu(mc.f_91074_.m_21205_());
            }
            return;
        }
        // Stellar Sword: cycle Sword Arts, and open the art picker on the settings key for the Celestium tier.
        if (mc.f_91074_.m_21205_().m_41720_() instanceof StellarSwordItem sword) {
            // Sends -1 rather than an art index; SwordArtScreen sends 0 or 1.
            if (ART.m_90832_(event.getKey(), event.getScanCode())) EmcNetwork.CHANNEL.sendToServer(new SwordArtPacket(-1));
            else if (SETTINGS.m_90832_(event.getKey(), event.getScanCode()) && sword.tier().isCelestium())
                mc.m_91152_(new SwordArtScreen(mc.f_91074_.m_21205_()));
            return;
        }
        // Empty hand: the settings key opens the Stellar Armour settings if any Stellar armour is worn.
        if (mc.f_91074_.m_21205_().m_41619_() && SETTINGS.m_90832_(event.getKey(), event.getScanCode())
                && StellarArmorItem.piecesWorn(mc.f_91074_) > 0) {
            EmcNetwork.CHANNEL.sendToServer(ArmorSettingsUpdatePacket.open());
            return;
        }
        if (!(mc.f_91074_.m_21205_().m_41720_() instanceof StellarPickaxeItem)) return;

        if (POWER.m_90832_(event.getKey(), event.getScanCode())) {
            // Standing asks to engage; sneaking asks to disengage.
            EmcNetwork.CHANNEL.sendToServer(PickaxePacket.power(!mc.f_91074_.m_6144_()));
        } else if (SETTINGS.m_90832_(event.getKey(), event.getScanCode())) {
            mc.m_91152_(new PickaxeSettingsScreen(mc.f_91074_.m_21205_()));
        }
    }
}
