/*
 * Draws the forcefield controller screen from values read off the menu on each draw. After the
 * parent background it adds a small lamp in the top-right corner that pulses purple while the
 * field is enabled. After the parent labels it stacks five text lines: pool, status, upkeep, parts
 * and redstone. Each line is passed through ellipsize, so none draws wider than the width it is
 * given.
 */
package dev.elsazo.client.stellar.forcefield;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.stellar.forcefield.ForcefieldControllerMenu;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class ForcefieldScreen extends BevelContainerScreen<ForcefieldControllerMenu> {

    private static final int COLOR_OFF = 0x707070;
    private static final int COLOR_POOL = 0x7B2CBF;
    private static final int COLOR_DRY = 0xB03030;
    private static final int COLOR_ACTIVE = 0x2E7D32;
    private static final int COLOR_BLOCKED = 0xB07A10;

    public ForcefieldScreen(ForcefieldControllerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 212;
        this.f_97730_ = 25;
        this.f_97727_ = 81 + 93;
        this.f_97731_ = 81;
    }

    /**
     * Locale.US pins the comma grouping whatever the player's locale, e.g. 1234567 becomes
     * "1,234,567".
     */
    private static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Keeps at most two units and drops the smallest: 3725 gives "1 h 2 min", 125 gives "2 min 5
     * s" and 42 gives "42 s".
     */
    private static String formatDuration(long seconds) {
        if (seconds >= 3600) {
            return (seconds / 3600) + " h " + ((seconds % 3600) / 60) + " min";
        }
        if (seconds >= 60) {
            return (seconds / 60) + " min " + (seconds % 60) + " s";
        }
        return seconds + " s";
    }

    private Component ellipsize(Component text, int maxWidth) {
        if (this.f_96547_.m_92852_(text) <= maxWidth) {
            return text;
        }
        // The width of the three dots is reserved first, so the cut text plus "..." still fits
        // maxWidth; the result is rebuilt from the plain string as a new literal Component.
        int budget = maxWidth - this.f_96547_.m_92895_("...");
        String trimmed = this.f_96547_.m_92834_(text.getString(), budget);
        return Component.m_237113_(trimmed + "...");
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(g, partialTick, mouseX, mouseY);
        // The lamp sits 16 pixels in from the right edge and 6 down: an 8x8 dark square, then an
        // inner 6x6 square inset by one pixel.
        int cx = this.f_97735_ + this.f_97726_ - 16;
        int cy = this.f_97736_ + 6;
        g.m_280509_(cx,     cy,     cx + 8, cy + 8, 0xFF373737);
        if (this.f_97732_.isEnabled()) {
            // pulse swings between 0.3 and 1.0 with a period of about 1.57 s (2π × 250 ms). At 1.0
            // the colour is (168, 108, 240) and at 0.3 about (50, 32, 72), packed behind a full
            // alpha byte.
            float pulse = 0.65F + 0.35F * (float) Math.sin(System.currentTimeMillis() / 250.0);
            int r = Math.round(168.0F * pulse);
            int gr = Math.round(108.0F * pulse);
            int b = Math.round(240.0F * pulse);
            g.m_280509_(cx + 1, cy + 1, cx + 7, cy + 7,
                    0xFF000000 | (r << 16) | (gr << 8) | b);
        }
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        super.m_280003_(g, mouseX, mouseY);
        int infoX = 8;
        int wrapWidth = this.f_97726_ - infoX * 2;
        // Lines fall at y 18, 29, 40 and 51, then a 16 pixel gap puts the redstone line at 67;
        // wrapWidth leaves 8 pixels on each side.
        int y = 18;

        g.m_280614_(this.f_96547_, ellipsize(Component.m_237110_("gui.elsazo.forcefield.pool",
                formatNumber(this.f_97732_.getPrimaryLong())), wrapWidth), infoX, y, COLOR_POOL, false);
        y += 11;

        Component status;
        int statusColor;
        // Check order picks the message. Enabled wins, then unpowered, then a range under 2, and
        // only then a pool smaller than the upkeep; e.g. powered, range 3, pool 50 and upkeep 100
        // shows dry, while pool 150 falls through to blocked.
        if (this.f_97732_.isEnabled()) {
            status = Component.m_237110_("gui.elsazo.forcefield.active", this.f_97732_.getCapacity());
            statusColor = COLOR_ACTIVE;
        } else if (!this.f_97732_.isPowered()) {
            status = Component.m_237115_("gui.elsazo.forcefield.off");
            statusColor = COLOR_OFF;
        } else if (this.f_97732_.getRange() < 2) {
            status = Component.m_237110_("gui.elsazo.forcefield.no_links", 20);
            statusColor = COLOR_BLOCKED;
        } else if (this.f_97732_.getSecondaryLong() > 0
                && this.f_97732_.getPrimaryLong() < this.f_97732_.getSecondaryLong()) {
            status = Component.m_237115_("gui.elsazo.forcefield.dry");
            statusColor = COLOR_DRY;
        } else {
            status = Component.m_237115_("gui.elsazo.forcefield.blocked");
            statusColor = COLOR_BLOCKED;
        }
        g.m_280614_(this.f_96547_, ellipsize(status, wrapWidth), infoX, y, statusColor, false);
        y += 11;

        long perTick = this.f_97732_.getSecondaryLong();
        Component upkeep;
        // The perTick check prevents a division by zero. The quotient goes to formatDuration, so
        // pool 12000 at 100 per tick gives 120, shown as "2 min 0 s"; with no upkeep the fixed
        // figure 5,000 is shown instead.
        if (perTick > 0) {
            long remaining = this.f_97732_.getPrimaryLong() / perTick;
            upkeep = Component.m_237110_("gui.elsazo.forcefield.burn_left",
                    formatNumber(perTick), formatDuration(remaining));
        } else {
            upkeep = Component.m_237110_("gui.elsazo.forcefield.burn_rate",
                    formatNumber(5000L));
        }
        // Drawn in the pool colour only while enabled, grey otherwise.
        g.m_280614_(this.f_96547_, ellipsize(upkeep, wrapWidth), infoX, y,
                this.f_97732_.isEnabled() ? COLOR_POOL : COLOR_OFF, false);
        y += 11;

        Component parts = Component.m_237110_("gui.elsazo.forcefield.parts",
                this.f_97732_.getLinkedCount(),
                5,
                this.f_97732_.getRange());
        g.m_280614_(this.f_96547_, ellipsize(parts, wrapWidth), infoX, y, COLOR_OFF, false);
        y += 16;

        Component redstone = this.f_97732_.isPowered()
                ? Component.m_237115_("gui.elsazo.forcefield.redstone_on")
                : Component.m_237115_("gui.elsazo.forcefield.redstone_off");
        // The width limit subtracts both the 32 pixel start and the 8 pixel right margin.
        int redstoneX = 32;
        g.m_280614_(this.f_96547_, ellipsize(redstone, this.f_97726_ - redstoneX - 8), redstoneX, y,
                this.f_97732_.isPowered() ? COLOR_DRY : COLOR_OFF, false);
    }
}
