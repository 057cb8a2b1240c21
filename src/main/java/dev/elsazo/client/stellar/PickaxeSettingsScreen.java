/*
 * Edits a stellar pickaxe's mining settings. The constructor copies size, cube shape, keep-ores
 * and vein flags from the stack into fields. Each widget changes one field, and sendSettings sends
 * all four in one SETTINGS packet. Init reads the current zone from HudOverlay, caps the size
 * slider and enables the shape button by it; tick rebuilds the widgets when the zone changes.
 * Render shows the zone's range line and a wrapped key hint.
 */
package dev.elsazo.client.stellar;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.HudOverlay;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.PickaxeSettingsPacket;
import dev.elsazo.stellar.MiningRules;
import dev.elsazo.stellar.StellarPickaxe;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PickaxeSettingsScreen extends Screen implements SizedScreen {

    @Override
    public int getWidth() {
        return SCREEN_WIDTH;
    }

    @Override
    public int getHeight() {
        return SCREEN_HEIGHT;
    }

    private static final int SCREEN_WIDTH = 220;
    private static final int SCREEN_HEIGHT = 232;
    private static final int TITLE_PADDING = 14;
    private static final int TEXT_COLOR = 0x404040;
    private static final int HINT_COLOR = 0x707070;

    /**
     * Cast from the stack's item, so the constructor expects a StellarPickaxe stack.
     */
    private final StellarPickaxe pickaxe;

    /**
     * Working copies; each edit changes them and immediately pushes all of them to the server.
     */
    private int size; private boolean cubeShape; private boolean keepOres; private boolean veinMining;

    /**
     * area is the zone seen at the last init and is compared every tick.
     */
    private int left; private int top; private MiningRules.MiningZone area;

    public PickaxeSettingsScreen(ItemStack stack) {
        super(Component.m_237115_("gui.elsazo.pickaxe.title"));
        this.pickaxe = (StellarPickaxe) stack.m_41720_();
        this.size = StellarPickaxe.getSize(stack);
        this.cubeShape = StellarPickaxe.isCube(stack);
        this.keepOres = StellarPickaxe.keepsOres(stack);
        this.veinMining = StellarPickaxe.hasVein(stack);
    }

    /**
     * Always sends the full set of four values, not just the one that changed.
     */
    private void sendSettings() {
        NetworkHandler.CHANNEL.sendToServer(new PickaxeSettingsPacket(PickaxeSettingsPacket.Mode.SETTINGS,
                size, cubeShape, keepOres, veinMining));
    }

    /**
     * Translated key, then ": ", then on in green or off in red.
     */
    private static Component settingLabel(String key, boolean on) {
        return Component.m_237115_(key)
                .m_130946_(": ")
                .m_7220_(Component.m_237115_(on ? "gui.elsazo.settings.on" : "gui.elsazo.settings.off")
                        .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    @Override
    protected void m_7856_() {
        this.left = (this.f_96543_ - SCREEN_WIDTH) / 2;
        this.top = (this.f_96544_ - SCREEN_HEIGHT) / 2;
        this.area = HudOverlay.currentZone();
        // Upper bound for the slider, from tier, maximum size and current zone.
        int maxForZone = MiningRules.veinRadius(pickaxe.getStellarTier(), pickaxe.getMaxSize(), area);
        boolean zoneCube = MiningRules.isHome(area);

        // A stored size above the cap is displayed clamped, but size itself only changes when the
        // slider moves.
        int shown = Math.min(size, maxForZone);
        MutableComponent where = Component.m_237110_("gui.elsazo.pickaxe.where",
                MiningRules.rangeOf(pickaxe.getStellarTier()), pickaxe.getMaxSize() / 2);
        // Initial position is (shown - 1) / (maxForZone - 1); shown 3 with cap 5 gives 0.5. A cap
        // of 1 or less uses 1 to avoid dividing by zero.
        AbstractSliderButton slider = new AbstractSliderButton(left + 12, top + TITLE_PADDING + 30, 196, 20,
                sizeLabel(shown), maxForZone <= 1 ? 1 : (shown - 1) / (double) (maxForZone - 1)) {
            @Override protected void m_5695_() { m_93666_(sizeLabel(Math.min(size, maxForZone))); }
            // Reverse mapping: 0.5 with cap 5 gives 1 + round(2.0) = 3; with a cap of 1 the size
            // is always 1.
            @Override protected void m_5697_() {
                // Slider position maps onto sizes 1..maxForZone
                size = 1 + (int) Math.round(f_93577_ * (maxForZone - 1));
                m_5695_();
                sendSettings();
            }
        };
        slider.m_257544_(Tooltip.m_257550_(where));
        m_142416_(slider);

        // The initial label depends on the zone, but clicks relabel with true, since the button
        // can only be pressed in a cube zone.
        Button shape = m_142416_(Button.m_253074_(shapeLabel(zoneCube),
                        btn -> { cubeShape = !cubeShape; btn.m_93666_(shapeLabel(true)); sendSettings(); })
                .m_252987_(left + 12, top + TITLE_PADDING + 56, 196, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(zoneCube ? "gui.elsazo.pickaxe.cube_where"
                        : "gui.elsazo.pickaxe.cube_not_here")))
                .m_253136_());
        // Disabled outside the home zone; the tooltip text changes to match.
        shape.f_93623_ = zoneCube;

        m_142416_(Button.m_253074_(settingLabel("gui.elsazo.pickaxe.keep_ores", keepOres),
                        btn -> { keepOres = !keepOres; btn.m_93666_(settingLabel("gui.elsazo.pickaxe.keep_ores", keepOres)); sendSettings(); })
                .m_252987_(left + 12, top + TITLE_PADDING + 80, 196, 20).m_253136_());

        // Vein toggle only exists for celestium; the rows below move down 24 pixels when it is
        // present.
        if (pickaxe.getStellarTier().isCelestium()) {
            m_142416_(Button.m_253074_(settingLabel("gui.elsazo.pickaxe.vein", veinMining),
                            btn -> { veinMining = !veinMining;
                                btn.m_93666_(settingLabel("gui.elsazo.pickaxe.vein", veinMining)); sendSettings(); })
                    .m_252987_(left + 12, top + TITLE_PADDING + 104, 196, 20).m_253136_());
        }

        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.pickaxe.keep_list"),
                        btn -> f_96541_.m_91152_(new PickaxeKeepScreen(this)))
                .m_252987_(left + 12, top + TITLE_PADDING + (pickaxe.getStellarTier().isCelestium() ? 128 : 104), 196, 20).m_253136_());

        // Chooses the leave or enter label by comparing the player's dimension with
        // MiningWorld.DIM; clicking sends the request and closes the screen.
        boolean inMiningWorld = f_96541_.f_91074_.m_9236_().m_46472_().equals(MiningWorld.DIM);
        m_142416_(Button.m_253074_(Component.m_237115_(inMiningWorld
                        ? "gui.elsazo.pickaxe.mining_leave" : "gui.elsazo.pickaxe.mining_enter")
                        .m_130940_(ChatFormatting.GOLD),
                        btn -> { NetworkHandler.CHANNEL.sendToServer(PickaxeSettingsPacket.miningWorld()); m_7379_(); })
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.pickaxe.mining_hint")))
                .m_252987_(left + 12, top + TITLE_PADDING + (pickaxe.getStellarTier().isCelestium() ? 152 : 128), 196, 20).m_253136_());

        // Bottom-right: 220 - 12 - 56 gives x offset 152, at the same height as the hint's bottom
        // rows.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), btn -> m_7379_())
                .m_252987_(left + SCREEN_WIDTH - 12 - 56, top + SCREEN_HEIGHT - 28, 56, 20).m_253136_());
    }

    /**
     * The same number fills both placeholders of the size key.
     */
    private Component sizeLabel(int shown) {
        return Component.m_237110_("gui.elsazo.pickaxe.size", shown, shown);
    }

    private Component shapeLabel(boolean zoneCube) {
        if (!zoneCube) return Component.m_237115_("gui.elsazo.pickaxe.shape_face_here");
        return Component.m_237115_(cubeShape ? "gui.elsazo.pickaxe.shape_cube" : "gui.elsazo.pickaxe.shape_face");
    }

    @Override
    public void m_86600_() {
        // After the parent tick, a changed zone runs init again, which re-reads area, the cap and
        // the shape button state.
        super.m_86600_();
        // Zone-dependent limits changed, so rebuild the widgets
        if (HudOverlay.currentZone() != area) m_232761_();
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, left, top, SCREEN_WIDTH, SCREEN_HEIGHT);

        graphics.m_280614_(f_96547_, f_96539_, left + 12, top + 8, TEXT_COLOR, false);
        // Two one-pixel lines, grey then white, form a divider under the title.
        graphics.m_280509_(left + 12, top + 20, left + SCREEN_WIDTH - 12, top + 21, 0xFFA0A0A0);
        graphics.m_280509_(left + 12, top + 21, left + SCREEN_WIDTH - 12, top + 22, 0xFFFFFFFF);

        // Recomputed each frame from area, so the text matches the slider's cap.
        int range = MiningRules.veinRadius(pickaxe.getStellarTier(), pickaxe.getMaxSize(), area);
        MutableComponent here = Component.m_237110_("gui.elsazo.pickaxe.here."
                + area.name().toLowerCase(Locale.ROOT), range, range);
        // Colour by zone: green for home, dark yellow for mining, red-brown otherwise.
        graphics.m_280614_(f_96547_, here, left + 12, top + TITLE_PADDING + 14, switch (area) {
            case HOME -> 0x2E7D32; case MINING -> 0x8D6E00; default -> 0xB0442C; }, false);

        MutableComponent hint = Component.m_237115_("gui.elsazo.pickaxe.keys_hint");
        // Leaves 64 pixels for the Done button: 220 - 24 - 64 = 132.
        int hintWidth = SCREEN_WIDTH - 24 - 64;
        // Capped at 3 lines and anchored to the bottom; 2 lines start at 232 - 8 - 20 = 204, level
        // with the Done button.
        int lines = Math.min(3, f_96547_.m_92923_(hint, hintWidth).size());
        BevelContainerScreen.drawWrappedText(graphics, f_96547_, hint,
                left + 12, top + SCREEN_HEIGHT - 8 - lines * 10, hintWidth, HINT_COLOR, 3);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
