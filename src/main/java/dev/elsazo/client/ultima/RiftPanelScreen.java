/*
 * Shows the host's rift settings and the known players from the latest server packet, and turns
 * each click into an action packet sent to the server. All widgets are built from the current data
 * and page. After a new packet or a page change the screen rebuilds them, and receive keeps the
 * text being typed across that rebuild. Rendering draws the frame, names and page counter, then
 * lets the superclass draw the widgets on top.
 */
package dev.elsazo.client.ultima;

import dev.elsazo.client.PanelScreen;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.ultima.rift.RiftPanelActionPacket;
import dev.elsazo.ultima.rift.RiftPanelPacket;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/** The Rift panel client side: host toggles (pvp / exile destination / strangers),
 *  an add-player field, and per-player permission rows. Clicks send
 *  {@link RiftPanelActionPacket}; server pushes refresh an open screen in place.
 *  Rows are paged, eight to a page. */
public class RiftPanelScreen extends Screen {

    /**
     * W and H are the panel size in GUI pixels. The panel is centred on the window.
     */
    private static final int W = 330, H = 252, PER_PAGE = 8;
    private static final int TEXT = 0xD8C8F0, MUTED = 0x8C7FA8;
    /**
     * Sent as the target for actions that concern no listed player: the host toggles and ADD.
     */
    private static final java.util.UUID NONE = new java.util.UUID(0L, 0L);

    /**
     * Holds the latest packet, replaced wholesale by receive. The page index is zero-based. left
     * and top are recomputed on each rebuild.
     */
    private RiftPanelPacket data;
    private int page, left, top;
    /**
     * A fresh box is created on every rebuild, which is why receive saves and restores its text.
     */
    private EditBox name;

    private RiftPanelScreen(RiftPanelPacket data) {
        super(net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.title"));
        this.data = data;
    }

    /** Open on first push, refresh in place after. */
    public static void receive(RiftPanelPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof RiftPanelScreen s) {
            String typed = s.name.m_94155_();
            // Clamps the page because the list may have shrunk. On page index 2 with 10 rows left,
            // there are 2 pages, so the page becomes 1. The rebuild then replaces the edit box
            // with an empty one.
            s.data = pkt; s.page = Math.min(s.page, s.pages() - 1); s.m_232761_();
            s.name.m_94144_(typed);
        } else mc.m_91152_(new RiftPanelScreen(pkt));
    }

    /**
     * Ceiling division with a minimum of 1. 17 rows give (17 + 7) / 8 = 3 pages, and 0 rows still
     * give one page, so the clamp in receive never goes below 0.
     */
    private int pages() { return Math.max(1, (data.rows().size() + PER_PAGE - 1) / PER_PAGE); }

    /**
     * value is the state being requested. The toggles pass the opposite of what the packet
     * currently shows.
     */
    private static void send(RiftPanelActionPacket.Action a, java.util.UUID target, boolean value) {
        EmcNetwork.CHANNEL.sendToServer(RiftPanelActionPacket.of(a, target, value));
    }

    /**
     * Fills the on or off text into the given translation key as its single argument.
     */
    private static net.minecraft.network.chat.Component onOff(String key, boolean on) {
        return net.minecraft.network.chat.Component.m_237110_(key, new Object[]{
                net.minecraft.network.chat.Component.m_237115_(on ? "gui.elsazo.rift.on" : "gui.elsazo.rift.off")});
    }

    @Override
    protected void m_7856_() {
        // Integer centring. A window 20 pixels wider than W puts left at 10.
        left = (this.f_96543_ - W) / 2;
        top = (this.f_96544_ - H) / 2;
        int y = top + 26;

        // ── The three host toggles ─────────────────────────────────────────
        m_142416_(Button.m_253074_(
                onOff("gui.elsazo.rift.pvp", data.pvp()).m_6881_()
                        .m_130940_(data.pvp() ? ChatFormatting.RED : ChatFormatting.WHITE),
                b -> send(RiftPanelActionPacket.Action.PVP, NONE, !data.pvp()))
                .m_252987_(left + 10, y, 100, 20)
                .m_257505_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.pvp.hint"))).m_253136_());
        // The label names the current exile destination. A click asks for the other one.
        m_142416_(Button.m_253074_(
                net.minecraft.network.chat.Component.m_237115_(data.exileToBase()
                        ? "gui.elsazo.rift.exile_base" : "gui.elsazo.rift.exile_portal"),
                b -> send(RiftPanelActionPacket.Action.EXILE_TO_BASE, NONE, !data.exileToBase()))
                .m_252987_(left + 114, y, 104, 20)
                .m_257505_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.exile_to.hint"))).m_253136_());
        m_142416_(Button.m_253074_(
                onOff("gui.elsazo.rift.strangers", data.strangers()),
                b -> send(RiftPanelActionPacket.Action.STRANGERS, NONE, !data.strangers()))
                .m_252987_(left + 222, y, 98, 20)
                .m_257505_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.strangers.hint"))).m_253136_());

        // ── Add-guest row ──────────────────────────────────────────────────
        name = new EditBox(this.f_96547_, left + 10, y + 26, 150, 16,
                net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.add"));
        name.m_257771_(net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.add")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Input is capped at 16 characters.
        name.m_94199_(16);
        m_142416_(name);
        m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.add_button"),
                b -> {
                    // Blank input sends nothing. The name is trimmed before sending and the box is
                    // cleared right away, without waiting for the server's reply.
                    if (!name.m_94155_().isBlank()) {
                        EmcNetwork.CHANNEL.sendToServer(new RiftPanelActionPacket(
                                RiftPanelActionPacket.Action.ADD, NONE, true, name.m_94155_().trim()));
                        name.m_94144_("");
                    }
                }).m_252987_(left + 164, y + 25, 50, 18).m_253136_());

        // ── Visitor rows, one page at a time (per-player permission toggles) ─
        int from = page * PER_PAGE;
        // Builds only this page's slice, from page × 8 up to the end of the list or 8 rows on,
        // whichever is smaller. Rows sit 16 pixels apart starting at top + 96.
        for (int i = from; i < Math.min(data.rows().size(), from + PER_PAGE); i++) {
            RiftPanelPacket.Row r = data.rows().get(i);
            int ry = top + 96 + (i - from) * 16;
            // These states are captured when the buttons are built. Each click sends their
            // negation, which stays correct because every server push rebuilds the buttons.
            boolean enter = r.enter(), build = r.build(), chests = r.containers();
            m_142416_(Button.m_253074_(
                    net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.enter")
                            .m_130940_(enter ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                    b -> send(RiftPanelActionPacket.Action.ENTER, r.id(), !enter))
                    .m_252987_(left + 130, ry, 44, 15).m_253136_());
            m_142416_(Button.m_253074_(
                    net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.build")
                            .m_130940_(build ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                    b -> send(RiftPanelActionPacket.Action.BUILD, r.id(), !build))
                    .m_252987_(left + 176, ry, 44, 15).m_253136_());
            m_142416_(Button.m_253074_(
                    net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.chests")
                            .m_130940_(chests ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                    b -> send(RiftPanelActionPacket.Action.CONTAINERS, r.id(), !chests))
                    .m_252987_(left + 222, ry, 44, 15).m_253136_());
            // Players inside get an exile button. Others get forget in the same slot, so the
            // column never holds both.
            if (r.inside()) m_142416_(Button.m_253074_(
                    net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.exile").m_130940_(ChatFormatting.RED),
                    b -> send(RiftPanelActionPacket.Action.EXILE, r.id(), true))
                    .m_252987_(left + 268, ry, 52, 15).m_253136_());
            else m_142416_(Button.m_253074_(
                    net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.forget"),
                    b -> send(RiftPanelActionPacket.Action.FORGET, r.id(), true))
                    .m_252987_(left + 268, ry, 52, 15).m_253136_());
        }

        // Changing page only rebuilds locally and sends nothing to the server.
        Button prev = m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237113_("<"),
                b -> { page--; m_232761_(); }).m_252987_(left + 10, top + H - 28, 20, 18).m_253136_());
        // The buttons are disabled at the first and last page, so page stays in the range 0 to
        // pages() - 1.
        prev.f_93623_ = page > 0;
        Button next = m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237113_(">"),
                b -> { page++; m_232761_(); }).m_252987_(left + 34, top + H - 28, 20, 18).m_253136_());
        next.f_93623_ = page < pages() - 1;

        // Closes the screen.
        m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(left + W - 70, top + H - 28, 60, 18).m_253136_());
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        // A dark fill, then one-pixel purple strips along the top, bottom, left and right edges.
        g.m_280509_(left, top, left + W, top + H, 0xF00A0610);
        g.m_280509_(left, top, left + W, top + 1, 0xFF6D28D9);
        g.m_280509_(left, top + H - 1, left + W, top + H, 0xFF6D28D9);
        g.m_280509_(left, top, left + 1, top + H, 0xFF6D28D9);
        g.m_280509_(left + W - 1, top, left + W, top + H, 0xFF6D28D9);

        g.m_280614_(this.f_96547_, this.f_96539_, left + 10, top + 10, 0xE9D5FF, false);
        g.m_280614_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.players"),
                left + 10, top + 82, MUTED, false);
        // The empty-list message is drawn where the first row would be.
        if (data.rows().isEmpty())
            PanelScreen.drawWrapped(g, this.f_96547_, net.minecraft.network.chat.Component.m_237115_("gui.elsazo.rift.nobody"),
                    left + 12, top + 100, W - 24, MUTED, 2);

        // Visitor rows: presence dot + name (each permission button labels itself).
        int from = page * PER_PAGE;
        // The same slice and row spacing as the widgets built above, so each name lines up with
        // its buttons.
        for (int i = from; i < Math.min(data.rows().size(), from + PER_PAGE); i++) {
            RiftPanelPacket.Row r = data.rows().get(i);
            int ry = top + 96 + (i - from) * 16;
            // The name cell stops 4 pixels short of the first button column at left + 130.
            g.m_280509_(left + 10, ry, left + 130 - 4, ry + 15, 0x40241634); // name cell
            net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component.m_237113_(
                    (r.inside() ? "● " : "") + r.name());
            // Players inside get a dot and a lighter purple. The label is fitted to 112 pixels to
            // stay inside the cell.
            g.m_280649_(this.f_96547_, PanelScreen.fit(this.f_96547_, label, 112),
                    left + 13, ry + 4, r.inside() ? 0xC084FC : TEXT, false);
        }
        // The counter is shown one-based.
        g.m_280614_(this.f_96547_, net.minecraft.network.chat.Component.m_237113_((page + 1) + " / " + pages()),
                left + 60, top + H - 23, MUTED, false);
        // Called last so the widgets paint over the panel fill.
        super.m_88315_(g, mx, my, pt);
    }

    @Override public boolean m_7043_() { return false; }
}
