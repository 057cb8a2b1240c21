/*
 * Shows a held Nova Star's stored EMC and the player's EMC balance, and turns the typed amount and
 * four buttons into transfer requests for the server. Layout setup builds the text field and
 * buttons around a centred frame. Each button calls transfer, which parses the field and sends one
 * packet carrying the hand, the direction, and either the amount or -1 for everything. Rendering
 * re-reads the held stack each frame and closes the screen once the hand no longer holds a Nova
 * Star. statusMessage carries a translation key from transfer to rendering, and the next sent
 * packet clears it.
 */
package dev.elsazo.client.bloom;

import dev.elsazo.bloom.NovaItem;
import dev.elsazo.bloom.NovaTransferPacket;
import dev.elsazo.client.AmountDisplay;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.core.AmountFormat;
import dev.elsazo.network.NetworkHandler;

import java.math.BigInteger;
import java.util.Locale;

import moze_intel.projecte.api.capabilities.IKnowledgeProvider;
import moze_intel.projecte.api.capabilities.PECapabilities;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Screen for storing EMC into and taking it out of the Nova Star held in {@link #hand}; each
 * transfer is sent to the server as a {@link NovaTransferPacket}.
 */
public class NovaStarScreen extends Screen implements SizedScreen {

    private static final int WIDTH = 230;
    private static final int HEIGHT = 146;
    private static final int TEXT_COLOR = 0x404040;
    private static final int INFO_COLOR = 0x7B2CBF;
    private static final int BALANCE_COLOR = 0x707070;
    private static final int ERROR_COLOR = 0xB03030;

    /**
     * Fixed at construction; every packet and every per-frame stack lookup use this hand.
     */
    private final InteractionHand hand;
    private EditBox amountField;
    private int guiLeft;
    private int guiTop;
    /**
     * Translation key of an error to show in the bottom line, or empty to show the hint line there
     * instead.
     */
    private String statusMessage = "";

    private NovaStarScreen(InteractionHand hand) {
        super(Component.m_237115_("item.elsazo.nova_star"));
        this.hand = hand;
    }

    public static void open(InteractionHand hand) {
        Minecraft.m_91087_().m_91152_(new NovaStarScreen(hand));
    }

    @Override
    protected void m_7856_() {
        // Centres the frame; for example, a 480-wide screen gives guiLeft = (480 - 230) / 2 = 125.
        guiLeft = (f_96543_ - WIDTH) / 2;
        guiTop = (f_96544_ - HEIGHT) / 2;

        // Layout can run again on an existing screen, so the text from the previous field is
        // carried into the new one; on the first run the field is still null and starts empty.
        String previous = amountField == null ? "" : amountField.m_94155_();
        amountField = new EditBox(f_96547_, guiLeft + 12, guiTop + 58, WIDTH - 24, 16, Component.m_237115_("gui.elsazo.nova.amount"));
        amountField.m_94199_(30);
        amountField.m_257771_(Component.m_237115_("gui.elsazo.nova.amount").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        amountField.m_94144_(previous);
        m_142416_(amountField);

        // Four 48-wide buttons with 4-pixel gaps sit at offsets 12, 64, 116 and 168, so the last
        // one ends at 216, inside the 230-wide frame.
        int buttonWidth = 48;
        int gap = 4;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.nova.store"),
                        btn -> transfer(true, false))
                .m_252987_(guiLeft + 12, guiTop + 80, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.nova.store_all"),
                        btn -> transfer(true, true))
                .m_252987_(guiLeft + 12 + (buttonWidth + gap), guiTop + 80, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.nova.take"),
                        btn -> transfer(false, false))
                .m_252987_(guiLeft + 12 + 2 * (buttonWidth + gap), guiTop + 80, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.nova.take_all"),
                        btn -> transfer(false, true))
                .m_252987_(guiLeft + 12 + 3 * (buttonWidth + gap), guiTop + 80, buttonWidth, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), btn -> m_7379_())
                .m_252987_(guiLeft + WIDTH - 12 - 60, guiTop + HEIGHT - 26, 60, 18).m_253136_());
    }

    private void transfer(boolean toStar, boolean all) {
        // -1 is the sentinel for store-all or take-all; otherwise the typed text is parsed.
        long amount = all ? -1L : parseAmount(amountField.m_94155_());
        // Zero means the text did not parse or was zero, so the error key is set and no packet is
        // sent.
        if (amount == 0) {
            statusMessage = "gui.elsazo.nova.bad_amount";
            return;
        }
        statusMessage = "";
        NetworkHandler.CHANNEL.sendToServer(new NovaTransferPacket(hand, toStar, amount));
    }

    // 0 when the text is no amount; amounts beyond the long range are capped at Long.MAX_VALUE.
    static long parseAmount(String text) {
        java.math.BigInteger parsed = AmountFormat.parseAmount(text);
        if (parsed == null) return 0;
        // A value needing more than 63 bits is out of long range; for example, 2^63 has bitLength
        // 64 and becomes Long.MAX_VALUE, while 2^63 - 1 has bitLength 63 and passes through
        // unchanged.
        return parsed.bitLength() > 63 ? Long.MAX_VALUE : parsed.longValue();
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, guiLeft, guiTop, WIDTH, HEIGHT);

        // Without a player the stack is empty, which fails the check below, so past that check the
        // player is known to be non-null; the balance lookup relies on this.
        ItemStack stack = f_96541_.f_91074_ == null ? ItemStack.f_41583_ : f_96541_.f_91074_.m_21120_(hand);
        // Closes the screen and skips drawing once the hand no longer holds a Nova Star, for
        // example after the item is dropped or swapped.
        if (!(stack.m_41720_() instanceof NovaItem)) {
            m_7379_();
            return;
        }
        graphics.m_280480_(stack, guiLeft + 12, guiTop + 8);
        graphics.m_280614_(f_96547_, f_96539_, guiLeft + 34, guiTop + 12, INFO_COLOR, false);

        graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.nova.inside",
                        String.format(java.util.Locale.ROOT, "%,d", NovaItem.readStoredEmc(stack))),
                guiLeft + 12, guiTop + 30, TEXT_COLOR, false);
        // Reads the player's EMC from the knowledge capability, or zero when the capability is
        // absent.
        java.math.BigInteger balance = f_96541_.f_91074_.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY)
                .map(IKnowledgeProvider::getEmc).orElse(java.math.BigInteger.ZERO);
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.elsazo.nova.balance",
                        String.format(java.util.Locale.ROOT, "%,d", balance)),
                guiLeft + 12, guiTop + 42, BALANCE_COLOR, false);

        // Readout of the typed amount, below the buttons.
        AmountDisplay.renderAmount(graphics, f_96547_, amountField.m_94155_(), false,
                guiLeft + 12, guiTop + 104, WIDTH - 24);
        if (!statusMessage.isEmpty()) {
            graphics.m_280614_(f_96547_, Component.m_237115_(statusMessage),
                    guiLeft + 12, guiTop + HEIGHT - 21, ERROR_COLOR, false);
        } else {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.nova.hint"),
                    guiLeft + 12, guiTop + HEIGHT - 21, BALANCE_COLOR, false);
        }

        // Drawn last so the field and buttons appear over the frame and text.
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

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While the field is focused, every key except code 256 goes to the field and is reported
        // as handled, so the screen's default handling never sees it; code 256 falls through to
        // the default handling.
        if (amountField.m_93696_() && key != 256) {
            amountField.m_7933_(key, scan, modifiers);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
