/*
 * Shows a soul chest's state from a MenuSyncPacket and turns every button and key into a
 * SoulChestActionPacket for the server, without changing the list itself. open either builds a new
 * screen or swaps the packet into the open one and calls m_232761_, and m_7856_ lays out widgets
 * from whatever packet is current. The click lambdas read this.chest and searchText when pressed,
 * so after a swap they send the new page number, while each row's lambda keeps the Entry it was
 * built with. m_88315_ draws the panel and rows at the left and top that m_7856_ stored, so it
 * relies on m_7856_ having run first.
 */
package dev.elsazo.client.ultima;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.network.MenuSyncPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.SoulChestActionPacket;

import java.util.List;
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

/** The Soul Chest GUI: store, take and deposit buttons, a search box and a
 *  paged list of the stored souls, each with its own take button. */
public class SoulChestScreen extends Screen implements SizedScreen {
    @Override
    public int getWidth() { return WIDTH; }
    @Override
    public int getHeight() { return HEIGHT; }

    private static final int WIDTH = 280;
    private static final int HEIGHT = 236;
    private static final int TITLE_COLOR = 0xD8C8F0;

    private static final int DIM_COLOR = 0x8C7FA8;
    /**
     * Sent as the target of every action that does not name a single soul; only TAKE_SOUL sends a
     * real owner.
     */
    private static final UUID NIL_UUID = new UUID(0, 0);

    /**
     * Replaced by open on each sync without building a new screen; everything drawn or sent comes
     * from this packet.
     */
    private MenuSyncPacket chest;
    /**
     * Panel corner, written by m_7856_ and read by m_88315_; both stay 0 until m_7856_ runs.
     */
    private int left;
    private int top;
    private EditBox searchBox;

    /**
     * Kept in step with the search box and sent with every action, not only searches, so text
     * typed but never submitted still travels with a store or take.
     */
    private String searchText = "";

    private SoulChestScreen(MenuSyncPacket chest) {
        super(Component.m_237115_("gui.elsazo.soul_chest.title"));
        this.chest = chest;
        // Seeds the search from the packet; a later in-place refresh through open keeps searchText
        // as the player typed it.
        this.searchText = chest.search();
    }

    /** Open the screen fresh, or refresh it in place when it is already open. */
    public static void open(MenuSyncPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Reuses an already open SoulChestScreen rather than creating a second one, so the typed
        // search and screen survive each sync.
        if (mc.f_91080_ instanceof SoulChestScreen screen) {
            screen.chest = packet;
            screen.m_232761_();
        } else {
            mc.m_91152_(new SoulChestScreen(packet));
        }
    }

    /**
     * Each request carries the chest position from the latest packet, the action, an owner or
     * NIL_UUID, the current search text and one integer: the current page for STORE, TAKE, DEPOSIT
     * and TAKE_SOUL, the wanted page for VIEW.
     */
    private void sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction action, UUID target, int intArg) {
        NetworkHandler.CHANNEL.sendToServer(new dev.elsazo.network.SoulChestActionPacket(
                this.chest.pos(), action, target, this.searchText, intArg));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel; a 480-wide screen gives left = (480 - 280) / 2 = 100.
        int left = (f_96543_ - WIDTH) / 2;
        int top = (f_96544_ - HEIGHT) / 2;
        this.left = left;
        this.top = top;

        // Store is active only while soulBoxOpen is set, and take only while boxOpen is
        // set.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.soul_chest.store"),
                btn -> sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.STORE, NIL_UUID, this.chest.page()))
                .m_252987_(left + 10, top + 44, 84, 20).m_253136_()).f_93623_ = this.chest.soulBoxOpen();
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.soul_chest.take"),
                btn -> sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.TAKE, NIL_UUID, this.chest.page()))
                .m_252987_(left + 98, top + 44, 84, 20).m_253136_()).f_93623_ = this.chest.boxOpen();
        // Unlike store and take, deposit is never disabled here and carries a hint tooltip
        // instead.
        Button deposit = Button.m_253074_(Component.m_237115_("gui.elsazo.soul_chest.deposit"),
                btn -> sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.DEPOSIT, NIL_UUID, this.chest.page()))
                .m_252987_(left + 186, top + 44, 84, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.soul_chest.deposit_hint")))
                .m_253136_();
        m_142416_(deposit);

        // Search box; Enter or the find button requests the first page of results.
        searchBox = new EditBox(f_96547_, left + 10, top + 72, 150, 14,
                Component.m_237115_("gui.elsazo.soul_chest.search"));
        searchBox.m_257771_(Component.m_237115_("gui.elsazo.soul_chest.search").m_130940_(ChatFormatting.DARK_GRAY));
        searchBox.m_94199_(32);
        searchBox.m_94144_(this.searchText);
        // The lambda passed to m_94151_ copies each edit into searchText, which is how sendAction
        // sees the live text.
        searchBox.m_94151_(text -> this.searchText = text);
        m_142416_(searchBox);
        // Sends page 0 so a new search always starts from the first page of results.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.soul_chest.find"),
                btn -> sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.VIEW, NIL_UUID, 0))
                .m_252987_(left + 164, top + 70, 50, 18).m_253136_());

        // One row per soul on the current page.
        List<MenuSyncPacket.Entry> entries = this.chest.entries();
        for (int i = 0; i < entries.size(); i++) {
            MenuSyncPacket.Entry e = entries.get(i);
            // A positive ticksLeft wins and shows the count; otherwise hasTarget picks the out
            // label, and only then the take label.
            Component text = e.ticksLeft() > 0
                    ? Component.m_237110_("gui.elsazo.soul_chest.burned", e.ticksLeft())
                    : Component.m_237115_(e.hasTarget() ? "gui.elsazo.soul_chest.out" : "gui.elsazo.soul_chest.take_soul");
            // The lambda captures this row's Entry, so the owner sent is the one shown when the
            // widgets were built.
            Button take = Button.m_253074_(text,
                    btn -> sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.TAKE_SOUL, e.owner(), this.chest.page()))
                    .m_252987_(left + WIDTH - 10 - 56, top + 94 + i * 15, 56, 14).m_253136_();
            // Only a row with no target and no ticks left can be taken.
            take.f_93623_ = !e.hasTarget() && e.ticksLeft() == 0;
            if (e.ticksLeft() > 0) {
                take.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.soul_chest.burned_hint")));
            }
            m_142416_(take);
        }

        Button prev = Button.m_253074_(Component.m_237113_("<"),
                btn -> sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.VIEW, NIL_UUID, this.chest.page() - 1))
                .m_252987_(left + 10, top + HEIGHT - 28, 20, 18).m_253136_();
        // The first page is 0, so back is off there.
        prev.f_93623_ = this.chest.page() > 0;
        m_142416_(prev);
        Button next = Button.m_253074_(Component.m_237113_(">"),
                btn -> sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.VIEW, NIL_UUID, this.chest.page() + 1))
                .m_252987_(left + 34, top + HEIGHT - 28, 20, 18).m_253136_();
        // With pageCount 3 the pages are 0 to 2 and next turns off on page 2; with pageCount 0 it
        // is off on page 0, as 0 < -1 fails.
        next.f_93623_ = this.chest.page() < this.chest.pageCount() - 1;
        m_142416_(next);

        Button close = Button.m_253074_(Component.m_237115_("gui.done"), btn -> m_7379_())
                .m_252987_(left + WIDTH - 10 - 60, top + HEIGHT - 28, 60, 18).m_253136_();
        m_142416_(close);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only while the search box reports focus are these two key codes taken over: the search
        // restarts at page 0 and the key is consumed; every other key goes to the superclass.
        if (searchBox.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            sendAction(dev.elsazo.network.SoulChestActionPacket.ChestAction.VIEW, NIL_UUID, 0);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        int left = this.left;
        int top = this.top;
        // Translucent backdrop, then four 1-pixel strips for the border.
        g.m_280509_(left, top, left + WIDTH, top + HEIGHT, 0xF00A0610);
        g.m_280509_(left, top, left + WIDTH, top + 1, 0xFF6D28D9);
        g.m_280509_(left, top + HEIGHT - 1, left + WIDTH, top + HEIGHT, 0xFF6D28D9);
        g.m_280509_(left, top, left + 1, top + HEIGHT, 0xFF6D28D9);
        g.m_280509_(left + WIDTH - 1, top, left + WIDTH, top + HEIGHT, 0xFF6D28D9);

        g.m_280614_(this.f_96547_, this.f_96539_, left + 10, top + 10, 0xE9D5FF, false);

        // boxOpen is tested before soulBoxOpen, so when both are set the here text wins; the
        // bright colour is used only for boxOpen.
        Component ultimaState = Component.m_237115_(this.chest.boxOpen()
                ? "gui.elsazo.soul_chest.ultima_here"
                : (this.chest.soulBoxOpen() ? "gui.elsazo.soul_chest.ultima_held"
                : "gui.elsazo.soul_chest.ultima_away"));
        int stateColor = this.chest.boxOpen() ? 0xC084FC : DIM_COLOR;
        g.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, ultimaState, WIDTH - 20), left + 10, top + 26, stateColor, false);

        Component count = Component.m_237110_("gui.elsazo.soul_chest.count", this.chest.total());
        g.m_280614_(this.f_96547_, count, left + 220, top + 75, DIM_COLOR, false);

        List<MenuSyncPacket.Entry> entries = this.chest.entries();
        // An empty page shows a placeholder at the first row's height, and the loop below draws
        // nothing.
        if (entries.isEmpty()) {
            Component empty = Component.m_237115_("gui.elsazo.soul_chest.empty");
            g.m_280614_(this.f_96547_, empty, left + 12, top + 98, DIM_COLOR, false);
        }
        for (int i = 0; i < entries.size(); i++) {
            MenuSyncPacket.Entry e = entries.get(i);
            int y = top + 94 + i * 15;
            // The background stops 60 short of the right edge, leaving room for the take button
            // m_7856_ puts at the same y.
            g.m_280509_(left + 10, y, left + WIDTH - 10 - 60, y + 14, 0x40241634);
            Component name = Component.m_237113_(e.name());
            // Names are cut to 110 pixels so they end before the owner label at left + 130, which
            // is cut to 80.
            g.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, name, 110),
                    left + 14, y + 3, TITLE_COLOR, false);
            Component who = Component.m_237110_("gui.elsazo.soul_chest.by", e.label());
            g.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, who, 80),
                    left + 130, y + 3, DIM_COLOR, false);
        }

        // Pages are shown counting from 1: page 0 of 3 reads 1 / 3.
        g.m_280614_(this.f_96547_, Component.m_237113_((this.chest.page() + 1) + " / " + this.chest.pageCount()),
                left + 60, top + HEIGHT - 23, DIM_COLOR, false);

        // The superclass call comes last, so the widgets are drawn over the panel and rows.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
