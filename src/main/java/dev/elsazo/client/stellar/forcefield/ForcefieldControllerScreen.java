package dev.elsazo.client.stellar.forcefield;

import dev.elsazo.client.PanelScreen;
import dev.elsazo.stellar.forcefield.ForcefieldControllerMenu;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/**
 * Controller UI as a Panel screen: shows the shared EMC pool and the burn rate, plus a status line,
 * the multiblock part counts and a redstone hint.
 */
public class ForcefieldControllerScreen extends PanelScreen<ForcefieldControllerMenu> {
    private static final int MUTED = 0x707070;
    private static final int PURPLE = 0x7B2CBF;
    private static final int RED = 0xB03030;
    private static final int GREEN = 0x2E7D32;
    private static final int AMBER = 0xB07A10;

    public ForcefieldControllerScreen(ForcefieldControllerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 212;
        this.f_97730_ = 25;
        this.f_97727_ = 174;
        this.f_97731_ = 81;
    }

    private static String fmt(long v) {
        // Always uses US grouping, whatever the client locale: 1234567 shows as 1,234,567.
        return NumberFormat.getIntegerInstance(Locale.US).format(v);
    }

    /**
     * Units truncate and never round: 3725 gives "1 h 2 min", and 125 gives "2 min 5 s".
     */
    private static String duration(long seconds) {
        if (seconds >= 3600) {
            return seconds / 3600 + " h " + (seconds % 3600) / 60 + " min";
        }
        if (seconds >= 60) {
            return seconds / 60 + " min " + seconds % 60 + " s";
        }
        return seconds + " s";
    }

    /** Truncate a line to the panel so translated strings can never spill onto the grid. */
    private Component fit(Component c, int room) {
        if (this.f_96547_.m_92852_(c) <= room) {
            return c;
        }
        // Reserves the ellipsis width so that the cut text plus "..." still fits in room.
        return Component.m_237113_(this.f_96547_.m_92834_(c.getString(), room - this.f_96547_.m_92895_("...")) + "...");
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(g, partialTick, mouseX, mouseY);
        // Status light in the panel's top-right corner: dark frame, with a pulsing purple center while the field is active.
        int x = f_97735_ + f_97726_ - 16;
        int y = f_97736_ + 6;
        g.m_280509_(x, y, x + 8, y + 8, 0xFF373737);
        if (f_97732_.active()) {
            // The pulse swings between 0.30 and 1.0, about every 1.57 s (2π × 250 ms), so the
            // center never goes fully dark.
            float pulse = 0.65F + 0.35F * (float) Math.sin(System.currentTimeMillis() / 250.0);
            // At the dimmest point red is round(168 × 0.3) = 50; because the pulse only scales
            // down, each channel stays within one byte.
            int r = Math.round(0xA8 * pulse), gg = Math.round(0x6C * pulse), b = Math.round(0xF0 * pulse);
            g.m_280509_(x + 1, y + 1, x + 7, y + 7, 0xFF000000 | (r << 16) | (gg << 8) | b);
        }
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        super.m_280003_(g, mouseX, mouseY);
        int room = f_97726_ - 16;
        // The shared pool.
        g.m_280614_(this.f_96547_, fit(Component.m_237110_("gui.elsazo.forcefield.pool", fmt(f_97732_.pool())), room), 8, 18, PURPLE, false);

        Component status;
        int color;
        // The first match wins: active beats everything, and an unpowered controller reads "off"
        // even with too few emitters or an empty pool.
        if (f_97732_.active()) {
            status = Component.m_237110_("gui.elsazo.forcefield.active", f_97732_.panes());
            color = GREEN;
        } else if (!f_97732_.powered()) {
            status = Component.m_237115_("gui.elsazo.forcefield.off");
            color = MUTED;
        } else if (f_97732_.emitters() < 2) {
            status = Component.m_237110_("gui.elsazo.forcefield.no_links", 20);
            color = AMBER;
        } else if (f_97732_.burnPerSecond() > 0 && f_97732_.pool() < f_97732_.burnPerSecond()) {
            status = Component.m_237115_("gui.elsazo.forcefield.dry");
            color = RED;
        } else {
            status = Component.m_237115_("gui.elsazo.forcefield.blocked");
            color = AMBER;
        }
        g.m_280614_(this.f_96547_, fit(status, room), 8, 29, color, false);

        // Burn-rate reading: with a live burn, the rate and how long the pool lasts; otherwise the base rate.
        long burn = f_97732_.burnPerSecond();
        // The burn > 0 test also guards the division; remaining time is in whole seconds, so
        // 12,000 pooled at 5,000 per second gives "2 s".
        Component burnLine = burn > 0
                ? Component.m_237110_("gui.elsazo.forcefield.burn_left", fmt(burn), duration(f_97732_.pool() / burn))
                : Component.m_237110_("gui.elsazo.forcefield.burn_rate", fmt(5000L));
        g.m_280614_(this.f_96547_, fit(burnLine, room), 8, 40, f_97732_.active() ? PURPLE : MUTED, false);

        // Multiblock part counts: controllers out of 5, plus the emitter count.
        Component parts = Component.m_237110_("gui.elsazo.forcefield.parts",
                f_97732_.controllers(), 5, f_97732_.emitters());
        g.m_280614_(this.f_96547_, fit(parts, room), 8, 51, MUTED, false);

        // Redstone hint on its own line below.
        Component hint = Component.m_237115_(f_97732_.powered()
                ? "gui.elsazo.forcefield.redstone_on" : "gui.elsazo.forcefield.redstone_off");
        int hx = 32;
        g.m_280614_(this.f_96547_, fit(hint, f_97726_ - hx - 8), hx, 67, f_97732_.powered() ? RED : MUTED, false);
    }
}
