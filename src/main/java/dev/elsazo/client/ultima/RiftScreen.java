/*
 * Shows one rift's synced state from a PlayerSyncPacket and turns each click into a
 * RiftActionPacket sent to the server; no setting changes on the client until a new packet
 * arrives. open() either creates the screen or, if one is already showing, swaps in the new packet
 * and rebuilds the widgets. m_7856_ builds every button from the current packet and page, and
 * m_88315_ draws the panel, names and page counter behind them. Both methods compute rows from the
 * same page and PAGE_SIZE, so each player's buttons line up with the name drawn for them.
 */
package dev.elsazo.client.ultima;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.ultima.rift.PlayerSyncPacket;
import dev.elsazo.ultima.rift.RiftActionPacket;

/**
 * Screen for managing a rift: rift-wide toggles, adding players by name,
 * and per-player permissions, paged eight players at a time.
 */
public class RiftScreen extends Screen implements SizedScreen {

    /** Size of the panel. */
    private static final int WIDTH = 330;
    private static final int HEIGHT = 252;

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    /**
     * Eight rows fit the panel: rows start at top+96 and are 16 px apart, so the last ends at
     * top+96+7*16+15 = top+223, just above the paging buttons at top+HEIGHT-28 = top+224.
     */
    private static final int PAGE_SIZE = 8;

    /**
     * TITLE_COLOR is used for the names of unflagged players; HINT_COLOR for the list header, the
     * empty-list text and the page counter.
     */
    private static final int TITLE_COLOR = 0xD8C8F0, HINT_COLOR = 0x8C7FA8;

    // filler id for the actions that do not target a player
    private static final UUID emptyId = new UUID(0, 0);

    /**
     * Replaced in place by open(), so the button lambdas built by the latest m_7856_ call read the
     * current packet.
     */
    private PlayerSyncPacket rift;
    /**
     * Zero-based page index, kept between 0 and pageCount() - 1 by the clamp in open() and by the
     * enabled state of the paging buttons.
     */
    private int page;

    /**
     * Panel origin, set in m_7856_ and reused by m_88315_ for all drawing.
     */
    private int left, top;

    /**
     * Recreated on every m_7856_ call, so open() has to carry the typed text over to the new box.
     */
    private EditBox nameBox;

    /**
     * Private, so open() is the only way to create the screen.
     */
    private RiftScreen(PlayerSyncPacket rift) {
        super(Component.m_237115_("gui.elsazo.rift.title"));
        this.rift = rift;
    }

    /** Opens the screen for a fresh sync, or updates it in place if already open. */
    public static void open(PlayerSyncPacket rift) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91080_ instanceof RiftScreen screen) {
            // keep the open screen, clamping the page to the new player count
            screen.rift = rift;
            // Example: on page index 2 with 17 players, a sync down to 9 players gives pageCount()
            // = 2, so page becomes min(2, 1) = 1. pageCount() is at least 1, so page never goes
            // below 0.
            screen.page = Math.min(screen.page, screen.pageCount() - 1);
            // The rebuild replaces nameBox with an empty box; the text is read first and written
            // back after.
            String typed = screen.nameBox.m_94155_();
            screen.m_232761_();
            screen.nameBox.m_94144_(typed);
        }
        else {
            minecraft.m_91152_(new RiftScreen(rift));
        }
    }

    /**
     * Rounds up: 0 players still give 1 page, 8 give 1, 9 give 2.
     */
    private int pageCount() {
        return Math.max(1, (rift.players().size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * Always sends the boolean as given; callers pass the negated synced flag or true for one-shot
     * actions.
     */
    private static void sendAction(RiftActionPacket.Action action, UUID target, boolean value) {
        NetworkHandler.CHANNEL.sendToServer(RiftActionPacket.of(action, target, value));
    }

    /** A toggle button's label: its name, then whether it's on or off. */
    private static Component toggleLabel(String key, boolean on) {
        // The on or off text is passed as an argument of the translation key, so the key's own
        // text decides where it appears.
        return Component.m_237110_(key, Component.m_237115_(
                on ? "gui.elsazo.rift.on" : "gui.elsazo.rift.off"));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel; on a window smaller than 330 by 252 these come out negative and the
        // panel is clipped.
        left = (f_96543_ - WIDTH) / 2;
        top = (f_96544_ - HEIGHT) / 2;

        // rift-wide toggles
        int y = top + 26;
        // Each rift-wide toggle sends the negation of the synced value it is labelled with, so two
        // clicks before a new sync send the same value twice. This one is red while reset() is
        // true.
        m_142416_(Button.m_253074_(toggleLabel("gui.elsazo.rift.pvp", rift.reset()).m_6881_()
                            .m_130940_(rift.reset() ? ChatFormatting.RED : ChatFormatting.WHITE),
                        b -> sendAction(RiftActionPacket.Action.PVP, emptyId, !rift.reset()))
                .m_252987_(left + 10, y, 100, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.rift.pvp.hint")))
                .m_253136_());
        // The label is chosen by active(), and that same flag, negated, is sent.
        m_142416_(Button.m_253074_(
                        Component.m_237115_(rift.active() ? "gui.elsazo.rift.exile_base" : "gui.elsazo.rift.exile_portal"),
                        b -> sendAction(RiftActionPacket.Action.EXILE_TO_BASE, emptyId, !rift.active()))
                .m_252987_(left + 114, y, 104, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.rift.exile_to.hint")))
                .m_253136_());
        m_142416_(Button.m_253074_(toggleLabel("gui.elsazo.rift.strangers", rift.shared()),
                        b -> sendAction(RiftActionPacket.Action.STRANGERS, emptyId, !rift.shared()))
                .m_252987_(left + 222, y, 98, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.rift.strangers.hint")))
                .m_253136_());

        // add a player by name
        nameBox = new EditBox(f_96547_, left + 10, y + 26, 150, 16, Component.m_237115_("gui.elsazo.rift.add"));
        // Grey hint shown while the box is empty.
        nameBox.m_257771_(Component.m_237115_("gui.elsazo.rift.add").m_130940_(ChatFormatting.DARK_GRAY));
        // Caps input at 16 characters.
        nameBox.m_94199_(16);
        m_142416_(nameBox);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.rift.add_button"), b -> {
                    // Blank input sends nothing; otherwise the trimmed name goes with the ADD
                    // action and the box is cleared at once, before any sync.
                    if (!nameBox.m_94155_().isBlank()) {
                        NetworkHandler.CHANNEL.sendToServer(new RiftActionPacket(
                                RiftActionPacket.Action.ADD, emptyId, true, nameBox.m_94155_().trim()));
                        nameBox.m_94144_("");
                    }
                })
                .m_252987_(left + 164, y + 25, 50, 18)
                .m_253136_());

        // one row of permission buttons per player on this page
        int first = page * PAGE_SIZE;

        // Example: page 1 with 11 players gives indices 8 to 10, drawn as rows 0 to 2.
        for (int i = first; i < Math.min(rift.players().size(), first + PAGE_SIZE); i++) {
            // Each permission button sends the negation of the entry's flag (leader, ready,
            // muted) and is green while that flag is true.
            PlayerSyncPacket.PlayerEntry player = rift.players().get(i);
            int row = top + 96 + (i - first) * 16;

            // may enter
            m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.rift.enter")
                            .m_130940_(player.leader() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                            b -> sendAction(RiftActionPacket.Action.ENTER, player.playerId(), !player.leader()))
                    .m_252987_(left + 130, row, 44, 15)
                    .m_253136_());

            // may build
            m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.rift.build")
                            .m_130940_(player.ready() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                            b -> sendAction(RiftActionPacket.Action.BUILD, player.playerId(), !player.ready()))
                    .m_252987_(left + 176, row, 44, 15)
                    .m_253136_());

            // may open containers
            m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.rift.chests")
                            .m_130940_(player.muted() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                            b -> sendAction(RiftActionPacket.Action.CONTAINERS, player.playerId(), !player.muted()))
                    .m_252987_(left + 222, row, 44, 15)
                    .m_253136_());

            // flagged players can be exiled, the others forgotten
            if (player.owner()) {
                // Flagged entries get a red exile button; every other entry gets forget in the
                // same slot. Both send true.
                m_142416_(Button.m_253074_(
                                Component.m_237115_("gui.elsazo.rift.exile").m_130940_(ChatFormatting.RED),
                                b -> sendAction(RiftActionPacket.Action.EXILE, player.playerId(), true))
                        .m_252987_(left + 268, row, 52, 15)
                        .m_253136_());
            } else {
                m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.rift.forget"),
                                b -> sendAction(RiftActionPacket.Action.FORGET, player.playerId(), true))
                        .m_252987_(left + 268, row, 52, 15)
                        .m_253136_());
            }
        }

        // paging
        Button prev = m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
                    // The button is disabled on the first page, so this cannot take page below 0;
                    // rebuilding then rebinds the rows to the new page.
                    page--;
                    m_232761_();
                }).m_252987_(left + 10, top + HEIGHT - 28, 20, 18)
                .m_253136_());
        // f_93623_ is the widget's active flag; an inactive button ignores clicks.
        prev.f_93623_ = page > 0;

        Button next = m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
                    page++;
                    m_232761_();
                }).m_252987_(left + 34, top + HEIGHT - 28, 20, 18)
                .m_253136_());
        // Disabled on the last page, which with one page means both paging buttons are off.
        next.f_93623_ = page < pageCount() - 1;

        // Closes the screen; no pending state is sent.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(left + WIDTH - 70, top + HEIGHT - 28, 60, 18)
                .m_253136_());
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the panel before anything else is drawn.
        m_280273_(graphics);

        // panel background and border
        graphics.m_280509_(left, top, left + WIDTH, top + HEIGHT, 0xF00A0610);
        // Four 1 px strips form the violet border over the dark fill.
        graphics.m_280509_(left, top, left + WIDTH, top + 1, 0xFF6D28D9);
        graphics.m_280509_(left, top + HEIGHT - 1, left + WIDTH, top + HEIGHT, 0xFF6D28D9);
        graphics.m_280509_(left, top, left + 1, top + HEIGHT, 0xFF6D28D9);
        graphics.m_280509_(left + WIDTH - 1, top, left + WIDTH, top + HEIGHT, 0xFF6D28D9);

        // Title colour differs from TITLE_COLOR, which is kept for player names.
        graphics.m_280614_(f_96547_, f_96539_, left + 10, top + 10, 0xE9D5FF, false);

        // Header sits at top+82, above the first row at top+96.
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.rift.players"), left + 10, top + 82, HINT_COLOR, false);

        // no players yet
        if (rift.players().isEmpty()) {
            // Shown only when the list is empty; the paging buttons and page counter still appear,
            // showing 1 / 1.
            BevelContainerScreen.drawWrappedText(graphics, f_96547_, Component.m_237115_("gui.elsazo.rift.nobody"),
                    left + 12, top + 100, 306, HINT_COLOR, 2);
        }

        // Same bounds as the loop in m_7856_, so each name lands beside its own buttons.
        int first = page * PAGE_SIZE;
        for (int i = first; i < Math.min(rift.players().size(), first + PAGE_SIZE); i++) {
            PlayerSyncPacket.PlayerEntry player = rift.players().get(i);
            int row = top + 96 + (i - first) * 16;

            // row background, then the name, marked and coloured for flagged players
            graphics.m_280509_(left + 10, row, left + 126, row + 15, 0x40241634);
            // Flagged players get a marker in front of the name and a brighter violet colour.
            MutableComponent name = Component.m_237113_((player.owner() ? "\u25CF " : "") + player.name());
            // Clipped to 112 px so the text, starting at left+13, stays inside the 116 px row
            // background that ends at left+126.
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, name, 112), left + 13, row + 4,
                    player.owner() ? 0xC084FC : TITLE_COLOR, false);
        }

        // Shown one-based, so page index 0 reads as 1.
        graphics.m_280614_(f_96547_, Component.m_237113_((page + 1) + " / " + pageCount()), left + 60, top + HEIGHT - 23, HINT_COLOR, false);

        // Called last so buttons and the edit box are drawn over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
