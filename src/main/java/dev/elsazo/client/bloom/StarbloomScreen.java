/*
 * Shows one Starbloom's state as carried by a BloomSyncPacket: level, EMC rate, owner, and the
 * cost of the next upgrade. An upgrade button asks the server to upgrade the block at the packet's
 * position. open either builds a new screen or, for the same position, swaps the packet into the
 * open one and rebuilds its widgets. Layout setup decides whether the upgrade button exists and is
 * usable, and rendering reads the same packet each frame, so both stay in step after an update.
 */
package dev.elsazo.client.bloom;

import dev.elsazo.bloom.BloomSyncPacket;
import dev.elsazo.bloom.StarbloomLevel;
import dev.elsazo.bloom.StarbloomLogic;
import dev.elsazo.bloom.StarbloomUpgradePacket;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.network.NetworkHandler;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * The Starbloom panel: level, EMC rate, owner, and the item upgrade sent as a
 * {@link StarbloomUpgradePacket}.
 */
public class StarbloomScreen extends Screen implements SizedScreen {

    private static final int WIDTH = 220;
    private static final int HEIGHT = 156;
    private static final int TEXT_COLOR = 0x404040;
    private static final int LABEL_COLOR = 0x707070;
    private static final int INCOME_COLOR = 0x9A6A00;
    private static final int WARNING_COLOR = 0xB03030;
    private static final int AFFORDABLE_COLOR = 0x2E7D32;

    /**
     * Replaced in place by open when a packet for the same position arrives.
     */
    private BloomSyncPacket starbloom;
    private int guiLeft;
    private int guiTop;

    private StarbloomScreen(BloomSyncPacket starbloom) {
        super(Component.m_237115_("block.elsazo.starbloom"));
        this.starbloom = starbloom;
    }

    /** Updates an already open screen for the same Starbloom in place; otherwise opens a new one. */
    public static void open(BloomSyncPacket starbloom) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Matching on position keeps one screen per Starbloom; a packet for a different Starbloom
        // replaces the screen.
        if (minecraft.f_91080_ instanceof StarbloomScreen existing && existing.starbloom.pos().equals(starbloom.pos())) {
            existing.starbloom = starbloom;
            // Rebuilding the widgets reruns layout setup, so the upgrade button follows the new
            // level, ownership and item count.
            existing.m_232761_();
        } else {
            minecraft.m_91152_(new StarbloomScreen(starbloom));
        }
    }

    @Override
    protected void m_7856_() {
        guiLeft = (f_96543_ - WIDTH) / 2;
        guiTop = (f_96544_ - HEIGHT) / 2;

        // A null upgrade means there is no further level.
        StarbloomLevel.UpgradeCost upgrade = StarbloomLevel.getUpgrade(starbloom.level());
        // Only the owner gets the button, and only below the top level.
        if (starbloom.isOwner() && upgrade != null) {
            Button upgradeButton = m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.elsazo.starbloom.upgrade").m_130940_(ChatFormatting.GOLD),
                            btn -> NetworkHandler.CHANNEL.sendToServer(new StarbloomUpgradePacket(starbloom.pos())))
                    .m_252987_(guiLeft + 12, guiTop + HEIGHT - 28, 120, 20).m_253136_());
            // Usable only with enough items in place, or in creative mode.
            upgradeButton.f_93623_ = starbloom.itemCount() >= upgrade.count()
                    || (f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_());
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), btn -> m_7379_())
                .m_252987_(guiLeft + WIDTH - 12 - 60, guiTop + HEIGHT - 28, 60, 20).m_253136_());
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, guiLeft, guiTop, WIDTH, HEIGHT);

        int level = starbloom.level();
        // The second argument is the fixed top level, 10.
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.starbloom.title", level, 10),
                guiLeft + 12, guiTop + 9, TEXT_COLOR, false);

        // Level pips: ten cells, each lit in its own level's colour up to the current level.
        for (int sub = 1; sub <= 10; sub++) {
            // Cells are 16 wide on a 19-pixel stride, so cell 10 starts at 12 + 171 = 183 and ends
            // at 199, inside the 220-wide frame; each lit cell is a 14×4 fill inset one pixel into
            // the dark cell.
            int sx = guiLeft + 12 + (sub - 1) * 19;
            int sy = guiTop + 22;
            graphics.m_280509_(sx, sy, sx + 16, sy + 6, 0xFF3A3A3A);
            if (sub <= level) {
                graphics.m_280509_(sx + 1, sy + 1, sx + 15, sy + 5, 0xFF000000 | StarbloomLevel.getParticleColor(sub));
            }
        }

        // The second income figure is rate × 3600 formatted by StarbloomLogic; for example, a rate
        // of 5 shows 5 and the formatted 18000.
        long rate = StarbloomLevel.getEmcRate(level);
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.starbloom.income",
                        String.format(java.util.Locale.ROOT, "%,d", rate), StarbloomLogic.formatEmc(rate * 3600L)),
                guiLeft + 12, guiTop + 36, INCOME_COLOR, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.starbloom.owner", starbloom.getOwner()),
                guiLeft + 12, guiTop + 48, LABEL_COLOR, false);

        StarbloomLevel.UpgradeCost nextUpgrade = StarbloomLevel.getUpgrade(level);
        // At the top level, the maxed line replaces the next-upgrade details.
        if (nextUpgrade == null) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.starbloom.maxed").m_130940_(ChatFormatting.BOLD),
                    guiLeft + 12, guiTop + 70, 0xB8860B, false);
        } else {
            // The next level's rate, then the items it costs; the cost line is green when enough
            // items are in place.
            long nextRate = StarbloomLevel.getEmcRate(level + 1);
            // Shows the next level, its rate and the gain over the current rate; for example,
            // rates of 25 and then 40 give +15.
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.starbloom.next",
                            level + 1,
                            String.format(java.util.Locale.ROOT, "%,d", nextRate),
                            String.format(java.util.Locale.ROOT, "+%,d", nextRate - rate)),
                    guiLeft + 12, guiTop + 66, TEXT_COLOR, false);
            // The stack carries the required count, so the count overlay drawn next shows that
            // count on the icon.
            ItemStack requiredItem = new ItemStack(nextUpgrade.item().get(), nextUpgrade.count());
            graphics.m_280480_(requiredItem, guiLeft + 12, guiTop + 80);
            graphics.m_280370_(f_96547_, requiredItem, guiLeft + 12, guiTop + 80);
            // Compares only the item count, so in creative mode this line can be red while the
            // button is still usable.
            boolean canDo = starbloom.itemCount() >= nextUpgrade.count();
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.starbloom.cost",
                            nextUpgrade.count(), requiredItem.m_41786_(), starbloom.itemCount()),
                    guiLeft + 34, guiTop + 85, canDo ? AFFORDABLE_COLOR : WARNING_COLOR, false);
            // Only a non-owner sees this note.
            if (!starbloom.isOwner()) {
                graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.starbloom.not_owner"),
                        guiLeft + 12, guiTop + 104, LABEL_COLOR, false);
            }
        }

        // Drawn last so the buttons sit above the frame and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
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
    public boolean m_7043_() {
        return false;
    }
}
