/*
 * Container screen for a core's menu with two layouts, chosen by ShieldModuleMenu.AccessMode. The
 * OWNER layout builds settings, pickup, raid-log and newbie-toggle buttons, and draws energy, log,
 * zone, ward and starvation text, module-slot placeholders and a timer bar. Every other mode shows
 * only the energy line and a hijack button. Button actions either send packets over
 * NetworkHandler.CHANNEL or call m_105208_ with the menu's f_38840_. m_181908_ keeps the hijack
 * button's enabled flag and the newbie button's label, visibility and tooltip in step with the
 * menu, and the draw methods read the menu afresh on each call, so the screen keeps no copy of the
 * core's values.
 */
package dev.elsazo.client;

import dev.elsazo.core.CoreActions;
import dev.elsazo.core.ShieldModuleMenu;
import dev.elsazo.network.CoreSettingsPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.RaidLogResponsePacket.RaidLogRequest;
import dev.elsazo.network.RefreshMenuPacket;
import dev.elsazo.registry.ItemRegistry;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class CoreScreen extends BevelContainerScreen<ShieldModuleMenu> {

    /**
     * Outer width of the timer bar drawn in m_7286_; the fill inside it spans at most BAR_WIDTH -
     * 2, that is 108.
     */
    private static final int BAR_WIDTH = 110;
    private static final int RED = 0xFFE03030;
    private static final int DARK_RED = 0xFF4CAF50;
    private static final int GREEN = 0x1F6FA8;
    private static final int ORANGE = 0xB06A00;
    private static final int GRAY = 0x707070;

    /**
     * m_7856_ assigns only one of hijackButton and newbieButton, depending on mode, and m_181908_
     * uses the null checks to tell which layout is live.
     */
    private Button hijackButton;
    private Button newbieButton;
    /**
     * Last packed newbie state applied to newbieButton. -1 differs from every state whose period
     * is zero or more, so the first m_181908_ after m_7856_ refreshes the button.
     */
    private int lastNewbieState = -1;

    public CoreScreen(ShieldModuleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The OWNER branch sets four layout fields to larger values; the other branch sets three
        // and leaves f_97730_ untouched.
        if (menu.getMode() == ShieldModuleMenu.AccessMode.OWNER) {
            this.f_97726_ = 304;
            this.f_97727_ = 248;
            this.f_97730_ = 72;
            this.f_97731_ = 155;
        } else {
            this.f_97726_ = 176;
            this.f_97727_ = 182;
            this.f_97731_ = 89;
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_97732_.getMode() == ShieldModuleMenu.AccessMode.OWNER) {
            // right is 8 in from the far edge. The settings and pickup buttons are laid out
            // leftward from it, each 62 wide with a 4 gap, so pickup's x is right - 128.
            int right = this.f_97735_ + this.f_97726_ - 8;
            int rowY = this.f_97736_ + 52;
            Button settings = Button.m_253074_(Component.m_237115_("gui.elsazo.core.settings"),
                    button -> NetworkHandler.CHANNEL.sendToServer(new CoreSettingsPacket(this.f_97732_.getPos()))
            ).m_252987_(right - 62, rowY, 62, 20).m_253136_();
            settings.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.core.settings.tooltip")));
            this.m_142416_(settings);
            Button pickup = Button.m_253074_(Component.m_237115_("gui.elsazo.core.pickup"),
                    button -> this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0)
            ).m_252987_(right - 62 - 4 - 62, rowY, 62, 20).m_253136_();
            // Pickup is enabled only while isTitleEmpty() holds. In that case the tooltip shows
            // the pickup warning; otherwise it shows the menu's title component.
            pickup.f_93623_ = this.f_97732_.isTitleEmpty();
            pickup.m_257544_(Tooltip.m_257550_(this.f_97732_.isTitleEmpty()
                    ? Component.m_237115_("message.elsazo.core.pickup_warning")
                    : this.f_97732_.getTitle()));
            this.m_142416_(pickup);
            Button raidLog = Button.m_253074_(Component.m_237115_("gui.elsazo.raidlog.button"),
                            button -> NetworkHandler.CHANNEL.sendToServer(
                                    new RaidLogRequest(this.f_97732_.getPos())))
                    .m_252987_(right - 58, this.f_97736_ + 4, 58, 12).m_253136_();
            raidLog.m_257544_(Tooltip.m_257550_(
                    Component.m_237115_("gui.elsazo.raidlog.button.tooltip")));
            this.m_142416_(raidLog);
            // Sized to the wider of the on and off labels plus 8, so swapping the label in
            // m_181908_ never needs a new width. It sits 4 left of the 58-wide raid-log button on
            // the same row.
            int newbieWidth = Math.max(this.f_96547_.m_92852_(newbieLabel(true)),
                    this.f_96547_.m_92852_(newbieLabel(false))) + 8;
            newbieButton = Button.m_253074_(newbieLabel(true),
                    button -> this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 1)
            ).m_252987_(right - 58 - 4 - newbieWidth, this.f_97736_ + 4, newbieWidth, 12).m_253136_();
            // Starts hidden with the label for true. Resetting lastNewbieState makes the next
            // m_181908_ apply the real visibility and label, even when m_7856_ runs again and
            // replaces the button.
            newbieButton.f_93624_ = false;
            lastNewbieState = -1;
            this.m_142416_(newbieButton);
        } else {
            // Non-owner layout: the hijack button sends a RefreshMenuPacket, and m_181908_ enables
            // it only while the menu reports hasHijackTool().
            hijackButton = Button.m_253074_(Component.m_237115_("gui.elsazo.core.hijack.confirm"),
                    button -> NetworkHandler.CHANNEL.sendToServer(new RefreshMenuPacket())
            ).m_252987_(this.f_97735_ + 30, this.f_97736_ + 66, 116, 20).m_253136_();
            hijackButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.core.hijack.warning")));
            this.m_142416_(hijackButton);
        }
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        if (hijackButton != null) {
            hijackButton.f_93623_ = this.f_97732_.hasHijackTool();
        }
        if (newbieButton != null) {
            // For example, a period of 30 with the toggle active packs to 61, and the same period
            // inactive packs to 60, so a change in either value alters state.
            int period = this.f_97732_.getShield();
            // Packs period and toggle so the button is only refreshed when either changes
            int state = period * 2 + (this.f_97732_.isActive() ? 1 : 0);
            if (state != lastNewbieState) {
                lastNewbieState = state;
                // A period of zero or less hides the button. The tooltip passes period * 1200 to
                // CoreActions.formatDuration.
                newbieButton.f_93624_ = period > 0;
                newbieButton.m_93666_(newbieLabel(this.f_97732_.isActive()));
                newbieButton.m_257544_(Tooltip.m_257550_(Component.m_237110_("gui.elsazo.core.newbie.tooltip",
                        CoreActions.formatDuration(period * 1200L))));
            }
        }
    }

    /**
     * Label shared by button construction, width measuring and m_181908_; the on/off word is green
     * for true and red for false.
     */
    private static Component newbieLabel(boolean on) {
        return Component.m_237110_("gui.elsazo.core.newbie",
                Component.m_237115_(on ? "gui.elsazo.settings.on" : "gui.elsazo.settings.off")
                        .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * Groups digits with commas in the US locale, so 1234567 becomes 1,234,567; negative values
     * keep their sign.
     */
    private static String formatLong(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Below 100,000 the full grouped number is used. Otherwise the value is divided by 1000 until
     * it is under 1000 or the suffixes run out: 1,234,567 gives 1.23M, and 250,000 gives 250K
     * because three-digit values drop the decimals. Past Q the loop stops, so very large values
     * keep extra digits before the Q.
     */
    private static String formatCompact(long value) {
        if (value < 100_000L) {
            return formatLong(value);
        }
        String[] suffixes = {"K", "M", "B", "T", "Q"};
        double scaled = value;
        int index = -1;
        while (scaled >= 1000.0 && index < suffixes.length - 1) {
            scaled /= 1000.0;
            index++;
        }
        return String.format(Locale.US, scaled >= 100.0 ? "%.0f%s" : "%.2f%s", scaled, suffixes[index]);
    }

    /**
     * Tries three forms against maxWidth in order: grouped energy plus suffix, grouped energy
     * alone, then the compact form. The compact form is returned even if it is still too wide.
     */
    private Component fitEmcText(long emc, String suffix, int maxWidth) {
        Component full = Component.m_237110_("gui.elsazo.core.emc", formatLong(emc) + suffix);
        if (this.f_96547_.m_92852_(full) <= maxWidth) {
            return full;
        }
        Component plain = Component.m_237110_("gui.elsazo.core.emc", formatLong(emc));
        if (this.f_96547_.m_92852_(plain) <= maxWidth) {
            return plain;
        }
        return Component.m_237110_("gui.elsazo.core.emc", formatCompact(emc));
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        if (this.f_97732_.getMode() != ShieldModuleMenu.AccessMode.OWNER) {
            return;
        }

        // Slots whose toTier is negative, or whose menu entry at getModuleOffset() + slot reports
        // m_6657_(), are skipped. Each other slot gets its slotItem drawn at 200 + tier * 26, with
        // a translucent 16 by 16 fill over it.
        for (int slot = 0; slot < 5; slot++) {
            int tier = ShieldModuleMenu.toTier(slot);
            if (tier < 0 || this.f_97732_.f_38839_.get(this.f_97732_.getModuleOffset() + slot).m_6657_()) {
                continue;
            }
            int x = this.f_97735_ + 200 + tier * 26;
            int y = this.f_97736_ + 28;
            graphics.m_280480_(new ItemStack(slotItem(slot)), x, y);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0f, 0f, 200f);
            graphics.m_280509_(x, y, x + 16, y + 16, 0xB08B8B8B);
            graphics.m_280168_().m_85849_();
        }

        // Two one-unit-high fills at offsets 74 and 75, gray above white, spanning the width less
        // 8 on each side.
        graphics.m_280509_(this.f_97735_ + 8, this.f_97736_ + 80 - 6,
                this.f_97735_ + this.f_97726_ - 8, this.f_97736_ + 80 - 5, 0xFFA0A0A0);
        graphics.m_280509_(this.f_97735_ + 8, this.f_97736_ + 80 - 5,
                this.f_97735_ + this.f_97726_ - 8, this.f_97736_ + 80 - 4, 0xFFFFFFFF);

        int barLeft = this.f_97735_ + 8;
        int barTop = this.f_97736_ + 62;
        // filled falls from 1 to 0 as getStatus() approaches getTimeLeft(): a status of 300
        // against 1200 gives 0.75, an inner fill of round(108 * 0.75) = 81. A status above the
        // limit clamps to empty. A zero limit yields Infinity or NaN, and both end as an empty
        // fill.
        float filled = 1.0f - Math.min(1.0f, (float) this.f_97732_.getStatus() / this.f_97732_.getTimeLeft());
        // The fill uses RED while getEnergyLimit() is zero or more, the same test m_280003_ uses
        // to show the starving line, and DARK_RED otherwise.
        int colorIndex = this.f_97732_.getEnergyLimit() >= 0 ? 1 : 0;
        graphics.m_280509_(barLeft, barTop, barLeft + BAR_WIDTH, barTop + 7, 0xFF373737);
        graphics.m_280509_(barLeft + 1, barTop + 1,
                barLeft + 1 + Math.round((BAR_WIDTH - 2) * filled), barTop + 6,
                colorIndex != 0 ? RED : DARK_RED);
    }

    /**
     * Tooltip keys in module order. m_280072_ indexes this array by slot minus getModuleOffset(),
     * so its five entries must match the five module slots.
     */
    private static final String[] SLOT_LABELS = {
            "gui.elsazo.core.slot.shield", "gui.elsazo.core.slot.alarm",
            "gui.elsazo.core.slot.zone", "gui.elsazo.core.slot.reinforce",
            "gui.elsazo.core.slot.camo"
    };

    /**
     * Placeholder item for each module slot; slots 2 and 3, and any other index, fall to the
     * default.
     */
    private static Item slotItem(int slot) {
        return switch (slot) {
            case 0 -> ItemRegistry.wardShell1.get();
            case 1 -> ItemRegistry.tripline.get();
            case 4 -> ItemRegistry.camouflage.get();
            default -> ItemRegistry.stellaritePlating.get();
        };
    }

    @Override
    protected void m_280072_(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        // The custom tooltip applies only in OWNER mode, over a module slot whose f_97734_ is
        // non-null and does not report m_6657_(). Every other case defers to the superclass.
        if (this.f_97732_.getMode() == ShieldModuleMenu.AccessMode.OWNER
                && this.f_97734_ != null && !this.f_97734_.m_6657_()
                && this.f_97732_.isModuleSlot(this.f_97734_.f_40219_)) {
            int moduleIndex = this.f_97734_.f_40219_ - this.f_97732_.getModuleOffset();
            graphics.m_280245_(this.f_96547_, List.of(
                    Component.m_237115_(SLOT_LABELS[moduleIndex]).m_7532_(),
                    Component.m_237115_("gui.elsazo.core.slot_hint")
                            .m_130940_(ChatFormatting.GRAY).m_7532_()
            ), mouseX, mouseY);
        } else {
            super.m_280072_(graphics, mouseX, mouseY);
        }
    }

    /**
     * Coordinates here omit f_97735_ and f_97736_, matching the text drawn in m_280003_ where this
     * is called, unlike the placeholders in m_7286_, which add them.
     */
    private void drawSlotHighlights(GuiGraphics graphics) {
        boolean shieldLocked = this.f_97732_.isShieldLocked();
        boolean intruding = this.f_97732_.getLevel() > 0 && this.f_97732_.getCooldown() > 0;
        // A shield lock crosses out slots 0 and 3, and intruders (level and cooldown both
        // positive) cross out slot 1; slots 2 and 4 are never crossed.
        boolean[] active = {shieldLocked, intruding, false, shieldLocked, false};
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 300f);
        for (int slot = 0; slot < 5; slot++) {
            if (!active[slot] || ShieldModuleMenu.toTier(slot) < 0) {
                continue;
            }
            int x = 200 + ShieldModuleMenu.toTier(slot) * 26;
            int y = 28;
            // Draws a diagonal cross over the slot
            for (int step = 0; step < 14; step++) {
                // Fourteen steps of 2 by 2 blocks walk from offset 1 to 16 along each diagonal.
                graphics.m_280509_(x + 1 + step, y + 1 + step, x + 3 + step, y + 3 + step, RED);
                graphics.m_280509_(x + 14 - step, y + 1 + step, x + 16 - step, y + 3 + step, RED);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        if (this.f_97732_.getMode() == ShieldModuleMenu.AccessMode.OWNER) {
            // width bounds the owner text block, which ends at x 194 (8 + width).
            int width = 186;
            // The bonus suffix is everything from the first "(+" in getName(), with a space in
            // front: a name of Core (+5%) yields " (+5%)". Without that marker the suffix is
            // empty.
            String bonusSuffix = this.f_97732_.getName().contains("(+")
                    ? " " + this.f_97732_.getName().substring(this.f_97732_.getName().indexOf("(+"))
                    : "";
            graphics.m_280614_(this.f_96547_,
                    fitEmcText(this.f_97732_.getEnergy(), bonusSuffix, width),
                    8, 18, 0x404040, false);
            Component logs = Component.m_237110_("gui.elsazo.core.logs_short",
                    this.f_97732_.getCharge());
            graphics.m_280614_(this.f_96547_, logs, 8, 30, 0x404040, false);
            Component zone = Component.m_237110_("gui.elsazo.core.zone",
                    this.f_97732_.getTitleSlotCount(), this.f_97732_.getTitleSlotCount());
            int logsEnd = 8 + this.f_96547_.m_92852_(logs);
            // The zone text starts at 80 or 10 past the end of the logs text, whichever is later,
            // and is ellipsized to the space left before 194.
            int zoneX = Math.max(80, logsEnd + 10);
            graphics.m_280649_(this.f_96547_,
                    ellipsize(this.f_96547_, zone, Math.max(0, 8 + width - zoneX)),
                    zoneX, 30, 0x404040, false);
            // The intruder count is drawn only when it fits wholly before 194; otherwise it is
            // skipped rather than shortened.
            if (this.f_97732_.getLevel() > 0 && this.f_97732_.getCooldown() > 0) {
                Component intruders = Component.m_237110_("gui.elsazo.core.intruders",
                        this.f_97732_.getCooldown());
                int intrudersX = zoneX + this.f_96547_.m_92852_(zone) + 8;
                if (intrudersX + this.f_96547_.m_92852_(intruders) <= 8 + width) {
                    graphics.m_280614_(this.f_96547_, intruders, intrudersX, 30, RED, false);
                }
            }

            Component warding;
            int wardingColor;
            // Checks run in priority order: no tier, then breached (a range of zero or more), then
            // regenerating while state is below lock, and full health last.
            if (this.f_97732_.getTier() <= 0) {
                warding = Component.m_237115_("gui.elsazo.core.ward_none");
                wardingColor = GRAY;
            } else if (this.f_97732_.getRange() >= 0) {
                warding = Component.m_237110_("gui.elsazo.core.ward_breached",
                        CoreActions.formatDuration(this.f_97732_.getRange()));
                wardingColor = RED;
            } else if (this.f_97732_.getState() < this.f_97732_.getLock()) {
                warding = Component.m_237110_("gui.elsazo.core.ward_regen",
                        formatLong(this.f_97732_.getState()), formatLong(this.f_97732_.getLock()),
                        this.f_97732_.getBoost());
                wardingColor = ORANGE;
            } else {
                warding = Component.m_237110_("gui.elsazo.core.ward_hp",
                        formatLong(this.f_97732_.getState()), formatLong(this.f_97732_.getLock()));
                wardingColor = GREEN;
            }
            graphics.m_280649_(this.f_96547_,
                    ellipsize(this.f_96547_, warding, width), 8, 42, wardingColor, false);

            int starveTicks = this.f_97732_.getEnergyLimit();
            // In the OWNER layout this is 304 - 150 = 154. The subtracted 62, 4 and 62 match the
            // pickup and settings buttons placed at 52 from the top, so this text at 53 stops
            // short of them.
            int starveWidth = this.f_97726_ - 8 - 62 - 4 - 62 - 6 - 8;
            // A starve time of zero or more shows the red starving line. A negative value shows,
            // in gray, the time to the next log taken from getStatus().
            if (starveTicks >= 0) {
                graphics.m_280649_(this.f_96547_,
                        ellipsize(this.f_96547_, Component.m_237110_("gui.elsazo.core.starving",
                                CoreActions.formatDuration(starveTicks)), starveWidth), 8, 53, RED, false);
            } else {
                graphics.m_280649_(this.f_96547_,
                        ellipsize(this.f_96547_, Component.m_237110_("gui.elsazo.core.next_log",
                                CoreActions.formatDuration(this.f_97732_.getStatus())), starveWidth),
                        8, 53, GRAY, false);
            }

            Component caption = Component.m_237115_("gui.elsazo.core.modules_caption");
            // Centered over a 94-wide span starting at 200, where the module slots begin.
            graphics.m_280614_(this.f_96547_, caption,
                    200 + 94 / 2 - this.f_96547_.m_92852_(caption) / 2, 17, GRAY, false);
            drawSlotHighlights(graphics);
        } else {
            // Non-owner layout: only the energy line, fitted to the width less 16, and the hijack
            // slot label.
            graphics.m_280614_(this.f_96547_,
                    fitEmcText(this.f_97732_.getEnergy(), "", this.f_97726_ - 16), 8, 20, 0x404040, false);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.elsazo.core.hijack.slot"),
                    100, 44, 0x404040, false);
        }
    }
}
