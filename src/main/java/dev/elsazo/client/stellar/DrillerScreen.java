/*
 * Container screen for a DrillerMenu that shows the pool value, a running or idle status, a
 * production counter and a tier hint, plus a progress bar under the output slots. Every value is
 * read from the menu on each draw, so the screen keeps no state of its own. The tier decides
 * colours and wording: astral takes priority over celestium, which takes priority over the base
 * tier.
 */
package dev.elsazo.client.stellar;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.core.CoreActions;
import dev.elsazo.stellar.DrillerMenu;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class DrillerScreen extends BevelContainerScreen<DrillerMenu> {

    private static final int HINT_COLOR = 0x707070;
    private static final int BALANCE_COLOR = 0x1F6FA8;
    private static final int SURE_COLOR = 0x7B2CBF;
    private static final int WARNING_COLOR = 0xB03030;
    private static final int RUNNING_COLOR = 0x2E7D32;

    public DrillerScreen(DrillerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel is 176x192, and f_97731_ = 99 is also the y used for the right-aligned produced
        // count.
        f_97726_ = 176;
        f_97727_ = 192;
        f_97731_ = 99;
    }

    private static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Shortens only exact multiples of 0.1 B or 0.1 M, so the one decimal shown is never rounded.
     * Examples: 3_000_000 gives "3M", 2_500_000_000 gives "2.5B", and 1_250_000 is not a multiple
     * of 100_000, so it falls through to "1,250,000".
     */
    private static String abbreviate(long value) {
        if (value >= 1_000_000_000L && value % 100_000_000L == 0L) {
            String mantissa = value % 1_000_000_000L == 0L
                    ? String.valueOf(value / 1_000_000_000L)
                    : String.format(Locale.US, "%.1f", value / 1e9);
            return mantissa + "B";
        }
        if (value >= 1_000_000L && value % 100_000L == 0L) {
            String mantissa = value % 1_000_000L == 0L
                    ? String.valueOf(value / 1_000_000L)
                    : String.format(Locale.US, "%.1f", value / 1e6);
            return mantissa + "M";
        }
        return formatNumber(value);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        // Cross marker placed at offset 48, 73 within the panel.
        int psiX = f_97735_ + 26 + 22;
        int psiY = f_97736_ + 18 * 4 + 1;
        drawCross(graphics, psiX, psiY);

        int barX = f_97735_ + 7 + 18 * 4;
        int barY = f_97736_ + 18 * 4 + 19;
        // The bar spans one 18 px column per output slot and starts at x 79 within the panel, just
        // below the row of output slots.
        int barWidth = f_97732_.getOutputSlotCount() * 18;
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 4, 0xFF373737);
        float progress = Math.min(1F, f_97732_.getMinute() / 1200.0F);
        // Fill is inset 1 px on each side and scales with minute/1200, capped at full. For
        // example, 3 slots give a 54 px bar, and minute 600 fills round(52 * 0.5) = 26 px.
        int fill = Math.round((barWidth - 2) * progress);
        int color = f_97732_.isAstral() ? 0xFF8FD8FF : f_97732_.isCelestium() ? 0xFFA86CF0 : 0xFF62E6FF;
        graphics.m_280509_(barX + 1, barY + 1, barX + 1 + fill, barY + 3, color);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        long entropy = f_97732_.getPoolValue();
        // The pool text takes its colour from the tier, using the same priority as the bar:
        // astral, then celestium, then base.
        int poolColor = f_97732_.isAstral() ? 0x1E88C8 : f_97732_.isCelestium() ? SURE_COLOR : BALANCE_COLOR;
        graphics.m_280614_(f_96547_,
                            Component.m_237110_("gui.elsazo.driller.pool", formatNumber(entropy)),
                            8, 18, poolColor, false);
        MutableComponent status;
        int statusColor;
        if (f_97732_.isRunning()) {
            // Remaining time is the 1200-unit cycle minus elapsed minutes. The astral branch
            // instead shows the multiplier.
            int remaining = 1200 - f_97732_.getMinute();
            if (f_97732_.isAstral()) {
                status = Component.m_237110_("gui.elsazo.driller.running_astral",
                                                String.format(Locale.ROOT, "%.2f", f_97732_.getConfig().getAstralMultiplier())
                                                      .replaceAll("\\.?0+$", ""));
            } else {
                status = Component.m_237110_(f_97732_.isCelestium() ? "gui.elsazo.driller.running_sure"
                                                          : "gui.elsazo.driller.running",
                                                CoreActions.formatDuration(remaining));
            }
            statusColor = RUNNING_COLOR;
        } else {
            // Astral tiers compare the pool against the astral cost, all others against the base
            // cost.
            long required = f_97732_.isAstral() ? f_97732_.getConfig().getAstralCost() : f_97732_.getConfig().getBaseCost();
            if (entropy < required) {
                // Below cost, an empty pool asks for input and a partial one reports the
                // shortfall, both naming the abbreviated cost. At or above cost while idle, the
                // full message shows in warning colour.
                status = Component.m_237110_(entropy == 0L ? "gui.elsazo.driller.insert"
                                                               : "gui.elsazo.driller.empty",
                                                abbreviate(required));
                statusColor = HINT_COLOR;
            } else {
                status = Component.m_237115_("gui.elsazo.driller.full");
                statusColor = WARNING_COLOR;
            }
        }
        int right = f_97726_ - 16;
        // The status wraps to at most two rows within x 8 to 160. Its returned height places the
        // hint line one pixel below it.
        int statusHeight = drawWrappedText(graphics, f_96547_, status, 8, 29, right, statusColor, 2);

        MutableComponent produced = Component.m_237110_(
                f_97732_.isAstral() ? "gui.elsazo.driller.produced_ingots" : "gui.elsazo.driller.produced",
                f_97732_.getProduced());
        // Right-aligned by measuring the component width, so its right edge sits 8 px inside the
        // panel.
        graphics.m_280614_(f_96547_, produced,
                            f_97726_ - 8 - f_96547_.m_92852_(produced),
                            f_97731_, HINT_COLOR, false);
        // Only one hint line at most: non-celestium tiers see the upgrade hint with the pool
        // limit, celestium sees the astral hint with the stack limit, and astral sees neither.
        if (!f_97732_.isCelestium()) {
            MutableComponent upgrade = Component.m_237110_(
                    "gui.elsazo.driller.upgrade_hint", abbreviate(f_97732_.getConfig().getPoolLimit()));
            drawWrappedText(graphics, f_96547_, upgrade, 8, 29 + statusHeight + 1, right, HINT_COLOR, 2);
        } else if (!f_97732_.isAstral()) {
            MutableComponent astral = Component.m_237110_(
                    "gui.elsazo.driller.astral_hint", f_97732_.getConfig().getStackLimit());
            drawWrappedText(graphics, f_96547_, astral, 8, 29 + statusHeight + 1, right, HINT_COLOR, 2);
        }
    }
}
