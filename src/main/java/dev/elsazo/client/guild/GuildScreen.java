/*
 * Shows a guild panel built from one GuildPacket snapshot and turns each click into a
 * GuildClientHandler.sendAction call; the screen never edits guild data itself, it waits for a new
 * packet through setGuild and then rebuilds its widgets. Widgets are created in m_7856_ from the
 * current state (tab, scroll, selected member, armed confirm key, perk index), while m_88315_
 * paints text, grids and lists at the same coordinates, and m_6375_ repeats those coordinates for
 * hit tests, so layout constants must change together in build, draw and click code. Guildless
 * players get two tabs (listings and invites); members get four (members, requests, settings,
 * perks).
 */
package dev.elsazo.client.guild;

import dev.elsazo.admin.DevBuild;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.PlayerUuidHolder;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.guild.GuildFeatures;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.guild.GuildPacket;
import dev.elsazo.guild.GuildSavedData;
import dev.elsazo.guild.GuildWaypointPacket;
import dev.elsazo.registry.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The guild screen: for guildless players the browse/invites list (create,
 * apply, accept), for members a tabbed view - stats, members with promote/
 * demote/kick/transfer/locate, requests, settings and perks.
 */
public class GuildScreen extends Screen implements SizedScreen {
    /** Overall frame size. */
    static final int PANEL_WIDTH = 336;
    /**
     * Frame height; the footer row (top + PANEL_HEIGHT - 24) and the message line (top +
     * PANEL_HEIGHT - 44) are measured up from it.
     */
    static final int PANEL_HEIGHT = 240;

    /**
     * Visible list rows; scrolling is clamped to entryCount() - ROWS, so a list with 8 or fewer
     * entries never scrolls.
     */
    private static final int ROWS = 8;
    /**
     * Row pitch: 16 px buttons plus a 2 px gap. Row r starts at top + LIST_TOP + r * 18.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Offset of the first list row below the frame top; for example row 3 sits at top + 52 + 54 =
     * top + 106.
     */
    private static final int LIST_TOP = 52;

    /**
     * Plain RGB text colours; draw calls take them as-is, while the fill colours further down
     * carry an explicit 0xFF alpha.
     */
    static final int TEXT_DARK = 0x404040;
    static final int TEXT_GRAY = 0x707070;
    static final int ACCENT_COLOR = 0xB8860B;
    static final int ALERT_COLOR = 0xB03030;
    static final int GOOD_COLOR = 0x2E7D32;

    /** Lifetime of invites and join requests. */
    private static final long EXPIRY_MILLIS = 604800000L;

    /**
     * Current snapshot; every build, draw and click reads it, and setGuild replaces it.
     */
    private GuildPacket guild;
    /**
     * Panel origin, recomputed in m_7856_ from the screen size so all other coordinates are
     * offsets from left and top.
     */
    private int left;
    private int top;
    /**
     * Index of the first visible row in whichever list the tab shows; reset to 0 on tab change and
     * clamped in m_7856_ and on scroll.
     */
    private int scroll;
    /**
     * Static, so the chosen tab survives closing and reopening the screen; m_7856_ clamps it when
     * the tab count changes.
     */
    private static int tab;
    /** Selected member on the members tab. */
    @Nullable
    private UUID selectedMember;
    /** Key of the confirm button armed for a second press. */
    @Nullable
    private String confirmTarget;

    /**
     * SizedScreen contract: reports the fixed frame size, not the window size.
     */
    @Override
    public int getWidth() {
        return PANEL_WIDTH;
    }

    @Override
    public int getHeight() {
        return PANEL_HEIGHT;
    }

    /**
     * Invite field text lives here because the EditBox is recreated on every rebuild; the box is
     * refilled from this value each time.
     */
    private String inviteName = "";
    /**
     * Palette index picked on the settings tab, or -1 for no pick; the recolour button sends it
     * and resets it.
     */
    private int selectedColor = -1;
    /**
     * Status line state: shown by m_88315_ only while the clock is before messageUntil.
     */
    private Component message = Component.m_237119_();
    private int messageColor = TEXT_GRAY;
    private long messageUntil;

    private static final int PAD = 8;
    /**
     * Y offset of the permission grid header; rows follow 12 px below it at SWATCH_PAD intervals.
     */
    private static final int PERMS_TOP = 66;
    private static final int SWATCH_PAD = 13;
    /**
     * Width of each rank column in the permission grid; the checkbox sits 14 px into its column.
     */
    private static final int RANK_COL_WIDTH = 38;
    private static final int PERM_LABEL_WIDTH = 84;
    /**
     * X offset of the right-hand settings column (colour palette and settings buttons).
     */
    private static final int SETTINGS_X = 212;
    private static final int SIDE_TOP = 64;
    private static final int SWATCH_SIZE = 13;
    /** Selected perk on the perks tab. */
    private static int perkIndex;
    /**
     * X offset of the detail panel beside the members and perks lists; matches the 200 px list
     * width plus margin.
     */
    private static final int MIDDLE_X = 204;
    private static final int SIDE_PANEL_TOP = 52;

    /**
     * Any status text in the first packet is shown straight away as an alert.
     */
    GuildScreen(GuildPacket guild) {
        super(Component.m_237115_("gui.elsazo.guild.title"));
        this.guild = guild;
        showStatus(guild.getName());
    }

    void setGuild(GuildPacket guild) {
        // Tabs differ between guildless and member views, so a change of membership resets tab,
        // selection and scroll; a plain data refresh keeps them.
        boolean changed = this.guild.isInGuild() != guild.isInGuild();
        this.guild = guild;
        if (changed) {
            tab = 0;
            selectedMember = null;
            scroll = 0;
        }
        // Clearing confirmTarget means an armed button never survives a new packet; the rebuild
        // then recreates every widget from the new data.
        showStatus(guild.getName());
        confirmTarget = null;
        m_232761_();
    }

    /**
     * Announces where a member is (answer to the locate action), with the
     * distance when you are in the same dimension.
     */
    void showLocation(GuildWaypointPacket waypoint) {
        // Builds "name is in dimension at x y z" with floored block coordinates, then appends
        // distance and compass direction when possible.
        Minecraft mc = Minecraft.m_91087_();
        Component dimension = Component.m_237115_("gui.elsazo.guild.dim."
                + dimensionName(waypoint.description()));
        Component text = Component.m_237110_("gui.elsazo.guild.located",
                new Object[]{waypoint.getName(), dimension, (int) Math.floor(waypoint.posX()),
                        (int) Math.floor(waypoint.posY()), (int) Math.floor(waypoint.posZ())});
        // Distance is only meaningful in the same dimension, so the player's dimension id string
        // is compared with the waypoint's; both player and level must exist.
        if (mc.f_91074_ != null && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(waypoint.description())) {
            // Horizontal distance only; for dx = 30 and dz = 40 the appended text reads 50 blocks
            // in the direction GuildManager.compassDirection gives for that vector.
            double dx = waypoint.posX() - mc.f_91074_.m_20185_();
            double dz = waypoint.posZ() - mc.f_91074_.m_20189_();
            text = text.m_6881_().m_130946_(" ").m_7220_(Component.m_237110_(
                    "message.elsazo.guild.locate_far",
                    new Object[]{(int) Math.round(Math.sqrt(dx * dx + dz * dz)),
                            Component.m_237115_("gui.elsazo.guild.dir."
                                    + GuildManager.compassDirection(dx, dz))}));
        }
        // Located messages use a blue that differs from the alert and good colours so they stand
        // apart in the status line.
        showMessage(text, 0x1E6FA8);
    }

    /**
     * Maps a dimension id to a translation suffix; any modded or unknown dimension falls back to
     * "other".
     */
    private static String dimensionName(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "other";
        };
    }

    /** Shows the packet's status text, if any, as an alert line. */
    private void showStatus(String text) {
        // When parseComponent yields null the current message is left untouched.
        Component component = GuildClientHandler.parseComponent(text);
        if (component != null) {
            showMessage(component, ALERT_COLOR);
        }
    }

    private void showMessage(Component component, int color) {
        message = component;
        messageColor = color;
        // Status messages stay visible for 8 seconds from the moment they are set.
        messageUntil = System.currentTimeMillis() + 8000;
    }

    /** Largest whole time unit: "3m", "2h", "5d". */
    static String formatDuration(long millis) {
        // Worked: 5,400,000 ms is 90 minutes, which is at least 60, so "1h"; 3,000,000 ms is 50
        // minutes, so "50m"; 3000 minutes gives 3000 / 1440 = "2d". Zero or negative input prints
        // "1m" through the Math.max.
        long minutes = millis / 60_000;
        if (minutes >= 1440) return minutes / 1440 + "d";
        if (minutes >= 60) return minutes / 60 + "h";
        return Math.max(1, minutes) + "m";
    }

    /** Like formatDuration, but never below one minute. */
    private static String formatCooldown(long millis) {
        // Clamping to 60,000 ms keeps a few remaining seconds from rounding down to a misleading
        // value; formatDuration then reports at least "1m".
        return formatDuration(Math.max(60_000, millis));
    }

    private boolean hasPermission(GuildSavedData.Permission permission) {
        // The owner passes every check. Other ranks read a bitmask from getPermissionCounts():
        // column 0 for co-owners, 1 for officers and 2 for every other rank, with one bit per
        // Permission ordinal. For an officer and a permission with ordinal 3 the test is mask[1] &
        // 0b1000.
        GuildPacket.GuildInfo info = guild.getGuild();
        if (info.getLevel() == GuildSavedData.Rank.OWNER.ordinal()) return true;
        int rankIndex = info.getLevel() == GuildSavedData.Rank.CO_OWNER.ordinal() ? 0
                : info.getLevel() == GuildSavedData.Rank.OFFICER.ordinal() ? 1 : 2;
        return (info.getPermissionCounts()[rankIndex] & (1 << permission.ordinal())) != 0;
    }

    private boolean isOwner() {
        // Owner test by comparing the player's own rank ordinal from the snapshot.
        return guild.getGuild().getLevel() == GuildSavedData.Rank.OWNER.ordinal();
    }

    /** Members at a rank, for the co-owner cap. */
    private int countRank(GuildSavedData.Rank rank) {
        // Linear count over the member list; used only to cap the owner at two co-owners when
        // promoting.
        int count = 0;
        for (GuildPacket.MemberEntry member : guild.getGuild().getMembers()) {
            if (member.rank() == rank.ordinal()) count++;
        }
        return count;
    }

    @Nullable
    private GuildPacket.MemberEntry findMember(UUID id) {
        for (GuildPacket.MemberEntry member : guild.getGuild().getMembers()) {
            if (member.memberId().equals(id)) return member;
        }
        return null;
    }

    /**
     * A two-step button for destructive actions (kick, transfer, leave,
     * disband): the first press arms it, the second runs the action.
     */
    private Button confirmButton(String labelKey, String key, Runnable action, int x, int y, int width) {
        // The key identifies the action and, for kick and transfer, the member, so arming one
        // member's kick does not arm another's. An armed button is relabelled in red.
        boolean armed = key.equals(confirmTarget);
        return Button.m_253074_(armed
                        ? Component.m_237115_("gui.elsazo.guild.sure").m_130940_(ChatFormatting.RED)
                        : Component.m_237115_(labelKey), button -> {
                    // The check runs at click time, so a rebuild in between (new packet, tab
                    // switch, selection) that cleared confirmTarget makes the next press arm again
                    // instead of acting.
                    if (key.equals(confirmTarget)) {
                        confirmTarget = null;
                        action.run();
                    } else {
                        confirmTarget = key;
                        // Rebuilding is what swaps the label to the "sure" text; without it the
                        // armed state would only show on the next rebuild.
                        m_232761_();
                    }
                }).m_252987_(x, y, width, 16).m_253136_();
    }

    /**
     * The player's skin texture; anyone absent from the tab list gets the
     * default Steve/Alex skin by uuid.
     */
    static ResourceLocation skinFor(UUID playerId) {
        Minecraft mc = Minecraft.m_91087_();
        // Looks the player up in the connection's tab list; with no connection or no entry it
        // falls back to the uuid-based default skin.
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(playerId);
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(playerId);
    }

    private static Component rankName(int rank) {
        // Rank.of turns the stored ordinal into a Rank whose key selects the translation.
        return Component.m_237115_("gui.elsazo.guild.rank."
                + GuildSavedData.Rank.of(rank).key());
    }

    /** Rows of the currently shown list. */
    private int entryCount() {
        // Row count of the list the current tab shows. In a guild, tab 1 concatenates requests
        // then sent invites; tabs 2 and 3 report 0, which hides the scroll knob and pins scroll to
        // 0.
        if (!guild.isInGuild()) {
            return tab == 0 ? guild.getListings().size() : guild.getInvites().size();
        }
        return tab == 0 ? guild.getGuild().getMembers().size()
                : tab == 1 ? guild.getGuild().getRequests().size() + guild.getGuild().getInvites().size() : 0;
    }

    @Override
    protected void m_7856_() {
        // Centres the panel; dividing by 2 rounds toward zero, so an odd leftover pixel goes to
        // the right and bottom.
        left = (this.f_96543_ - PANEL_WIDTH) / 2;
        top = (this.f_96544_ - PANEL_HEIGHT) / 2;
        // Members have tabs 0 to 3, guildless players 0 to 1; a tab index carried over from the
        // other mode falls back to 0.
        if (tab > (guild.isInGuild() ? 3 : 1)) tab = 0;
        // Keeps scroll valid after the list shrank: with 12 entries and scroll 6 it becomes 4;
        // with 5 entries the upper bound is negative and the Math.max pins it to 0.
        scroll = Math.max(0, Math.min(scroll, entryCount() - ROWS));

        if (guild.isInGuild()) {
            buildGuildTab();
        } else {
            buildBrowseTab();
        }

        // The close button is always added, in the footer's right corner, whatever tab is built.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(left + PANEL_WIDTH - PAD - 50, top + PANEL_HEIGHT - 24, 50, 16).m_253136_());
    }

    /** Tab row under the header; the active tab is marked. */
    private void addTabs(String... keys) {
        // Tabs are laid out left to right, each as wide as its label, starting at the panel
        // padding.
        int x = left + PAD;
        for (int i = 0; i < keys.length; i++) {
            final int index = i;
            Component label = Component.m_237115_(keys[i]);
            // Show pending counts on the second tab.
            if (i == 1 && guild.isInGuild() && !guild.getGuild().getRequests().isEmpty()) {
                label = label.m_6881_().m_130946_(" (" + guild.getGuild().getRequests().size() + ")");
            } else if (i == 1 && !guild.isInGuild() && !guild.getInvites().isEmpty()) {
                label = label.m_6881_().m_130946_(" (" + guild.getInvites().size() + ")");
            }
            // Button width is the label's pixel width plus 14 for padding, so counts widen the tab
            // and push later tabs right.
            int width = f_96547_.m_92852_(label) + 14;
            Button tabButton = Button.m_253074_(i == tab ? label.m_6881_().m_130940_(ChatFormatting.YELLOW) : label,
                    button -> {
                        // Switching tabs resets scroll and disarms confirm buttons before
                        // rebuilding, since both refer to the old list.
                        tab = index;
                        scroll = 0;
                        confirmTarget = null;
                        m_232761_();
                    }).m_252987_(x, top + 32, width, 16).m_253136_();
            // The active tab is disabled so pressing it again does nothing; the yellow label marks
            // it.
            tabButton.f_93623_ = i != tab;
            m_142416_(tabButton);
            x += width + 2;
        }
    }

    private void buildBrowseTab() {
        addTabs("gui.elsazo.guild.tab.browse", "gui.elsazo.guild.tab.invites");
        // Create opens a separate creation screen with the same packet; it is greyed out while the
        // join cooldown runs.
        Button create = m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.elsazo.guild.create").m_130940_(ChatFormatting.GOLD),
                        button -> Minecraft.m_91087_().m_91152_(new GuildCreateScreen(guild)))
                .m_252987_(left + PANEL_WIDTH - PAD - 100, top + 32, 100, 16).m_253136_());
        create.f_93623_ = guild.getJoinCooldown() <= 0;
        create.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.guild.create_hint")));

        // Right edge for per-row buttons, 4 px inside the padding so they clear the scroll knob.
        int right = left + PANEL_WIDTH - PAD - 4;
        // Stops at ROWS rows or at the end of the list, whichever comes first; scroll + row is the
        // entry index.
        for (int row = 0; row < ROWS && scroll + row < entryCount(); row++) {
            int y = top + LIST_TOP + row * ROW_HEIGHT;
            if (tab == 0) {
                GuildPacket.GuildListing listing = guild.getListings().get(scroll + row);
                // A listing counts as full once its member count reaches listing.perks().
                boolean full = listing.memberCount() >= listing.perks();
                // Label precedence: a pending request always shows cancel; otherwise closed, then
                // full, then the ask label.
                Button ask = m_142416_(Button.m_253074_(listing.joined()
                                ? Component.m_237115_("gui.elsazo.guild.cancel_ask")
                                : !listing.open() ? Component.m_237115_("gui.elsazo.guild.closed")
                                : full ? Component.m_237115_("gui.elsazo.guild.full")
                                : Component.m_237115_("gui.elsazo.guild.ask"),
                                button -> GuildClientHandler.sendAction(listing.joined()
                                        ? GuildManager.GuildAction.CANCEL_REQUEST
                                        : GuildManager.GuildAction.REQUEST_JOIN, listing.id()))
                        .m_252987_(right - 78, y, 78, 16).m_253136_());
                // Cancelling stays possible in every case; asking needs an open, non-full guild
                // and no join cooldown.
                ask.f_93623_ = listing.joined() || (listing.open() && !full && guild.getJoinCooldown() <= 0);
            } else {
                GuildPacket.InviteListing invite = guild.getInvites().get(scroll + row);
                Button accept = m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.guild.accept")
                                .m_130940_(ChatFormatting.GREEN),
                                button -> GuildClientHandler.sendAction(GuildManager.GuildAction.ACCEPT_INVITE, invite.id()))
                        .m_252987_(right - 110, y, 54, 16).m_253136_());
                // Accepting an invite respects the join cooldown; declining is always available.
                accept.f_93623_ = guild.getJoinCooldown() <= 0;
                m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.guild.decline"), button ->
                        GuildClientHandler.sendAction(GuildManager.GuildAction.DECLINE_INVITE, invite.id()))
                        .m_252987_(right - 54, y, 54, 16).m_253136_());
            }
        }
    }

    private void buildGuildTab() {
        addTabs("gui.elsazo.guild.tab.members", "gui.elsazo.guild.tab.requests",
                "gui.elsazo.guild.tab.settings", "gui.elsazo.guild.tab.perks");
        GuildPacket.GuildInfo info = guild.getGuild();
        // Y of the footer row shared by the invite field, leave button and close button.
        int footer = top + PANEL_HEIGHT - 24;

        // Claim is offered while the guild reports itself as recruiting.
        if (info.isRecruiting()) {
            // Claim is a confirm button keyed "claim", shown in the header's right corner while
            // isRecruiting() is true.
            Button claim = m_142416_(confirmButton("gui.elsazo.guild.claim", "claim",
                    () -> GuildClientHandler.sendAction(GuildManager.GuildAction.CLAIM),
                    left + PANEL_WIDTH - PAD - 60, top + 32, 60));
            claim.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.guild.claim_hint")));
        }

        if (tab == 0) {
            buildMemberActions();
            // The invite field and button appear only for ranks holding the INVITE permission.
            if (hasPermission(GuildSavedData.Permission.INVITE)) {
                EditBox nameField = new EditBox(f_96547_, left + PAD, footer, 110, 16,
                        Component.m_237115_("gui.elsazo.guild.invite_hint"));
                // Field input is capped at 24 characters.
                nameField.m_94199_(24);
                nameField.m_257771_(Component.m_237115_("gui.elsazo.guild.invite_hint").m_130940_(ChatFormatting.DARK_GRAY));
                nameField.m_94144_(inviteName);
                // Each keystroke is copied to inviteName so the text survives rebuilds and the
                // button reads it.
                nameField.m_94151_(text -> inviteName = text);
                m_142416_(nameField);
                Button invite = m_142416_(Button.m_253074_(
                                Component.m_237115_("gui.elsazo.guild.invite"), button -> {
                            if (!inviteName.isBlank()) {
                                // The target is named by text, so the uuid and number arguments
                                // carry the zero placeholders; blank input sends nothing and the
                                // name is trimmed first.
                                GuildClientHandler.sendAction(GuildManager.GuildAction.INVITE,
                                        new UUID(0, 0), 0, inviteName.trim());
                                inviteName = "";
                            }
                        }).m_252987_(left + PAD + 112, footer, 50, 16).m_253136_());
                // Inviting is enabled while the member count is below info.getStats().getLevel(),
                // the same limit that gates accepting requests.
                invite.f_93623_ = info.getMembers().size() < info.getStats().getLevel();
            }
            int right = left + PANEL_WIDTH - PAD - 50 - 4;
            // Leaders of a guild with other members must hand ownership over first.
            boolean lockedOut = info.getMembers().size() > 1;
            if (!isOwner() || !lockedOut) {
                m_142416_(confirmButton(isOwner() ? "gui.elsazo.guild.disband" : "gui.elsazo.guild.leave",
                        "leave", () -> GuildClientHandler.sendAction(GuildManager.GuildAction.LEAVE),
                        right - 70, footer, 70));
            }
        } else if (tab == 1) {
            buildRequestsTab();
        } else if (tab == 2) {
            buildSettingsTab();
        } else {
            buildPerksTab();
        }
    }

    /** Action buttons in the selected member's panel - only what the rank allows. */
    private void buildMemberActions() {
        // Nothing is added when no member is selected or the selected id left the guild.
        GuildPacket.MemberEntry selected = selectedMember == null ? null : findMember(selectedMember);
        if (selected == null) return;
        GuildPacket.GuildInfo info = guild.getGuild();
        boolean self = PlayerUuidHolder.isCurrentPlayer(selected.memberId());
        int x = left + MIDDLE_X;
        // Buttons start 34 px below the list top, leaving room for the 24 px face and the two text
        // lines drawn in drawMembers.
        int buttonTop = top + LIST_TOP + 34; // below portrait, name and status line
        int width = 124;
        int myRank = info.getLevel();
        int theirRank = selected.rank();
        boolean leader = isOwner();

        // Buttons are created at 0,0 and collected first, then positioned in one loop, so hidden
        // actions leave no gaps in the column.
        List<Button> actions = new ArrayList<>();
        if (!self) {
            Button locate = Button.m_253074_(Component.m_237115_("gui.elsazo.guild.locate"),
                    button -> GuildClientHandler.sendAction(GuildManager.GuildAction.LOCATE, selected.memberId()))
                    .m_252987_(0, 0, width, 16).m_253136_();
            // Locate needs the member online and the LOCATE permission; it stays visible but
            // disabled otherwise.
            locate.f_93623_ = selected.online() && hasPermission(GuildSavedData.Permission.LOCATE);
            actions.add(locate);
            // Teleport is locked while its cooldown runs.
            boolean waiting = info.getTreasury() > 0;
            Button tp = Button.m_253074_(waiting
                            ? Component.m_237110_("gui.elsazo.guild.tp_wait", new Object[]{formatCooldown(info.getTreasury())})
                            : Component.m_237115_("gui.elsazo.guild.tp"),
                    button -> GuildClientHandler.sendAction(GuildManager.GuildAction.TP_REQUEST, selected.memberId()))
                    .m_252987_(0, 0, width, 16).m_253136_();
            tp.f_93623_ = selected.online()
                    && hasPermission(GuildSavedData.Permission.TELEPORT) && !waiting;
            tp.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.guild.tp_hint")));
            actions.add(tp);
            // Promote one step, never to owner. The owner may keep at most two
            // co-owners; others need PROMOTE, stay below their own rank and
            // never promote to co-owner. Demote mirrors the same steps down.
            int promoted = theirRank + 1;
            boolean promotable = promoted < GuildSavedData.Rank.OWNER.ordinal()
                    && (leader ? promoted != GuildSavedData.Rank.CO_OWNER.ordinal()
                    || countRank(GuildSavedData.Rank.CO_OWNER) < 2
                    : hasPermission(GuildSavedData.Permission.PROMOTE)
                    && promoted < myRank && promoted != GuildSavedData.Rank.CO_OWNER.ordinal());
            if (promotable) {
                actions.add(Button.m_253074_(Component.m_237110_("gui.elsazo.guild.promote", new Object[]{rankName(promoted)}),
                        button -> GuildClientHandler.sendAction(GuildManager.GuildAction.SET_RANK,
                                selected.memberId(), promoted, "")).m_252987_(0, 0, width, 16).m_253136_());
            }
            // Demotion is one step down, never below MEMBER and never from OWNER; non-owners need
            // PROMOTE and must strictly outrank the target.
            boolean demotable = theirRank > GuildSavedData.Rank.MEMBER.ordinal()
                    && theirRank < GuildSavedData.Rank.OWNER.ordinal()
                    && (leader || hasPermission(GuildSavedData.Permission.PROMOTE) && theirRank < myRank);
            if (demotable) {
                actions.add(Button.m_253074_(Component.m_237110_("gui.elsazo.guild.demote", new Object[]{rankName(theirRank - 1)}),
                        button -> GuildClientHandler.sendAction(GuildManager.GuildAction.SET_RANK,
                                selected.memberId(), theirRank - 1, "")).m_252987_(0, 0, width, 16).m_253136_());
            }
            // By operator precedence this reads: never the owner, and then either the leader, or
            // someone who outranks the target and holds KICK_MEMBERS for a member or KICK_OFFICERS
            // for an officer. Co-owners can therefore only be kicked by the leader.
            boolean kickable = theirRank != GuildSavedData.Rank.OWNER.ordinal()
                    && (leader || theirRank < myRank
                    && (theirRank == GuildSavedData.Rank.MEMBER.ordinal() && hasPermission(GuildSavedData.Permission.KICK_MEMBERS)
                    || theirRank == GuildSavedData.Rank.OFFICER.ordinal() && hasPermission(GuildSavedData.Permission.KICK_OFFICERS)));
            if (kickable) {
                // The confirm key embeds the member id so the armed state belongs to this member
                // only.
                actions.add(confirmButton("gui.elsazo.guild.kick", "kick:" + selected.memberId(),
                        () -> GuildClientHandler.sendAction(GuildManager.GuildAction.KICK, selected.memberId()), 0, 0, width));
            }
            // Only the owner sees transfer, with a two-step confirm like kick.
            if (leader) {
                actions.add(confirmButton("gui.elsazo.guild.transfer", "transfer:" + selected.memberId(),
                        () -> GuildClientHandler.sendAction(GuildManager.GuildAction.TRANSFER, selected.memberId()), 0, 0, width));
            }
        }
        // Stacks the surviving buttons 18 px apart from buttonTop in the side panel.
        for (int i = 0; i < actions.size(); i++) {
            Button button = actions.get(i);
            button.m_264152_(x, buttonTop + i * 18);
            m_142416_(button);
        }
    }

    private void buildRequestsTab() {
        GuildPacket.GuildInfo info = guild.getGuild();
        int right = left + PANEL_WIDTH - PAD - 4;
        // Requests occupy indices 0 to requests - 1 and sent invites follow; this split must match
        // entryCount and drawRequests.
        int requests = info.getRequests().size();
        for (int row = 0; row < ROWS && scroll + row < entryCount(); row++) {
            int index = scroll + row;
            int y = top + LIST_TOP + row * ROW_HEIGHT;
            if (index < requests) {
                GuildPacket.InviteEntry request = info.getRequests().get(index);
                Button accept = m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.guild.accept")
                                .m_130940_(ChatFormatting.GREEN),
                                button -> GuildClientHandler.sendAction(GuildManager.GuildAction.ACCEPT_REQUEST, request.playerId()))
                        .m_252987_(right - 110, y, 54, 16).m_253136_());
                // Accepting a request is disabled once the member count reaches the same capacity
                // that gates inviting.
                accept.f_93623_ = info.getMembers().size() < info.getStats().getLevel();
                m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.guild.decline"),
                        button -> GuildClientHandler.sendAction(GuildManager.GuildAction.DECLINE_REQUEST, request.playerId()))
                        .m_252987_(right - 54, y, 54, 16).m_253136_());
            } else {
                // Worked: with 3 requests, row index 5 maps to sent invite 2.
                GuildPacket.InviteEntry invited = info.getInvites().get(index - requests);
                m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.guild.uninvite"),
                        button -> GuildClientHandler.sendAction(GuildManager.GuildAction.CANCEL_INVITE, invited.playerId()))
                        .m_252987_(right - 54, y, 54, 16).m_253136_());
            }
        }
    }

    /**
     * Settings tab buttons: recolour and disband for the owner, the
     * open/closed toggle for those with the requests permission.
     */
    private void buildSettingsTab() {
        GuildPacket.GuildInfo info = guild.getGuild();
        int x = left + SETTINGS_X;
        // Only the owner gets the recolour button; it sends the picked palette index and clears
        // the pick.
        if (isOwner()) {
            Button recolor = m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.guild.recolor"),
                    button -> {
                        if (selectedColor >= 0) {
                            GuildClientHandler.sendAction(GuildManager.GuildAction.SET_COLOR,
                                    new UUID(0, 0), selectedColor, "");
                            selectedColor = -1;
                        }
                    }).m_252987_(x, top + SIDE_TOP + 52 + 4, 104, 16).m_253136_());
            // Active only for a pick that differs from the guild's current colour, compared as the
            // palette value against getColorIndex().
            recolor.f_93623_ = selectedColor >= 0 && GuildManager.GUILD_COLORS[selectedColor] != info.getColorIndex();
            recolor.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.guild.recolor_hint")));
        }
        // The toggle label shows the current state; anyone may see it but only holders of REQUESTS
        // can press it.
        Button open = m_142416_(Button.m_253074_(info.isOpen()
                                ? Component.m_237115_("gui.elsazo.guild.requests_open")
                                : Component.m_237115_("gui.elsazo.guild.requests_closed"),
                        button -> GuildClientHandler.sendAction(GuildManager.GuildAction.TOGGLE_OPEN))
                .m_252987_(x, top + SIDE_TOP + 52 + 26, 104, 16).m_253136_());
        open.f_93623_ = hasPermission(GuildSavedData.Permission.REQUESTS);
        if (isOwner()) {
            // The owner's disband here uses its own "disband" key, separate from the members tab's
            // "leave" key.
            Button disband = m_142416_(confirmButton("gui.elsazo.guild.disband", "disband",
                    () -> GuildClientHandler.sendAction(GuildManager.GuildAction.DISBAND), x, top + SIDE_TOP + 52 + 48, 104));
            disband.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.guild.disband_hint")));
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and frame first, then the view's text, then the status line; widgets are
        // drawn last by super so they sit on top.
        m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        if (guild.isInGuild()) {
            drawHeader(graphics, mouseX, mouseY);
        } else {
            drawList(graphics);
        }
        // The message is drawn over two wrapped lines at most, just above the footer, until its 8
        // seconds run out.
        if (System.currentTimeMillis() < messageUntil) {
            BevelContainerScreen.drawWrappedText(graphics, f_96547_, message, left + PAD,
                    top + PANEL_HEIGHT - 44, PANEL_WIDTH - 2 * PAD, messageColor, 2);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** List background and scroll knob, shared by all lists. */
    private void drawScrollbar(GuiGraphics graphics, int rightFor) {
        // Draws a translucent list backdrop up to rightFor and, only when the list overflows, a
        // grey knob 1 px wide against its right edge.
        int listTop = top + LIST_TOP;
        int listHeight = ROWS * ROW_HEIGHT;
        graphics.m_280509_(left + PAD - 1, listTop - 2, rightFor, listTop + listHeight, 0x22000000);
        if (entryCount() > ROWS) {
            // Worked: 20 entries give knob = max(8, 144 * 8 / 20) = 57 px; with scroll 6 of a
            // maximum 12 the knob top is listTop + 87 * 6 / 12 = listTop + 43.
            int knob = Math.max(8, listHeight * ROWS / entryCount());
            int knobY = listTop + (listHeight - knob) * scroll / Math.max(1, entryCount() - ROWS);
            graphics.m_280509_(rightFor - 2, knobY, rightFor - 1, knobY + knob, 0xFF8B8B8B);
        }
    }

    /** Browse tab: the public guild list and your invites. */
    private void drawList(GuiGraphics graphics) {
        // Screen title, then a line that shows the join cooldown in alert colour when it runs, or
        // a grey hint otherwise.
        graphics.m_280614_(f_96547_, f_96539_, left + PAD, top + PAD, TEXT_DARK, false);
        Component hop = guild.getJoinCooldown() > 0
                ? Component.m_237110_("gui.elsazo.guild.hop", new Object[]{formatCooldown(guild.getJoinCooldown())})
                : Component.m_237115_("gui.elsazo.guild.none_yet");
        graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, hop, PANEL_WIDTH - 2 * PAD),
                left + PAD, top + 20, guild.getJoinCooldown() > 0 ? ALERT_COLOR : TEXT_GRAY, false);
        drawScrollbar(graphics, left + PANEL_WIDTH - 7);
        // Empty lists get a single grey line; which key depends on the tab.
        if (entryCount() == 0) {
            graphics.m_280614_(f_96547_, Component.m_237115_(tab == 0
                            ? "gui.elsazo.guild.no_guilds" : "gui.elsazo.guild.no_invites"),
                    left + PAD + 4, top + LIST_TOP + 4, TEXT_GRAY, false);
        }
        for (int row = 0; row < ROWS && scroll + row < entryCount(); row++) {
            int y = top + LIST_TOP + row * ROW_HEIGHT;
            if (tab == 0) {
                GuildPacket.GuildListing listing = guild.getListings().get(scroll + row);
                int textX = left + PAD + 4;
                // Rank number counts from 1 across the whole list, so scrolling by 4 makes the
                // first row "5.".
                graphics.m_280056_(f_96547_, (scroll + row + 1) + ".", textX, y + 4, TEXT_GRAY, false);
                textX += 16;
                graphics.m_280614_(f_96547_, GuildClientHandler.formatTag(listing.name(), listing.level()), textX, y + 4, 0xFFFFFF, true);
                // Columns sit at fixed offsets (16, 56, 44 and 88 px) rather than measured widths,
                // so long tags may run into the member column.
                textX += 56;
                graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.guild.row_members",
                        new Object[]{listing.memberCount(), listing.perks()}), textX, y + 4, TEXT_DARK, false);
                textX += 44;
                // Formats listing.distance() with comma grouping under Locale.ROOT, so 12345
                // becomes "12,345" on every client locale.
                graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.guild.row_power",
                        new Object[]{String.format(Locale.ROOT, "%,d", listing.distance())}), textX, y + 4, ACCENT_COLOR, false);
                textX += 88;
                graphics.m_280614_(f_96547_, Component.m_237115_(listing.open()
                                ? "gui.elsazo.guild.open" : "gui.elsazo.guild.closed_short"),
                        textX, y + 4, listing.open() ? GOOD_COLOR : TEXT_GRAY, false);
            } else {
                GuildPacket.InviteListing invite = guild.getInvites().get(scroll + row);
                graphics.m_280614_(f_96547_, GuildClientHandler.formatTag(invite.name(), invite.level()),
                        left + PAD + 4, y + 4, 0xFFFFFF, true);
                // An empty inviter name shows "?".
                Component detail = Component.m_237110_("gui.elsazo.guild.invite_row",
                        new Object[]{invite.inviterName().isEmpty() ? "?" : invite.inviterName(),
                                invite.memberCount(), formatCooldown(EXPIRY_MILLIS - invite.ageMillis())});
                graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, detail, 132),
                        left + PAD + 64, y + 4, TEXT_DARK, false);
            }
        }
        // A running leave cooldown adds an alert line near the footer.
        if (guild.getLeaveCooldown() > 0) {
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.guild.no_raid",
                            new Object[]{formatCooldown(guild.getLeaveCooldown())}),
                    left + PAD, top + PANEL_HEIGHT - 20, ALERT_COLOR, false);
        }
    }

    /** Guild view: name, power and stats header, then the active tab. */
    private void drawHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        GuildPacket.GuildInfo info = guild.getGuild();
        // Pushes the pose, moves to the title spot and scales by 1.5, so the title is drawn at 0,0
        // in scaled space; popping restores the pose so later text is unscaled.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left + PAD, top + PAD - 1, 0.0f);
        graphics.m_280168_().m_85841_(1.5f, 1.5f, 1.0f);
        graphics.m_280614_(f_96547_, titleComponent(info), 0, 0, 0xFFFFFF, true);
        graphics.m_280168_().m_85849_();
        // Shows info.getLastActive() with comma grouping and info.getMemberLimit() as the header's
        // power text.
        Component power = Component.m_237110_("gui.elsazo.guild.power",
                new Object[]{String.format(Locale.ROOT, "%,d", info.getLastActive()), info.getMemberLimit()});
        // Right-aligned by subtracting the measured text width from the panel's inner right edge.
        graphics.m_280614_(f_96547_, power, left + PANEL_WIDTH - PAD - f_96547_.m_92852_(power), top + PAD, ACCENT_COLOR, false);
        // Stats line arguments: member count, capacity from getStats().getLevel(), getCreatedAt(),
        // getBalance() and the viewer's own rank name, ellipsized to the panel width.
        Component stats = Component.m_237110_("gui.elsazo.guild.stats",
                new Object[]{info.getMembers().size(), info.getStats().getLevel(), info.getCreatedAt(),
                        info.getBalance(), rankName(info.getLevel())});
        graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, stats, PANEL_WIDTH - 2 * PAD),
                left + PAD, top + 21, TEXT_GRAY, false);
        // Tabs 0 to 2 have their own painter; any other value falls to the perks view.
        if (tab == 0) drawMembers(graphics);
        else if (tab == 1) drawRequests(graphics);
        else if (tab == 2) drawPermissions(graphics, mouseX, mouseY);
        else drawPerks(graphics);
    }

    /** Members tab: selectable list on the left, details on the right. */
    private void drawMembers(GuiGraphics graphics) {
        GuildPacket.GuildInfo info = guild.getGuild();
        // The member list ends at x = left + 200; the highlight stops 3 px earlier, matching the
        // left + 197 hit area in m_6375_.
        int listRight = left + 200;
        drawScrollbar(graphics, listRight);
        for (int row = 0; row < ROWS && scroll + row < info.getMembers().size(); row++) {
            GuildPacket.MemberEntry member = info.getMembers().get(scroll + row);
            int y = top + LIST_TOP + row * ROW_HEIGHT;
            if (member.memberId().equals(selectedMember)) {
                // Selection highlight is the accent colour at low alpha, one pixel above the row
                // to cover the face.
                graphics.m_280509_(left + PAD, y - 1, listRight - 3, y + ROW_HEIGHT - 1, 0x30B8860B);
            }
            // Faces come from profileId(), while selection, self checks and actions use
            // memberId().
            PlayerFaceRenderer.m_280354_(graphics, skinFor(member.profileId()), left + PAD + 3, y, ROW_HEIGHT - 2);
            // Presence marker over the face: green online, grey offline.
            graphics.m_280509_(left + PAD + 17, y + 12, left + PAD + 21, y + ROW_HEIGHT - 2,
                    member.online() ? 0xFF3FB950 : 0xFF8A8A8A);
            // The viewer's own row gets the translated "you" suffix appended as plain text before
            // ellipsizing to 96 px.
            String name = member.name()
                    + (PlayerUuidHolder.isCurrentPlayer(member.memberId()) ? " " + Component.m_237115_("gui.elsazo.bounty.you").getString() : "");
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, Component.m_237113_(name), 96),
                    left + PAD + 24, y + 4, TEXT_DARK, false);
            Component rank = rankName(member.rank());
            // Leader accented, second-in-command separate, then officer; the
            // rest plain grey.
            int rankColor = member.rank() == GuildSavedData.Rank.OWNER.ordinal() ? ACCENT_COLOR
                    : member.rank() == GuildSavedData.Rank.CO_OWNER.ordinal() ? 0x8E44AD
                    : member.rank() == GuildSavedData.Rank.OFFICER.ordinal() ? 0x1E6FA8 : TEXT_GRAY;
            // Rank names are right-aligned 6 px inside the list edge so they line up regardless of
            // length.
            graphics.m_280614_(f_96547_, rank, listRight - 6 - f_96547_.m_92852_(rank), y + 4, rankColor, false);
        }

        int sideX = left + MIDDLE_X;
        int sideWidth = 124;
        // The side panel backdrop spans the full list height even when no member is selected.
        graphics.m_280509_(sideX - 1, top + LIST_TOP - 2, sideX + sideWidth + 1, top + LIST_TOP + ROWS * ROW_HEIGHT, 0x22000000);
        GuildPacket.MemberEntry selected = selectedMember == null ? null : findMember(selectedMember);
        // Without a selection the panel shows a wrapped hint of up to 6 lines and nothing else.
        if (selected == null) {
            BevelContainerScreen.drawWrappedText(graphics, f_96547_,
                    Component.m_237115_("gui.elsazo.guild.pick_member"),
                    sideX + 3, top + LIST_TOP + 3, sideWidth - 6, TEXT_GRAY, 6);
            return;
        }
        PlayerFaceRenderer.m_280354_(graphics, skinFor(selected.profileId()), sideX + 3, top + LIST_TOP + 2, 24);
        graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, Component.m_237113_(selected.name()), sideWidth - 34),
                sideX + 31, top + LIST_TOP + 3, TEXT_DARK, false);
        // Three states: online in green, "seen" with formatDuration when offlineMillis() is
        // positive, and a plain offline label when it is zero or less.
        Component status = selected.online()
                ? Component.m_237115_("gui.elsazo.guild.online").m_130940_(ChatFormatting.DARK_GREEN)
                : selected.offlineMillis() > 0
                ? Component.m_237110_("gui.elsazo.guild.seen",
                new Object[]{formatDuration(selected.offlineMillis())})
                : Component.m_237115_("gui.elsazo.guild.offline");
        graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, status, sideWidth - 34),
                sideX + 31, top + LIST_TOP + 15, TEXT_GRAY, false);
    }

    /** Requests tab: joining players first, invitations you sent below. */
    private void drawRequests(GuiGraphics graphics) {
        GuildPacket.GuildInfo info = guild.getGuild();
        drawScrollbar(graphics, left + PANEL_WIDTH - 7);
        if (entryCount() == 0) {
            // The empty-state text differs for ranks without ACCEPT or INVITE.
            boolean canManage = hasPermission(GuildSavedData.Permission.ACCEPT)
                    || hasPermission(GuildSavedData.Permission.INVITE);
            graphics.m_280614_(f_96547_, Component.m_237115_(canManage
                            ? "gui.elsazo.guild.no_requests" : "gui.elsazo.guild.no_requests_perm"),
                    left + PAD + 4, top + LIST_TOP + 4, TEXT_GRAY, false);
        }
        int requests = info.getRequests().size();
        for (int row = 0; row < ROWS && scroll + row < entryCount(); row++) {
            int index = scroll + row;
            int y = top + LIST_TOP + row * ROW_HEIGHT;
            // Same request/invite split as buildRequestsTab; requests draw dark, sent invites
            // grey.
            GuildPacket.InviteEntry entry = index < requests
                    ? info.getRequests().get(index) : info.getInvites().get(index - requests);
            PlayerFaceRenderer.m_280354_(graphics, skinFor(entry.playerId()), left + PAD + 3, y, ROW_HEIGHT - 2);
            Component line = index < requests
                    ? Component.m_237110_("gui.elsazo.guild.request_row", new Object[]{entry.name(),
                    formatDuration(entry.ageMillis()), formatCooldown(EXPIRY_MILLIS - entry.ageMillis())})
                    : Component.m_237110_("gui.elsazo.guild.invited_row", new Object[]{entry.name(),
                    entry.inviterName().isEmpty() ? "?" : entry.inviterName(),
                    formatCooldown(EXPIRY_MILLIS - entry.ageMillis())});
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, line, 172),
                    left + PAD + 24, y + 4, index < requests ? TEXT_DARK : TEXT_GRAY, false);
        }
    }

    /** Settings tab: permission grid (the owner toggles it) and the colour palette. */
    private void drawPermissions(GuiGraphics graphics, int mouseX, int mouseY) {
        GuildPacket.GuildInfo info = guild.getGuild();
        // Heading says the grid is editable for the owner and view-only for others; only the
        // owner's clicks change it.
        int x = left + PAD;
        int headerY = top + PERMS_TOP;
        graphics.m_280614_(f_96547_, Component.m_237115_(isOwner()
                        ? "gui.elsazo.guild.perms" : "gui.elsazo.guild.perms_view"),
                x, top + LIST_TOP, TEXT_DARK, false);
        // Column headers: which box belongs to which rank.
        GuildSavedData.Rank[] shownRanks = {GuildSavedData.Rank.CO_OWNER, GuildSavedData.Rank.OFFICER, GuildSavedData.Rank.MEMBER};
        // Column order CO_OWNER, OFFICER, MEMBER matches indices 0, 1 and 2 of
        // getPermissionCounts() as read in hasPermission.
        for (int column = 0; column < 3; column++) {
            Component head = Component.m_237115_("gui.elsazo.guild.rank_short." + shownRanks[column].key());
            // Centres each header in its 38 px column: a 20 px label gets (38 - 20) / 2 = 9 px of
            // left offset.
            graphics.m_280614_(f_96547_, head, x + PERM_LABEL_WIDTH + column * RANK_COL_WIDTH
                            + (RANK_COL_WIDTH - f_96547_.m_92852_(head)) / 2, headerY, TEXT_GRAY, false);
        }
        for (GuildSavedData.Permission permission : GuildSavedData.Permission.values()) {
            // Rows follow Permission ordinal order, 13 px apart; m_6375_ recomputes the same rowY
            // for clicks.
            int rowY = headerY + 12 + permission.ordinal() * SWATCH_PAD;
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_,
                            Component.m_237115_("gui.elsazo.guild.perm." + permission.key()), PERM_LABEL_WIDTH - 4),
                    x, rowY + 1, TEXT_DARK, false);
            for (int column = 0; column < 3; column++) {
                // Worked: column 1 puts its box at x + 84 + 38 + 14 = x + 136, a 10 px square.
                int boxX = x + PERM_LABEL_WIDTH + column * RANK_COL_WIDTH + 14;
                boolean granted = (info.getPermissionCounts()[column] & (1 << permission.ordinal())) != 0;
                // Hover highlight is only shown to the owner, the one rank whose clicks toggle the
                // box.
                boolean hovered = isOwner() && mouseX >= boxX && mouseX < boxX + 10 && mouseY >= rowY && mouseY < rowY + 10;
                graphics.m_280509_(boxX, rowY, boxX + 10, rowY + 10, hovered ? 0xFF6A5030 : 0xFF3A2A18);
                graphics.m_280509_(boxX + 1, rowY + 1, boxX + 9, rowY + 9, granted ? 0xFF3FB950 : 0xFFD6CAAE);
                if (granted) graphics.m_280509_(boxX + 3, rowY + 3, boxX + 7, rowY + 7, 0xFF1F7A34);
            }
        }

        // Colour palette: the current colour is marked, the pick outlined white.
        int swatchX = left + SETTINGS_X;
        int swatchTop = top + SIDE_TOP;
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.guild.color"),
                swatchX, top + LIST_TOP, TEXT_DARK, false);
        // Palette swatches are laid out eight per row: index 10 lands in column 2 of row 1.
        for (int i = 0; i < GuildManager.GUILD_COLORS.length; i++) {
            int column = i % 8;
            int row = i / 8;
            int x2 = swatchX + column * SWATCH_SIZE;
            int y2 = swatchTop + row * SWATCH_SIZE;
            int argb = GuildManager.GUILD_COLORS[i];
            boolean current = argb == info.getColorIndex();
            // Outline priority: white for the pending pick, black for the current colour, dark
            // brown otherwise.
            graphics.m_280509_(x2, y2, x2 + SWATCH_SIZE - 1, y2 + SWATCH_SIZE - 1,
                    i == selectedColor ? 0xFFFFFFFF : current ? 0xFF000000 : 0xFF3A2A18);
            // The palette value is drawn with alpha forced to opaque, so entries may be stored as
            // plain RGB.
            graphics.m_280509_(x2 + 1, y2 + 1, x2 + SWATCH_SIZE - 2, y2 + SWATCH_SIZE - 2, 0xFF000000 | argb);
            if (current) {
                graphics.m_280509_(x2 + 4, y2 + 4, x2 + SWATCH_SIZE - 5, y2 + SWATCH_SIZE - 5, 0xFF000000);
            }
        }
    }

    /**
     * The guild name as it should look: flair level 1 adds a colour, level 2
     * an emblem, level 3 a gradient animated over time.
     */
    private static Component titleComponent(GuildPacket.GuildInfo info) {
        // Reads the FLAIR perk level; each threshold unlocks one more part of the tag, and lower
        // levels pass -1 to disable that part.
        int flair = info.getStats().getPerkLevels()[GuildFeatures.PerkType.FLAIR.ordinal()];
        // Phase in [0, 1) repeating every 2.4 seconds: 600 ms into a cycle gives 0.25. Below level
        // 3 it is -1.
        float frozen = flair >= 3 ? System.currentTimeMillis() % 2400L / 2400.0F : -1.0F;
        return GuildFeatures.formatTag(info.getName(), info.getColorIndex(),
                flair >= 1 ? info.getStats().getHomeSlot() : -1,
                flair >= 2 ? info.getStats().getBannerSlot() : -1, frozen);
    }

    /**
     * Perks tab: list with level pips and progress on the left; the selected
     * perk's level, effect, next step and cost on the right.
     */
    private void drawPerks(GuiGraphics graphics) {
        GuildPacket.GuildStats stats = guild.getGuild().getStats();
        int listRight = left + 200;
        drawScrollbar(graphics, listRight);

        // Master list: name, level pips, and a bar of the level's progress.
        GuildFeatures.PerkType[] allPerks = GuildFeatures.PerkType.values();
        // Perks get one row each in PerkType order and ignore scroll; the drawn list and the click
        // rows in m_6375_ share the same row formula.
        for (int index = 0; index < allPerks.length; index++) {
            GuildFeatures.PerkType perk = allPerks[index];
            int y = top + LIST_TOP + index * ROW_HEIGHT;
            int level = stats.getPerkLevels()[index];
            if (index == perkIndex) {
                graphics.m_280509_(left + PAD, y - 1, listRight - 3, y + ROW_HEIGHT - 1, 0x30B8860B);
            }
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_,
                            Component.m_237115_("gui.elsazo.guild.perk." + perk.key()), 110),
                    left + PAD + 4, y + 2, level > 0 ? TEXT_DARK : TEXT_GRAY, false);
            for (int pip = 0; pip < 3; pip++) {
                // Three 6 px pips ending 8 px inside the list edge: pip 0 at listRight - 32, pip 1
                // at - 24, pip 2 at - 16; a pip is filled while its index is below the level.
                int px = listRight - 8 - (3 - pip) * 8;
                graphics.m_280509_(px, y + 3, px + 6, y + 9, 0xFF3A2A18);
                graphics.m_280509_(px + 1, y + 4, px + 5, y + 8, pip < level ? 0xFFE0B040 : 0xFFD6CAAE);
            }
            // Progress towards the next level, thin under the row.
            if (level < 3) {
                // Progress toward the next level: perk.cost(level + 1) is the target and
                // getPerkCosts() holds what has been donated so far.
                int need = perk.cost(level + 1);
                int have = stats.getPerkCosts()[index];
                int barWidth = listRight - 12 - (left + PAD + 4);
                graphics.m_280509_(left + PAD + 4, y + 13, left + PAD + 4 + barWidth, y + 15, 0x40000000);
                // Worked: barWidth is 200 - 12 - 12 = 176, so 5 of 20 fills 176 * 5 / 20 = 44 px;
                // Math.max keeps a zero cost from dividing by zero.
                graphics.m_280509_(left + PAD + 4, y + 13, left + PAD + 4 + barWidth * have / Math.max(1, need), y + 15, 0xFF7B2CBF);
            }
        }

        // Selected perk's panel: level, current effect, next step, cost.
        GuildFeatures.PerkType perk = GuildFeatures.PerkType.fromOrdinal(perkIndex);
        int level = stats.getPerkLevels()[perk.ordinal()];
        int sideX = left + MIDDLE_X;
        int sideWidth = 124;
        int sideTop = top + LIST_TOP;
        graphics.m_280509_(sideX - 1, sideTop - 2, sideX + sideWidth + 1, top + LIST_TOP + ROWS * ROW_HEIGHT, 0x22000000);
        graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_,
                        Component.m_237115_("gui.elsazo.guild.perk." + perk.key()).m_130940_(ChatFormatting.BOLD),
                        sideWidth - 6), sideX + 3, sideTop + 1, TEXT_DARK, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.guild.perk_level", new Object[]{level, 3}),
                sideX + 3, sideTop + 12, TEXT_GRAY, false);

        // Current and next effect texts are per-level translation keys ending in ".l1" to ".l3";
        // level 0 shows a "none" text.
        Component now = level == 0 ? Component.m_237115_("gui.elsazo.guild.perk_none")
                : Component.m_237115_("gui.elsazo.guild.perk." + perk.key() + ".l" + level);
        BevelContainerScreen.drawWrappedText(graphics, f_96547_,
                Component.m_237110_("gui.elsazo.guild.perk_now", new Object[]{now}), sideX + 3, sideTop + 23,
                sideWidth - 6, GOOD_COLOR, 2);
        Component next = level >= 3
                ? Component.m_237115_("gui.elsazo.guild.perk_maxed")
                : Component.m_237110_("gui.elsazo.guild.perk_next",
                        new Object[]{Component.m_237115_("gui.elsazo.guild.perk." + perk.key() + ".l" + (level + 1))});
        BevelContainerScreen.drawWrappedText(graphics, f_96547_, next, sideX + 3, sideTop + 45,
                sideWidth - 6, level >= 3 ? ACCENT_COLOR : 0x1E6FA8, 2);

        // Cost text and bar only appear below the maximum level 3; the token count comes from the
        // player's inventory each frame.
        if (level < 3) {
            int need = perk.cost(level + 1);
            int have = stats.getPerkCosts()[perk.ordinal()];
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_,
                            Component.m_237110_("gui.elsazo.guild.perk_cost",
                                    new Object[]{have, need, countTokens()}), sideWidth - 6),
                    sideX + 3, sideTop + 68, TEXT_DARK, false);
            graphics.m_280509_(sideX + 3, sideTop + 79, sideX + sideWidth - 3,
                    sideTop + 83, 0x40000000);
            graphics.m_280509_(sideX + 3, sideTop + 79,
                    sideX + 3 + (sideWidth - 6) * have / Math.max(1, need),
                    sideTop + 83, 0xFF7B2CBF);
        }

        // State line; the buttons are added in buildPerksTab.
        int stateY = sideTop + 106;
        if (perk == GuildFeatures.PerkType.FLAIR && isOwner()) {
            // For FLAIR the owner sees labels beside the arrow buttons: colour from level 1,
            // emblem from level 2.
            if (level >= 1) graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.guild.flair_color"),
                    sideX + 3, stateY + 4, TEXT_DARK, false);
            if (level >= 2) graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.guild.flair_emblem"),
                    sideX + 3, stateY + 22, TEXT_DARK, false);
        } else if (perk == GuildFeatures.PerkType.BEACON) {
            Component home = Component.m_237115_(stats.hasHome() ? "gui.elsazo.guild.set" : "gui.elsazo.guild.unset");
            Component banner = Component.m_237115_(stats.hasBanner() ? "gui.elsazo.guild.set" : "gui.elsazo.guild.unset");
            Component state = Component.m_237110_("gui.elsazo.guild.beacon_state", new Object[]{home, banner});
            // By precedence the state line shows when the viewer is neither owner nor co-owner, or
            // when the perk is still at level 0.
            if (!isOwner() && guild.getGuild().getLevel() != GuildSavedData.Rank.CO_OWNER.ordinal() || level == 0) {
                BevelContainerScreen.drawWrappedText(graphics, f_96547_, state,
                        sideX + 3, stateY + 4, sideWidth - 6, TEXT_GRAY, 3);
            }
        } else if (perk == GuildFeatures.PerkType.BANNER && level >= 3) {
            BevelContainerScreen.drawWrappedText(graphics, f_96547_,
                    Component.m_237115_("gui.elsazo.guild.ping_hint"), sideX + 3, stateY + 4,
                    sideWidth - 6, TEXT_GRAY, 3);
        } else if (level == 0 && perk != GuildFeatures.PerkType.FLAIR) {
            BevelContainerScreen.drawWrappedText(graphics, f_96547_,
                    Component.m_237115_("gui.elsazo.guild.perk_anyone"), sideX + 3, stateY + 4,
                    sideWidth - 6, TEXT_GRAY, 3);
        }
    }

    /** Number of donation items in the player's inventory. */
    private static int countTokens() {
        // Counts matching items over the player's main inventory list; with no player it returns
        // 0.
        Minecraft mc = Minecraft.m_91087_();
        int count = 0;
        if (mc.f_91074_ != null) {
            for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) {
                if (stack.m_150930_(ItemRegistry.celestiumIngot.get())) {
                    count += stack.m_41613_();
                }
            }
        }
        return count;
    }

    /** Perk buttons: donations, flair arrows, beacon placement and recall. */
    private void buildPerksTab() {
        GuildPacket.GuildStats stats = guild.getGuild().getStats();
        GuildFeatures.PerkType perk = GuildFeatures.PerkType.fromOrdinal(perkIndex);
        int level = stats.getPerkLevels()[perk.ordinal()];
        int x = left + MIDDLE_X;
        int width = 124;
        // Donation buttons start 86 px into the panel, just below the cost bar drawn at sideTop +
        // 79 to + 83.
        int buttonTop = top + LIST_TOP + 86;

        // Donation buttons: +1, +8, or whatever the next level still needs.
        if (level < 3) {
            // need is what remains to the next level: a cost of 20 with 5 donated gives 15, so the
            // buttons give 1, 8 and 15.
            int need = perk.cost(level + 1) - stats.getPerkCosts()[perk.ordinal()];
            int[] fragments = {1, 8, need};
            String[] labels = {"+1", "+8", Component.m_237115_("gui.elsazo.guild.perk_fill").getString()};
            int buttonWidth = (width - 4) / 3;
            for (int i = 0; i < 3; i++) {
                // Clamped to [1, need]: with 5 remaining, "+8" burns only 5; if nothing remains
                // the minimum of 1 still applies.
                int burn = Math.max(1, Math.min(need, fragments[i]));
                Button donate = m_142416_(Button.m_253074_(Component.m_237113_(labels[i])
                                .m_130940_(i == 2 ? ChatFormatting.GOLD : ChatFormatting.WHITE),
                                button -> GuildClientHandler.sendAction(GuildManager.GuildAction.DONATE,
                                        new UUID(0, 0), perk.ordinal() << 16 | burn, ""))
                        .m_252987_(x + i * (buttonWidth + 2), buttonTop, buttonWidth, 16).m_253136_());
                donate.m_257544_(Tooltip.m_257550_(Component.m_237110_("gui.elsazo.guild.perk_give", new Object[]{burn})));
                // Enabled when the amount is positive and the player holds at least one token, or
                // in a dev build when the player's abilities flag checked here is set.
                donate.f_93623_ = fragments[i] > 0 && (countTokens() > 0
                        || DevBuild.IS_DEV && f_96541_ != null
                        && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_150110_().f_35937_);
            }
        }

        int stateY = buttonTop + 20;
        // Flair arrows are owner-only: colour from level 1, emblem from level 2 one row lower.
        if (perk == GuildFeatures.PerkType.FLAIR && isOwner()) {
            // Arrows step through the flair colour and emblem.
            if (level >= 1) addArrowButtons(x, stateY, width, "gui.elsazo.guild.flair_color", () -> cycleColor(-1), () -> cycleColor(1));
            if (level >= 2) addArrowButtons(x, stateY + 18, width, "gui.elsazo.guild.flair_emblem", () -> cycleEmblem(-1), () -> cycleEmblem(1));
        } else if (perk == GuildFeatures.PerkType.BEACON && level >= 1) {
            // The owner places the first beacon; a co-owner the second from level 3.
            if (isOwner()) {
                // The owner places or moves beacon 1 (slot 0 in the action); the label switches
                // once a home exists.
                m_142416_(Button.m_253074_(Component.m_237110_(
                                        stats.hasHome() ? "gui.elsazo.guild.beacon_move" : "gui.elsazo.guild.beacon_here",
                                        new Object[]{1}),
                                button -> GuildClientHandler.sendAction(GuildManager.GuildAction.SET_BEACON, new UUID(0, 0), 0, ""))
                        .m_252987_(x, stateY, width, 16)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.guild.beacon_here_hint"))).m_253136_());
            } else if (guild.getGuild().getLevel() == GuildSavedData.Rank.CO_OWNER.ordinal() && level >= 3) {
                // A co-owner handles beacon 2 (slot 1), only from level 3; other ranks get no
                // placement button.
                m_142416_(Button.m_253074_(Component.m_237110_(
                                        stats.hasBanner() ? "gui.elsazo.guild.beacon_move" : "gui.elsazo.guild.beacon_here",
                                        new Object[]{2}),
                                button -> GuildClientHandler.sendAction(GuildManager.GuildAction.SET_BEACON, new UUID(0, 0), 1, ""))
                        .m_252987_(x, stateY, width, 16)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.guild.beacon_here_hint"))).m_253136_());
            }
            // Recall is offered once both beacons are set.
            if (level >= 3 && stats.hasHome() && stats.hasBanner()) {
                // The label shows getBonus() + 1 and the action sends 1 - getBonus(): a value of 0
                // labels "1" and sends 1.
                int target = stats.getBonus();
                m_142416_(Button.m_253074_(Component.m_237110_("gui.elsazo.guild.recall_to", new Object[]{target + 1}),
                                button -> GuildClientHandler.sendAction(GuildManager.GuildAction.RECALL_TO, new UUID(0, 0), 1 - target, ""))
                        .m_252987_(x, stateY + 18, width, 16).m_253136_());
            }
        }
    }

    private void addArrowButtons(int x, int y, int width, String key, Runnable previous, Runnable next) {
        // Arrow pair sits at the right end of the row: "<" at x + width - 34 and ">" at x + width
        // - 16.
        m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> previous.run())
                .m_252987_(x + width - 34, y, 16, 16).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> next.run())
                .m_252987_(x + width - 16, y, 16, 16).m_253136_());
    }

    /** Steps the flair colour through the palette, wrapping around. */
    private void cycleColor(int direction) {
        GuildPacket.GuildInfo info = guild.getGuild();
        // Current colour as a palette slot (-1 when not in the palette).
        int slot = -1;
        // Finds the palette slot equal to getStats().getHomeSlot(); with duplicates the last match
        // wins.
        for (int i = 0; i < GuildManager.GUILD_COLORS.length; i++) {
            if (GuildManager.GUILD_COLORS[i] == info.getStats().getHomeSlot()) slot = i;
        }
        int length = GuildManager.GUILD_COLORS.length;
        // Worked for a 16-entry palette: slot 15 going +1 wraps to 0 through floorMod; an unknown
        // colour starts at 0 going forward or 15 going back.
        int next = slot < 0 ? direction > 0 ? 0 : length - 1
                : Math.floorMod(slot + direction, length);
        GuildClientHandler.sendAction(GuildManager.GuildAction.SET_COLOR2, new UUID(0, 0), next, "");
    }

    /** Steps the flair emblem through the symbols, with -1 (none) between the ends. */
    private void cycleEmblem(int direction) {
        GuildPacket.GuildInfo info = guild.getGuild();
        int current = info.getStats().getBannerSlot();
        int length = GuildFeatures.BANNER_SYMBOLS.length;
        // The range is -1 (no emblem) through length - 1; with 10 symbols, 9 + 1 wraps to -1 and
        // -1 - 1 wraps to 9.
        current += direction;
        if (current < -1) current = length - 1;
        else if (current >= length) current = -1;
        GuildClientHandler.sendAction(GuildManager.GuildAction.SET_EMBLEM, new UUID(0, 0), current, "");
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons inside list rows win over row selection.
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        // Selecting a member shows their panel (members tab only).
        if (guild.isInGuild() && tab == 0) {
            // Member rows use the same row formula and x span (left + PAD to left + 197) as the
            // highlight in drawMembers.
            for (int row = 0; row < ROWS && scroll + row < guild.getGuild().getMembers().size(); row++) {
                int y = top + LIST_TOP + row * ROW_HEIGHT;
                if (mouseX >= left + PAD && mouseX < left + 197 && mouseY >= y - 1 && mouseY < y + ROW_HEIGHT - 1) {
                    // Selecting a member disarms any armed confirm button so a pending kick cannot
                    // carry over.
                    selectedMember = guild.getGuild().getMembers().get(scroll + row).memberId();
                    confirmTarget = null;
                    m_232761_();
                    return true;
                }
            }
        }
        // Selecting a perk shows its panel (perks tab only).
        if (guild.isInGuild() && tab == 3) {
            // Perk rows are tested without scroll, matching drawPerks.
            for (int row = 0; row < GuildFeatures.PerkType.values().length; row++) {
                int y = top + LIST_TOP + row * ROW_HEIGHT;
                if (mouseX >= left + PAD && mouseX < left + 197 && mouseY >= y - 1 && mouseY < y + ROW_HEIGHT - 1) {
                    perkIndex = row;
                    m_232761_();
                    return true;
                }
            }
        }
        // Remaining clicks matter only on the settings tab; the permission and palette areas react
        // only for the owner.
        if (!guild.isInGuild() || tab != 2) return false;
        GuildPacket.GuildInfo info = guild.getGuild();

        if (isOwner()) {
            // Permission toggles: rank, permission and new state packed into one int.
            int x = left + PAD;
            for (GuildSavedData.Permission permission : GuildSavedData.Permission.values()) {
                int rowY = top + PERMS_TOP + 12 + permission.ordinal() * SWATCH_PAD;
                for (int column = 0; column < 3; column++) {
                    int boxX = x + PERM_LABEL_WIDTH + column * RANK_COL_WIDTH + 14;
                    if (mouseX >= boxX && mouseX < boxX + 10 && mouseY >= rowY && mouseY < rowY + 10) {
                        // Column index to rank uses the same order as the drawn headers and the
                        // permission masks.
                        GuildSavedData.Rank rank = column == 0 ? GuildSavedData.Rank.CO_OWNER
                                : column == 1 ? GuildSavedData.Rank.OFFICER : GuildSavedData.Rank.MEMBER;
                        boolean granted = (info.getPermissionCounts()[column] & (1 << permission.ordinal())) != 0;
                        // Packs rank ordinal << 8, permission ordinal << 1 and the new state in
                        // bit 0; for rank 1, permission 3 and granting: 256 | 6 | 1 = 263.
                        GuildClientHandler.sendAction(GuildManager.GuildAction.SET_PERM, new UUID(0, 0),
                                (rank.ordinal() << 8) | (permission.ordinal() << 1) | (granted ? 0 : 1), "");
                        return true;
                    }
                }
            }
            // Colour palette, same coordinates as the rendering.
            int swatchX = left + SETTINGS_X;
            int swatchTop = top + SIDE_TOP;
            for (int i = 0; i < GuildManager.GUILD_COLORS.length; i++) {
                int x2 = swatchX + (i % 8) * SWATCH_SIZE;
                int y2 = swatchTop + (i / 8) * SWATCH_SIZE;
                // Hit area is the 12 px outline drawn in drawPermissions, so the 1 px gap between
                // swatches is not clickable.
                if (mouseX >= x2 && mouseX < x2 + SWATCH_SIZE - 1 && mouseY >= y2 && mouseY < y2 + SWATCH_SIZE - 1) {
                    // Clicking the guild's current colour clears the pick instead of selecting it,
                    // keeping the recolour button disabled.
                    selectedColor = GuildManager.GUILD_COLORS[i] == info.getColorIndex() ? -1 : i;
                    m_232761_();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // One row per wheel notch: positive delta scrolls up, lowering scroll by 1; the result
        // stays in [0, entryCount() - ROWS].
        int maxScroll = Math.max(0, entryCount() - ROWS);
        int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        if (next != scroll) {
            scroll = next;
            // Rebuild only when scroll moved, since row buttons are positioned by it.
            m_232761_();
        }
        // Always reports the scroll as handled, even at a list end or on tabs without a list.
        return true;
    }

    // The guild screen does not pause the game.
    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running in single player while the screen is open.
        return false;
    }
}
