package dev.elsazo.client.stellar;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.network.ArmorStatePacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.StellarTogglePacket;
import dev.elsazo.stellar.PlayerArmor;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Armor settings panel: a flight-speed slider when flight is slotted and boosted, and an on/off
 * button for every slotted ability. Each change is sent to the server, and a synced
 * {@link ArmorStatePacket} refreshes the panel.
 */
public class ArmorSettingsScreen extends Screen implements SizedScreen {

    private static final int PANEL_WIDTH = 220;
    private static final int ROW_HEIGHT = 22;
    private static final int TEXT_COLOR = 0x404040;

    @Override public int getWidth() { return PANEL_WIDTH; }
    @Override public int getHeight() {
        // Must stay equal to the panelHeight formula in m_7856_. Example: slider plus 3 abilities
        // gives 26 + 26 + 66 + 30 = 148.
        return 26 + (hasFlightSlider() ? 26 : 0) + enabledAbilities().size() * ROW_HEIGHT + 30;  // top pad + flight row + per-ability rows + bottom buttons
    }

    /** Flag bit each ability toggles, in panel order. */
    private static final int[] ABILITY_FLAGS = { PlayerArmor.FLAG_FLIGHT, PlayerArmor.FLAG_NIGHT_VISION, PlayerArmor.FLAG_AIR, PlayerArmor.FLAG_SHIELD, PlayerArmor.FLAG_FIRE };
    /**
     * Indexed in step with ABILITY_FLAGS, so flight pairs with FLAG_FLIGHT, the same bit
     * hasFlightSlider tests.
     */
    private static final String[] ABILITY_KEYS = { "flight", "night_vision", "air", "shield", "fire" };

    private ArmorStatePacket armor;
    private float flightSpeed;   // local working value, 0.5-stepped by the slider
    private float lastSentSpeed; // the speed last sent to the server
    private int sendCountdown = -1;  // ticks since the last slider change; -1 = nothing pending

    private int panelX, panelY, panelHeight;

    private ArmorSettingsScreen(ArmorStatePacket armor) {
        super(Component.m_237115_("gui.elsazo.armor.title"));
        this.armor = armor;
        // Only the constructor reads flight. Later updates replace armor but keep the local
        // flightSpeed.
        this.flightSpeed = armor.flight();
        this.lastSentSpeed = flightSpeed;
    }

    /** Opens the screen, or refreshes an already-open one so its widgets track the server's numbers. */
    public static void openOrUpdate(ArmorStatePacket armor) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ArmorSettingsScreen open) {
            // keep the widgets when flags, mask and maxFlight are unchanged, so a slider drag isn't interrupted
            boolean structureUnchanged = open.armor.getFlags() == armor.getFlags()
                    && open.armor.slotMask() == armor.slotMask()
                    && open.armor.maxFlight() == armor.maxFlight();
            // Replaced even when the widgets are kept, so toggle buttons read the current flags
            // when clicked.
            open.armor = armor;
            if (!structureUnchanged) open.m_232761_();
        } else if (mc.f_91080_ == null) {
            mc.m_91152_(new ArmorSettingsScreen(armor));
        }
    }

    private void sendUpdate(int flags, float flight) {
        NetworkHandler.CHANNEL.sendToServer(new StellarTogglePacket(false, flags, flight));
    }

    /** The flight-speed slider is offered only when flight is slotted and there is a speed boost. */
    private boolean hasFlightSlider() {
        return (armor.slotMask() & PlayerArmor.FLAG_FLIGHT) != 0 && armor.maxFlight() > 0.0f;
    }

    /** Indexes into {@link #ABILITY_FLAGS} for the slotted abilities, in panel order. */
    private java.util.List<Integer> enabledAbilities() {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < ABILITY_FLAGS.length; i++) {
            if ((armor.slotMask() & ABILITY_FLAGS[i]) != 0) out.add(i);
        }
        return out;
    }

    @Override
    protected void m_7856_() {
        java.util.List<Integer> abilities = enabledAbilities();
        panelHeight = 26 + (hasFlightSlider() ? 26 : 0) + abilities.size() * ROW_HEIGHT + 30;
        panelX = (f_96543_ - PANEL_WIDTH) / 2;
        panelY = (f_96544_ - panelHeight) / 2;
        int y = panelY + 22;

        if (hasFlightSlider()) {
            final float boost = armor.maxFlight();
            // Slider position for the current speed. Example: boost 3 and speed 2 give 0.5. A
            // boost at or below 1 pins the slider at 1.0.
            double slider = boost <= 1.0f ? 1.0 : (flightSpeed - 1.0f) / (boost - 1.0f);
            m_142416_(new AbstractSliderButton(panelX + 8, y, PANEL_WIDTH - 16, 20, flightSpeedLabel(), slider) {
                @Override protected void m_5695_() {
                    m_93666_(flightSpeedLabel());
                }
                @Override protected void m_5697_() {
                    // snap to 0.5 steps and restart the send countdown, so a drag is sent once it settles
                    flightSpeed = Math.round((1.0f + (float) f_93577_ * (boost - 1.0f)) * 2.0f) / 2.0f;
                    sendCountdown = 0;
                }
            }).m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.armor.flight_speed.hint")));
            y += ROW_HEIGHT + 4;
        }

        for (int index : abilities) {
            int flag = ABILITY_FLAGS[index];
            boolean on = (armor.getFlags() & flag) != 0;
            // A click sends the flags with this flag flipped by XOR. The label changes only when
            // the server's reply alters the flags and openOrUpdate rebuilds.
            m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.elsazo.armor." + ABILITY_KEYS[index]).m_130946_(": ")
                                    .m_7220_(Component.m_237115_(on ? "gui.elsazo.settings.on" : "gui.elsazo.settings.off")
                                            .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED)),
                            button -> sendUpdate(armor.getFlags() ^ flag, flightSpeed))
                    .m_252987_(panelX + 8, y, PANEL_WIDTH - 16, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.armor." + ABILITY_KEYS[index] + ".hint")))
                    .m_253136_());
            y += ROW_HEIGHT;
        }

        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(panelX + PANEL_WIDTH / 2 - 40, panelY + panelHeight - 26, 80, 20).m_253136_());
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Fires once 5 ticks pass with no slider change, since each change resets the countdown to
        // 0.
        if (sendCountdown >= 0 && ++sendCountdown >= 5) flushFlightSpeed();
    }

    /** Sends a changed flight speed to the server. */
    private void flushFlightSpeed() {
        sendCountdown = -1;
        if (flightSpeed != lastSentSpeed) {
            lastSentSpeed = flightSpeed;
            sendUpdate(armor.getFlags(), flightSpeed);
        }
    }

    @Override
    public void m_7379_() {
        // Sends a pending speed before closing so the last drag is not lost.
        flushFlightSpeed();
        super.m_7379_();
    }

    private Component flightSpeedLabel() {
        return Component.m_237110_("gui.elsazo.armor.flight_speed", String.format("%.1f", flightSpeed),
                String.format("%.0f", armor.maxFlight()));
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        BevelContainerScreen.drawBevelFrame(g, panelX, panelY, PANEL_WIDTH, panelHeight);
        g.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, f_96539_, PANEL_WIDTH - 16), panelX + 8, panelY + 8, TEXT_COLOR, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
}
