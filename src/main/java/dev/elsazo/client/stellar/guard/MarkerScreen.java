/*
 * Shows one marker's state from a GuardStatePacket and turns clicks into GuardActionPackets for
 * that marker's position. The screen never changes the state itself; new values arrive only when
 * open is called with a fresh packet. m_7856_ builds the widgets from the current packet, m_86600_
 * relabels the remove-all button, and m_88315_ draws frame and text under the widgets.
 */
package dev.elsazo.client.stellar.guard;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.stellar.guard.GuardActionPacket;
import dev.elsazo.stellar.guard.GuardNetwork;
import dev.elsazo.stellar.guard.GuardStatePacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * The field marker's panel: toggles the guard role, adjusts the sentry
 * level while in sentry role, and removes all guards after a confirming
 * second click.
 */
public class MarkerScreen extends Screen implements SizedScreen {
    private static final int WIDTH = 200;
    private static final int HEIGHT = 112;
    private static final int TEXT_COLOR = 0x404040;
    private static final int HINT_COLOR = 0x707070;

    private GuardStatePacket marker;
    private int left;
    private int top;
    /**
     * Holds when the armed state expires, not when the click happened; at 0 the button starts
     * unarmed.
     */
    private long lastClickTime;
    private Button removeAllButton;

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    private MarkerScreen(GuardStatePacket marker) {
        super(Component.m_237115_("gui.elsazo.marker.title"));
        this.marker = marker;
    }

    /** Opens the panel, or refreshes an already open one for the same marker. */
    public static void open(GuardStatePacket marker) {
        Minecraft mc = Minecraft.m_91087_();
        // A packet for the open marker updates this instance, keeping its armed deadline;
        // otherwise a new panel opens.
        if (mc.f_91080_ instanceof MarkerScreen open && open.marker.pos().equals(marker.pos())) {
            open.marker = marker;
            open.m_232761_();
            return;
        }
        mc.m_91152_(new MarkerScreen(marker));
    }

    private void sendAction(GuardActionPacket.Action action) {
        // Each action carries the marker's position so the server can tell which marker it
        // targets.
        GuardNetwork.sendToServer(new GuardActionPacket(marker.pos(), action));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel: a 427-wide screen gives left = (427-200)/2 = 113.
        left = (this.f_96543_ - WIDTH) / 2;
        top = (this.f_96544_ - HEIGHT) / 2;

        Button role = m_142416_(Button.m_253074_(
                Component.m_237115_("gui.elsazo.marker.role." + (marker.sentry() ? "sentry" : "patrol")),
                b -> sendAction(GuardActionPacket.Action.TOGGLE_ROLE))
                .m_252987_(left + 8, top + 20, 184, 18).m_253136_());
        role.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                marker.smart() ? "gui.elsazo.marker.role_hint" : "gui.elsazo.marker.role_locked")));

        if (marker.sentry()) {
            Button dn = m_142416_(Button.m_253074_(Component.m_237113_("-"),
                    b -> sendAction(GuardActionPacket.Action.SENTRY_MINUS))
                    .m_252987_(left + 8, top + 44, 18, 16).m_253136_());
            Button up = m_142416_(Button.m_253074_(Component.m_237113_("+"),
                    b -> sendAction(GuardActionPacket.Action.SENTRY_PLUS))
                    .m_252987_(left + WIDTH - 26, top + 44, 18, 16).m_253136_());
            // Client-side bounds of 1 to 5: with 1 sentry minus is disabled, with 5 plus is.
            dn.f_93623_ = marker.sentries() > 1;
            up.f_93623_ = marker.sentries() < 5;
        }

        // The first click arms the button for three seconds; a second click
        // within that window removes all guards.
        removeAllButton = m_142416_(Button.m_253074_(
                Component.m_237110_("gui.elsazo.marker.remove_all", marker.postCount()), b -> {
                    // A click at 10000 ms sets the deadline to 13000; a click at 12000 removes and
                    // closes, one at 14000 only re-arms until 17000.
                    if (System.currentTimeMillis() < lastClickTime) {
                        sendAction(GuardActionPacket.Action.REMOVE_ALL);
                        m_7379_();
                    } else {
                        lastClickTime = System.currentTimeMillis() + 3000L;
                    }
                })
                .m_252987_(left + 8, top + HEIGHT - 28, 132, 18).m_253136_());
        removeAllButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.marker.remove_all_hint")));

        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(left + WIDTH - 8 - 48, top + HEIGHT - 28, 48, 18).m_253136_());
    }

    /** Shows the confirmation label while the remove-all button is armed. */
    @Override
    public void m_86600_() {
        super.m_86600_();
        // Checked on each call, so the red label reverts by itself once the three seconds pass.
        boolean armed = System.currentTimeMillis() < lastClickTime;
        removeAllButton.m_93666_(armed
                ? Component.m_237115_("gui.elsazo.marker.confirm").m_130940_(ChatFormatting.RED)
                : Component.m_237110_("gui.elsazo.marker.remove_all", marker.postCount()));
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background, frame and text come first; super is last so the widgets draw on top.
        m_280273_(g);
        BevelContainerScreen.drawBevelFrame(g, left, top, WIDTH, HEIGHT);
        g.m_280614_(f_96547_, f_96539_, left + 8, top + 7, TEXT_COLOR, false);

        if (marker.sentry()) {
            Component count = Component.m_237110_("gui.elsazo.marker.sentries", marker.sentries(), 5);
            // Centred on the panel: x = left + 100 minus half the text width; the fixed 5 matches
            // the plus button's limit.
            g.m_280614_(f_96547_, count, left + WIDTH / 2 - f_96547_.m_92852_(count) / 2, top + 48, TEXT_COLOR, false);
        } else {
            Component hint = Component.m_237115_("gui.elsazo.marker.patrol_hint");
            // Wraps the hint to 184 pixels, the panel width less 8-pixel margins on each side.
            g.m_280056_(f_96547_, f_96547_.m_92834_(hint.getString(), WIDTH - 16),
                    left + 8, top + 48, HINT_COLOR, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
