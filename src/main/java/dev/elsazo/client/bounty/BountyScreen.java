/*
 * Client-side screen that shows a list of players with bounty amounts and a separate "ultima"
 * panel, and sends every button press to the server as a BountyActionPacket. All server data
 * arrives in one BountyListPacket; open() either creates the screen or swaps that packet into the
 * screen already showing. m_7856_ builds the widgets and m_88315_ draws the text for whichever
 * mode the static ultimaMode flag selects. The selection, scroll offset and typed amount are kept
 * in fields, and m_232761_ is called after each change to them.
 */
package dev.elsazo.client.bounty;

import dev.elsazo.client.AmountDisplay;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.network.BountyActionPacket;
import dev.elsazo.network.BountyListPacket;
import dev.elsazo.network.NetworkHandler;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BountyScreen extends Screen implements SizedScreen {

    private static final int WIDTH = 300;
    private static final int HEIGHT = 238;
    private static final int PADDING = 8;
    private static final int ROW_HEIGHT = 18;
    /**
     * Y offset of the first list row below the panel top; rows are ROW_HEIGHT apart and at most 8
     * are shown, so the list is 144 pixels tall.
     */
    private static final int ENTRY_TOP = 22;

    private static final int TEXT_COLOR = 0x404040;
    private static final int GRAY_COLOR = 0x707070;
    private static final int GOLD_COLOR = 0xB8860B;
    private static final int LIGHT_COLOR = 0xB03030;

    private BountyListPacket bountyData;
    private int left;
    private int top;
    private int scrollOffset;
    /**
     * Right edge of the tab button, set in m_7856_; m_88315_ shortens the EMC readout if its full
     * form would start within 6 pixels of this edge.
     */
    private int rightEdge;

    @Nullable private UUID selectedId;
    /**
     * Keeps the typed amount outside the EditBox so it survives each widget rebuild; every action
     * packet carries it, whichever action is sent.
     */
    private String amountText = "";
    private EditBox amountBox;

    /**
     * Static, so the chosen mode stays in place when the screen is closed and a new instance is
     * opened.
     */
    private static boolean ultimaMode;

    private BountyScreen(BountyListPacket data) {
        super(Component.m_237115_("gui.elsazo.bounty.title"));
        this.bountyData = data;
    }

    /**
     * If a BountyScreen is already the current screen, only its data is replaced, so scroll
     * position, selection and typed amount are kept.
     */
    public static void open(BountyListPacket data) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BountyScreen screen) {
            screen.bountyData = data;
            screen.m_232761_();
            return;
        }
        mc.m_91152_(new BountyScreen(data));
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    protected void m_7856_() {
        left = (this.f_96543_ - WIDTH) / 2;
        top = (this.f_96544_ - HEIGHT) / 2;
        // The tab button sits right after the title; its width is fitted to the longer of its two
        // labels plus 14, so it stays the same size when the mode is toggled.
        int resourcesWidth = this.f_96547_.m_92852_(this.f_96539_) + 10;
        int tabText = Math.max(
                this.f_96547_.m_92852_(Component.m_237115_("gui.elsazo.ubounty.tab")),
                this.f_96547_.m_92852_(Component.m_237115_("gui.elsazo.ubounty.tab_back"))) + 14;
        rightEdge = left + PADDING + resourcesWidth + tabText;
        Button tabButton = Button.m_253074_(
            Component.m_237115_(ultimaMode ? "gui.elsazo.ubounty.tab_back" : "gui.elsazo.ubounty.tab")
                .m_130940_(ultimaMode ? ChatFormatting.WHITE : ChatFormatting.DARK_PURPLE),
            b -> {
                // Flipping the static flag and then calling m_232761_ switches between the list
                // widgets and the ultima widgets.
                ultimaMode = !ultimaMode;
                m_232761_();
            })
            .m_252987_(left + PADDING + resourcesWidth, top + 4, tabText, 14)
            .m_253136_();
        this.m_142416_(tabButton);

        if (ultimaMode) {
            buildUltimaWidgets();
            return;
        }

        // Clamps the offset to the range 0 to size minus 8, since the list may have shrunk since
        // the last refresh; with 12 entries the largest offset is 4, and with 8 or fewer it is 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, bountyData.entries().size() - 8));
        for (int i = 0; i < 8 && scrollOffset + i < bountyData.entries().size(); i++) {
            BountyListPacket.BountyEntry entry = bountyData.entries().get(scrollOffset + i);
            // isMe marks the viewer's own row, and isHunting marks the row whose player matches
            // the packet's ownerId.
            boolean isMe = entry.playerId().equals(bountyData.playerId());
            boolean isHunting = bountyData.hasOwner() && bountyData.ownerId().equals(entry.playerId());
            // Amounts are decimal strings, so only the exact text "0" counts as no bounty.
            boolean hasBounty = !entry.amount().equals("0");
            Button hunt = Button.m_253074_(
                    Component.m_237115_(isHunting ? "gui.elsazo.bounty.hunting" : "gui.elsazo.bounty.hunt")
                        .m_130940_(isHunting ? ChatFormatting.GOLD : ChatFormatting.WHITE),
                    b -> sendAction(
                        isHunting ? BountyActionPacket.Action.STOP : BountyActionPacket.Action.HUNT,
                        entry.playerId()))
                .m_252987_(left + WIDTH - PADDING - 56, top + ENTRY_TOP + i * ROW_HEIGHT, 56, 16)
                .m_253136_();
            // The button is usable to stop the current hunt, or to start one on another player who
            // has a bounty and for whom canInteract is false. For example, another player with a
            // bounty and canInteract true gets a disabled button with the no_ally tooltip.
            hunt.f_93623_ = isHunting || !isMe && hasBounty && !entry.canInteract();
            // The viewer's own row gets no tooltip. Other disabled rows are told either no_ally
            // (when canInteract is true) or no_bounty.
            if (!hunt.f_93623_ && !isMe) {
                hunt.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    entry.canInteract() ? "gui.elsazo.bounty.no_ally" : "gui.elsazo.bounty.no_bounty")));
            }
            this.m_142416_(hunt);
        }

        // The footer starts 8 pixels below the list: top + 22 + 8 * 18 + 8 = top + 174.
        int footer = top + ENTRY_TOP + 8 * ROW_HEIGHT + 8;
        amountBox = new EditBox(this.f_96547_, left + PADDING, footer + 12, 110, 16, Component.m_237115_("gui.elsazo.bounty.amount"));
        amountBox.m_94199_(24);
        amountBox.m_257771_(Component.m_237115_("gui.elsazo.bounty.amount").m_130940_(ChatFormatting.DARK_GRAY));
        // Restores the saved text into the new box, and the responder keeps amountText in step
        // with each edit.
        amountBox.m_94144_(amountText);
        amountBox.m_94151_(s -> amountText = s);
        this.m_142416_(amountBox);

        Button post = Button.m_253074_(Component.m_237115_("gui.elsazo.bounty.post"), b -> {
            if (selectedId != null) sendAction(BountyActionPacket.Action.POST, selectedId);
        }).m_252987_(left + 122, footer + 10, 60, 20).m_253136_();
        // Posting needs a selected player other than the viewer; the click handler checks for null
        // again before sending.
        post.f_93623_ = selectedId != null && !selectedId.equals(bountyData.playerId());
        post.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.bounty.post_hint")));
        this.m_142416_(post);

        Button claim = Button.m_253074_(Component.m_237115_("gui.elsazo.bounty.claim"),
                b -> sendAction(BountyActionPacket.Action.CLAIM, bountyData.playerId()))
            .m_252987_(left + WIDTH - PADDING - 60, footer + 34, 60, 20).m_253136_();
        // Claim is enabled only when the pending balance is not the exact string "0".
        claim.f_93623_ = !bountyData.balance().equals("0");
        this.m_142416_(claim);

        Button done = Button.m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
            .m_252987_(left + WIDTH - PADDING - 60, footer + 10, 60, 20).m_253136_();
        this.m_142416_(done);
    }

    /**
     * Lays out the ultima widgets in a row at top + 150, leaving the area above it for the text
     * drawn by renderUltimaInfo, plus claim and done buttons along the bottom.
     */
    private void buildUltimaWidgets() {
        BountyListPacket.BountyInfo ub = bountyData.info();
        int row = top + HEIGHT - 88;

        amountBox = new EditBox(this.f_96547_, left + PADDING, row, 110, 16,
                Component.m_237115_("gui.elsazo.bounty.amount"));
        amountBox.m_94199_(24);
        // The placeholder shows the formatted stellarName value under the ubounty.min key.
        amountBox.m_257771_(Component.m_237110_("gui.elsazo.ubounty.min",
                formatNumber(ub.stellarName())).m_130940_(ChatFormatting.DARK_GRAY));
        amountBox.m_94144_(amountText);
        amountBox.m_94151_(s -> amountText = s);
        this.m_142416_(amountBox);

        Button bid = Button.m_253074_(Component.m_237115_("gui.elsazo.ubounty.bid"),
                b -> sendAction(BountyActionPacket.Action.ULTIMA_BID, bountyData.playerId()))
            .m_252987_(left + 122, row - 2, 60, 20).m_253136_();
        // Bidding needs a nonzero tier and is blocked while the viewer is leading.
        bid.f_93623_ = ub.tier() != 0 && !ub.leading();
        bid.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.ubounty.bid_hint")));
        this.m_142416_(bid);

        // A positive expiry means the viewer currently holds the stake, so the button drops it
        // instead of accepting.
        boolean canDrop = ub.expiry() > 0;
        Button accept = Button.m_253074_(
                Component.m_237115_(canDrop ? "gui.elsazo.ubounty.drop" : "gui.elsazo.ubounty.accept")
                    .m_130940_(canDrop ? ChatFormatting.GOLD : ChatFormatting.WHITE),
                b -> sendAction(canDrop ? BountyActionPacket.Action.ULTIMA_DROP
                        : BountyActionPacket.Action.ULTIMA_ACCEPT, bountyData.playerId()))
            .m_252987_(left + 186, row - 2, 106, 20).m_253136_();
        // Accepting also requires a nonzero tier, a nonzero top amount, and that the viewer is
        // neither leading nor has already bid (owned).
        accept.f_93623_ = canDrop || (ub.tier() != 0 && !ub.leading() && !ub.owned() && !ub.amount().equals("0"));
        accept.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.ubounty.accept_hint")));
        this.m_142416_(accept);

        Button claim = Button.m_253074_(Component.m_237115_("gui.elsazo.bounty.claim"),
                b -> sendAction(BountyActionPacket.Action.CLAIM, bountyData.playerId()))
            .m_252987_(left + WIDTH - PADDING - 60, top + HEIGHT - 28, 60, 20).m_253136_();
        claim.f_93623_ = !bountyData.balance().equals("0");
        this.m_142416_(claim);

        Button done = Button.m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
            .m_252987_(left + WIDTH - PADDING - 60 - 64, top + HEIGHT - 28, 60, 20).m_253136_();
        this.m_142416_(done);
    }

    /**
     * Every action carries the block position from the packet, the chosen target and the raw typed
     * amount, unchecked; the server is left to interpret the amount.
     */
    private void sendAction(BountyActionPacket.Action action, UUID target) {
        NetworkHandler.CHANNEL.sendToServer(
            new BountyActionPacket(bountyData.pos(), action, target, amountText));
    }

    /**
     * Adds grouping separators for the default locale to any integer of any size, for example
     * "1234567" becomes "1,234,567". Text that BigInteger cannot parse is returned unchanged.
     */
    private static String formatNumber(String value) {
        try {
            return String.format("%,d", new BigInteger(value));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    @Nullable
    private BountyListPacket.BountyEntry findEntry(UUID playerId) {
        for (BountyListPacket.BountyEntry entry : bountyData.entries()) {
            if (entry.playerId().equals(playerId)) return entry;
        }
        return null;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, left, top, WIDTH, HEIGHT);

        graphics.m_280614_(this.f_96547_, this.f_96539_, left + PADDING, top + 8, TEXT_COLOR, false);
        Component myEmc = Component.m_237110_("gui.elsazo.bounty.your_emc",
                formatNumber(bountyData.emc()));
        // If the full number would run into the tab button area, the abbreviated form is used
        // instead.
        if (left + WIDTH - PADDING - this.f_96547_.m_92852_(myEmc) < rightEdge + 6) {
            myEmc = Component.m_237110_("gui.elsazo.bounty.your_emc",
                    BevelContainerScreen.abbreviateNumber(bountyData.emc()));
        }
        int myEmcWidth = this.f_96547_.m_92852_(myEmc);
        graphics.m_280614_(this.f_96547_, myEmc, left + WIDTH - PADDING - myEmcWidth, top + 8, GRAY_COLOR, false);

        // Ultima mode draws its own panel and skips the list, scrollbar and footer text, but still
        // calls super so that widgets are drawn.
        if (ultimaMode) {
            renderUltimaInfo(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTicks);
            return;
        }

        int listBox = ROW_HEIGHT * 8;
        graphics.m_280509_(left + PADDING - 1, top + ENTRY_TOP - 2,
            left + WIDTH - PADDING + 1, top + ENTRY_TOP + listBox, 0x22000000);
        if (bountyData.entries().isEmpty()) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.elsazo.bounty.empty"),
                left + PADDING + 4, top + ENTRY_TOP + 4, GRAY_COLOR, false);
        }

        for (int i = 0; i < 8 && scrollOffset + i < bountyData.entries().size(); i++) {
            BountyListPacket.BountyEntry entry = bountyData.entries().get(scrollOffset + i);
            int y = top + ENTRY_TOP + i * ROW_HEIGHT;

            // The highlight spans the same area that m_6375_ treats as clickable, stopping short
            // of the hunt button column.
            if (entry.playerId().equals(selectedId)) {
                graphics.m_280509_(left + PADDING, y - 1,
                    left + WIDTH - PADDING - 58, y + ROW_HEIGHT - 2, 0x30B8860B);
            }

            int dot = entry.online() ? 0xFF3FB950 : 0xFF8A8A8A;
            graphics.m_280509_(left + PADDING + 3, y + 5, left + PADDING + 6, y + 8, dot);

            String name = entry.playerName();
            if (entry.playerId().equals(bountyData.playerId())) {
                name += " " + Component.m_237115_("gui.elsazo.bounty.you").getString();
            }

            boolean hasBounty = !entry.amount().equals("0");
            Component amount = hasBounty
                    ? Component.m_237113_(formatNumber(entry.amount()) + " EMC")
                    : Component.m_237113_("-");
            // Amounts are right-aligned 62 pixels in from the panel edge, just left of the
            // 56-pixel hunt button.
            int amountRightEdge = left + WIDTH - PADDING - 62;
            graphics.m_280614_(this.f_96547_, amount, amountRightEdge - this.f_96547_.m_92852_(amount), y + 4,
                hasBounty ? GOLD_COLOR : GRAY_COLOR, false);

            // Space for the name ends 6 pixels before the amount, and shrinks further by the
            // hunter-count label plus a 6-pixel gap when that label is shown.
            int nameLimit = amountRightEdge - this.f_96547_.m_92852_(amount) - 6;
            if (entry.bountyCount() > 0) {
                Component hunters = Component.m_237110_("gui.elsazo.bounty.hunters", entry.bountyCount());
                nameLimit -= this.f_96547_.m_92852_(hunters) + 6;
                graphics.m_280614_(this.f_96547_, hunters,
                    amountRightEdge - this.f_96547_.m_92852_(amount) - 6 - this.f_96547_.m_92852_(hunters), y + 4,
                    LIGHT_COLOR, false);
            }
            // Name width is capped at 140 and measured from the name's x position (left + PADDING
            // + 10), then ellipsized to fit.
            int nameWidth = Math.min(140, nameLimit - (left + PADDING + 10));
            FormattedCharSequence shown = BevelContainerScreen.ellipsize(this.f_96547_, Component.m_237113_(name), nameWidth);
            graphics.m_280649_(this.f_96547_, shown, left + PADDING + 10, y + 4, TEXT_COLOR, false);
        }

        if (bountyData.entries().size() > 8) {
            // The thumb height is in proportion to the visible fraction, with a minimum of 8. For
            // 12 entries: 144 * 8 / 12 = 96 tall, and at offset 2 it sits (144 - 96) * 2 / 4 = 24
            // pixels down.
            int barHeight = Math.max(8, listBox * 8 / bountyData.entries().size());
            int barY = top + ENTRY_TOP + (listBox - barHeight) * scrollOffset
                / Math.max(1, bountyData.entries().size() - 8);
            graphics.m_280509_(left + WIDTH - PADDING + 2, barY,
                left + WIDTH - PADDING + 3, barY + barHeight, 0xFF8B8B8B);
        }

        int footer = top + ENTRY_TOP + 8 * ROW_HEIGHT + 8;
        BountyListPacket.BountyEntry selected = selectedId == null ? null : findEntry(selectedId);
        Component postTarget = selected == null
                ? Component.m_237115_("gui.elsazo.bounty.pick")
                : Component.m_237110_("gui.elsazo.bounty.put_on", selected.playerName());
        graphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, postTarget, 220),
            left + PADDING, footer, TEXT_COLOR, false);

        // hunted can be null when the hunted player is not in the list; the hunt line then shows
        // "?" as the name.
        BountyListPacket.BountyEntry hunted = bountyData.hasOwner() ? findEntry(bountyData.ownerId()) : null;
        Component huntStatus = bountyData.hasOwner()
                ? Component.m_237110_("gui.elsazo.bounty.your_hunt",
                hunted == null ? "?" : hunted.playerName())
                : Component.m_237115_("gui.elsazo.bounty.no_hunt");
        graphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, huntStatus, 220),
            left + PADDING, footer + 36, bountyData.hasOwner() ? GOLD_COLOR : GRAY_COLOR, false);

        Component pending = Component.m_237110_("gui.elsazo.bounty.rewards",
                formatNumber(bountyData.balance()));
        graphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, pending, 220),
            left + PADDING, footer + 48, bountyData.balance().equals("0") ? GRAY_COLOR : 0x2E7D32, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Converts ticks to whole minutes at 1200 ticks each, dropping the remainder. For example,
     * 90000 ticks is 75 minutes, shown as "1h 15m", and 1800000 ticks is 1500 minutes, shown as
     * "1d 1h"; anything under 1200 ticks shows "0m".
     */
    private static String formatTicks(long ticks) {
        long minutes = ticks / 1200;
        if (minutes >= 1440) return (minutes / 1440) + "d " + ((minutes % 1440) / 60) + "h";
        if (minutes >= 60) return (minutes / 60) + "h " + (minutes % 60) + "m";
        return minutes + "m";
    }

    private void renderUltimaInfo(GuiGraphics graphics) {
        BountyListPacket.BountyInfo ub = bountyData.info();
        int textLeft = left + PADDING + 2;
        int lineY = top + ENTRY_TOP + 6;
        Component ruleText = Component.m_237115_("gui.elsazo.ubounty.rules");
        // Rule text is wrapped at 280 pixels and capped at 5 lines, the same limit passed to
        // drawWrappedText below, so infoBottom matches what is drawn. With 3 lines, infoBottom is
        // lineY + 54 + 30 + 2.
        int ruleLines = Math.min(5, this.f_96547_.m_92923_(ruleText, 280).size());
        int infoBottom = lineY + 54 + ruleLines * 10 + 2;
        // The backdrop reaches at least top + 140, or further when the wrapped rules push
        // infoBottom lower.
        graphics.m_280509_(left + PADDING - 1, top + ENTRY_TOP, left + WIDTH - PADDING + 1,
                Math.max(top + 140, infoBottom + 12), 0x22000000);

        Component line1;
        // Tier 0 shows the none message, tiers 2 and 3 have their own messages, and any other tier
        // falls back to the held message, each with the leader's name.
        if (ub.tier() == 0) {
            line1 = Component.m_237115_("gui.elsazo.ubounty.none");
        } else if (ub.tier() == 2) {
            line1 = Component.m_237110_("gui.elsazo.ubounty.chest", ub.leaderName());
        } else if (ub.tier() == 3) {
            line1 = Component.m_237110_("gui.elsazo.ubounty.backpack", ub.leaderName());
        } else {
            line1 = Component.m_237110_("gui.elsazo.ubounty.held", ub.leaderName());
        }
        graphics.m_280614_(this.f_96547_, line1, textLeft, lineY, 0x5B1A8C, false);

        boolean hasTop = !ub.amount().equals("0");
        Component line2 = hasTop
                ? Component.m_237110_("gui.elsazo.ubounty.top", formatNumber(ub.amount()), ub.title())
                : Component.m_237115_("gui.elsazo.ubounty.no_bid");
        graphics.m_280614_(this.f_96547_, line2, textLeft, lineY + 14,
                hasTop ? GOLD_COLOR : GRAY_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.elsazo.ubounty.hunters", ub.memberCount()),
                textLeft, lineY + 26, LIGHT_COLOR, false);

        Component stake;
        // Checked in order: a positive expiry (the viewer holds it, with time left) wins over
        // owned, which wins over leading.
        if (ub.expiry() > 0) {
            stake = Component.m_237110_("gui.elsazo.ubounty.yours", formatTicks(ub.expiry()));
        } else if (ub.owned()) {
            stake = Component.m_237115_("gui.elsazo.ubounty.you_bid");
        } else if (ub.leading()) {
            stake = Component.m_237115_("gui.elsazo.ubounty.you_hold");
        } else {
            stake = Component.m_237115_("gui.elsazo.ubounty.not_yours");
        }
        graphics.m_280614_(this.f_96547_, stake, textLeft, lineY + 38,
                ub.expiry() > 0 ? GOLD_COLOR : GRAY_COLOR, false);

        BevelContainerScreen.drawWrappedText(graphics, this.f_96547_, ruleText,
                textLeft, lineY + 54, 280, GRAY_COLOR, 5);

        Component next = Component.m_237110_("gui.elsazo.ubounty.next", formatNumber(ub.stellarName()));
        graphics.m_280614_(this.f_96547_, next, textLeft, infoBottom, TEXT_COLOR, false);

        Component pending = Component.m_237110_("gui.elsazo.bounty.rewards",
                formatNumber(bountyData.balance()));
        graphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, pending, 150),
                left + PADDING, top + HEIGHT - 22, bountyData.balance().equals("0") ? GRAY_COLOR : 0x2E7D32, false);

        // amountBox is null until the widgets have been built; when present, the typed amount is
        // rendered just below the box, up to 170 pixels wide.
        if (amountBox != null) {
            AmountDisplay.renderAmount(graphics, this.f_96547_, amountBox.m_94155_(), false,
                amountBox.m_252754_(), amountBox.m_252907_() + amountBox.m_93694_() + 2, 170);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // List rows are only clickable in list mode. The x range stops 58 pixels from the right
        // edge so clicks on the hunt buttons reach the buttons rather than selecting the row.
        if (!ultimaMode) {
            for (int i = 0; i < 8 && scrollOffset + i < bountyData.entries().size(); i++) {
                int y = top + ENTRY_TOP + i * ROW_HEIGHT;
                if (mouseX >= left + PADDING && mouseX < left + WIDTH - PADDING - 58
                    && mouseY >= y - 1 && mouseY < y + ROW_HEIGHT - 2) {
                    // Selecting a row stores only the player id, so the selection follows that
                    // player across refreshes and scrolling; it is re-resolved with findEntry when
                    // drawn.
                    selectedId = bountyData.entries().get(scrollOffset + i).playerId();
                    m_232761_();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per scroll event whatever the size of delta, with positive delta scrolling
        // toward the top. The result is clamped to 0 through size minus 8, and the event is always
        // consumed, even in ultima mode.
        int next = Math.max(0, Math.min(Math.max(0, bountyData.entries().size() - 8),
            scrollOffset - (int) Math.signum(delta)));
        if (next != scrollOffset) {
            scrollOffset = next;
            m_232761_();
        }
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
