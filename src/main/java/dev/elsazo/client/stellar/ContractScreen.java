/*
 * Client screen for a contract held in one hand. Before signing it takes an amount and sends SIGN;
 * after signing it shows the signed amount and the signer, and may offer CLAIM. The static open
 * method routes each incoming StellarSyncPacket: it either creates the screen or passes the packet
 * to the open one through updateContract, which replaces the stored contract and may show its
 * label as a timed message. m_7856_ builds widgets from the contract's active and locked flags,
 * and rendering redraws all text from the latest contract each frame. Every action sent carries
 * the contract's hand.
 */
package dev.elsazo.client.stellar;

import dev.elsazo.client.AmountDisplay;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.core.AmountFormat;
import dev.elsazo.network.ContractActionPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.StellarSyncPacket;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

public class ContractScreen extends Screen implements SizedScreen {
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 150;

    private static final int TEXT_COLOR = 0x404040;
    private static final int HINT_COLOR = 0x707070;
    private static final int WARNING_COLOR = 0xB03030;
    private static final int BALANCE_COLOR = 0x1F6FA8;

    /**
     * Latest synced contract state. updateContract replaces it, so the render method and
     * sendAction always read the newest packet rather than the one the screen was built with.
     */
    private StellarSyncPacket contract;

    /**
     * Null while the contract is active, because m_7856_ creates the box only in the unsigned
     * branch; sign, key handling and rendering depend on that null check or on the same branch.
     */
    private EditBox amountBox;

    @Override
    public int getWidth() {
        return SCREEN_WIDTH;
    }

    @Override
    public int getHeight() {
        return SCREEN_HEIGHT;
    }

    /**
     * The box is seeded from this field, and its responder writes each edit back, so a typed
     * amount carries across every run of m_7856_ when widgets are rebuilt after a structural
     * update.
     */
    private String amountText = "";

    private String message = "";
    /**
     * Time in System.currentTimeMillis terms until which message is drawn; updateContract sets it
     * 3000 ms ahead.
     */
    private long messageUntil;

    private int leftPos;
    private int topPos;

    /**
     * Counts m_86600_ calls; wraps to zero on every 20th call so a REFRESH goes out once per 20
     * calls.
     */
    private int refreshTicks;

    private ContractScreen(StellarSyncPacket contract) {
        super(Component.m_237115_(contract.active()
                                      ? "gui.elsazo.contract.title_signed"
                                      : "gui.elsazo.contract.title"));
        this.contract = contract;
    }

    public static void open(StellarSyncPacket contract) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A packet with visible() set only ever closes an open contract screen. It never opens
        // one.
        if (contract.visible()) {
            if (minecraft.f_91080_ instanceof ContractScreen) {
                minecraft.m_91152_(null);
            }
            return;
        }
        // An already open contract screen is updated in place, keeping its typed amount and
        // message. Any other screen is replaced by a new one.
        if (minecraft.f_91080_ instanceof ContractScreen open) {
            open.updateContract(contract);
        } else {
            minecraft.m_91152_(new ContractScreen(contract));
        }
    }

    private void updateContract(StellarSyncPacket update) {
        // active and locked are the only flags m_7856_ branches on, so only a change in one of
        // them calls m_232761_. Label-only or amount-only updates just refresh what the render
        // method reads.
        boolean structural = update.active() != contract.active()
                || update.locked() != contract.locked();
        contract = update;
        // An empty label leaves any current message and its expiry untouched; a non-empty one
        // restarts the 3000 ms window even if it matches the old text.
        if (!update.label().isEmpty()) {
            message = update.label();
            messageUntil = System.currentTimeMillis() + 3000;
        }
        if (structural) {
            m_232761_();
        }
    }

    /**
     * Groups a digit string with US separators, e.g. "1234567" becomes "1,234,567". Any string
     * BigInteger rejects, including an empty one, is returned unchanged instead of failing the
     * render.
     */
    private static String formatAmount(String digits) {
        try {
            return NumberFormat.getIntegerInstance(Locale.US).format(new BigInteger(digits));
        } catch (NumberFormatException e) {
            return digits;
        }
    }

    private void sendAction(ContractActionPacket.ContractAction action, String data) {
        NetworkHandler.CHANNEL.sendToServer(
                new ContractActionPacket(this.contract.hand(), action, data));
    }

    /**
     * Widgets by state: unsigned gets the amount box and Sign; signed and unlocked gets Claim;
     * signed and locked gets only Cancel, which every state has. Positions are relative to the
     * 240x150 panel centred in the window.
     */
    @Override
    protected void m_7856_() {
        leftPos = (f_96543_ - SCREEN_WIDTH) / 2;
        topPos = (f_96544_ - SCREEN_HEIGHT) / 2;

        if (!contract.active()) {
            amountBox = new EditBox(f_96547_, leftPos + 12, topPos + 62, 156, 18,
                                    Component.m_237115_("gui.elsazo.contract.amount"));
            // The box is 156 wide from x+12, so it ends at x+168; the Sign button starts at
            // 240-12-56 = 172, leaving a 4 px gap.
            amountBox.m_94199_(30);
            amountBox.m_257771_(Component.m_237115_("gui.elsazo.contract.hint")
                                       .m_130940_(ChatFormatting.DARK_GRAY));
            // Input is filtered by AmountFormat.isValidAmountInput, so amountText only ever holds
            // text that check accepts.
            amountBox.m_94153_(AmountFormat::isValidAmountInput);
            amountBox.m_94144_(amountText);
            amountBox.m_94151_(text -> amountText = text);
            m_142416_(amountBox);
            m_264313_(amountBox);
            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.elsazo.contract.sign"),
                    button -> sign())
                    .m_252987_(leftPos + SCREEN_WIDTH - 12 - 56, topPos + 61, 56, 20).m_253136_());
        } else if (!contract.locked()) {
            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.elsazo.contract.claim"),
                    button -> sendAction(
                            ContractActionPacket.ContractAction.CLAIM, ""))
                    .m_252987_(leftPos + SCREEN_WIDTH / 2 - 50, topPos + 96, 100, 20).m_253136_());
        }

        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.cancel"),
                button -> m_7379_())
                .m_252987_(leftPos + SCREEN_WIDTH - 12 - 56,
                        topPos + SCREEN_HEIGHT - 30, 56, 20).m_253136_());
    }

    /**
     * Sends the trimmed box text as the SIGN payload; blank input sends nothing. Both the Sign
     * button and Enter in the focused box use this path.
     */
    private void sign() {
        String data = amountBox.m_94155_().trim();
        if (data.isEmpty()) {
            return;
        }
        sendAction(ContractActionPacket.ContractAction.SIGN, data);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter is taken only while the amount box exists and has focus; it is then consumed and
        // never reaches the superclass handler.
        if (amountBox != null && amountBox.m_93696_()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            sign();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            sendAction(ContractActionPacket.ContractAction.REFRESH, "");
        }
    }

    /**
     * Drawing order matters. Panel and text come first, then super.m_88315_ draws the widgets over
     * them, and the timed message is drawn last so widgets never cover it.
     */
    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, leftPos, topPos, SCREEN_WIDTH, SCREEN_HEIGHT);

        graphics.m_280614_(f_96547_, Component.m_237115_(contract.active()
                                                             ? "gui.elsazo.contract.title_signed"
                                                             : "gui.elsazo.contract.title"),
                            leftPos + 12, topPos + 8, TEXT_COLOR, false);

        // Two 1 px lines, grey above white, form an etched separator under the title across the
        // panel's inner width.
        graphics.m_280509_(leftPos + 12, topPos + 20, leftPos + SCREEN_WIDTH - 12, topPos + 21, 0xFFA0A0A0);
        graphics.m_280509_(leftPos + 12, topPos + 21, leftPos + SCREEN_WIDTH - 12, topPos + 22, 0xFFFFFFFF);
        // The contract's title field carries the balance digits, shown grouped by formatAmount.
        graphics.m_280614_(f_96547_,
                            Component.m_237110_("gui.elsazo.contract.balance",
                                                   formatAmount(contract.title())),
                            leftPos + 12, topPos + 30, BALANCE_COLOR, false);

        if (!contract.active()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.elsazo.contract.prompt"),
                                leftPos + 12, topPos + 48, TEXT_COLOR, false);
            // The warning is wrapped to the 216 px inner width, and each wrapped line steps down
            // 10 px from y+96.
            List<FormattedCharSequence> warning = f_96547_.m_92923_(
                    Component.m_237115_("gui.elsazo.contract.warning"), SCREEN_WIDTH - 24);
            if (amountBox != null) {
                // Renders a preview of the current box text below the input row, limited to the
                // same 216 px width.
                AmountDisplay.renderAmount(graphics, f_96547_, amountBox.m_94155_(), true,
                                           leftPos + 12, topPos + 84, SCREEN_WIDTH - 24);
            }
            int warningLine = topPos + 96;
            for (FormattedCharSequence line : warning) {
                graphics.m_280649_(f_96547_, line, leftPos + 12, warningLine, WARNING_COLOR, false);
                warningLine += 10;
            }
        } else {
            // Once signed, subtitle carries the signed amount, and detail and footer fill the
            // signed-by line, which is cut to fit one row.
            graphics.m_280614_(f_96547_,
                                Component.m_237110_("gui.elsazo.contract.signed_for",
                                                       formatAmount(contract.subtitle())),
                                leftPos + 12, topPos + 48, TEXT_COLOR, false);
            graphics.m_280649_(f_96547_, BevelContainerScreen.ellipsize(f_96547_, Component.m_237110_(
                                                                             "gui.elsazo.contract.signed_by", contract.detail(),
                                                                             contract.footer()),
                                                                     SCREEN_WIDTH - 24), leftPos + 12, topPos + 62, HINT_COLOR, false);
            // A locked contract shows the wrapped own-contract warning instead of the claim hint,
            // matching m_7856_, which gives it no Claim button.
            if (contract.locked()) {
                List<FormattedCharSequence> warning = f_96547_.m_92923_(
                        Component.m_237115_("gui.elsazo.contract.own"), SCREEN_WIDTH - 24);
                int warningLine = topPos + 84;
                for (FormattedCharSequence line : warning) {
                    graphics.m_280649_(f_96547_, line, leftPos + 12, warningLine, WARNING_COLOR, false);
                    warningLine += 10;
                }
            } else {
                graphics.m_280649_(f_96547_,
                                    BevelContainerScreen.ellipsize(f_96547_,
                                                                   Component.m_237115_("gui.elsazo.contract.claim_hint"),
                                                                   SCREEN_WIDTH - 24),
                                    leftPos + 12, topPos + 80, HINT_COLOR, false);
            }
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // The message is used as a translation key, cut to 154 px, and drawn near the bottom left
        // while the current time is before messageUntil.
        if (!message.isEmpty() && System.currentTimeMillis() < messageUntil) {
            graphics.m_280649_(f_96547_,
                                BevelContainerScreen.ellipsize(f_96547_,
                                                               Component.m_237115_(message),
                                                               154), leftPos + 12, topPos + SCREEN_HEIGHT - 24, WARNING_COLOR, false);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Reads the hand from the latest synced contract, the same hand sendAction puts in each
     * packet.
     */
    public InteractionHand getHand() {
        return contract.hand();
    }
}
