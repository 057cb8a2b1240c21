/*
 * A settings screen for the held stellar pickaxe. It lists the kinds of mined block the pickaxe
 * can void and has a to-chest toggle. Each initialisation reads the held stack: it loads the
 * voided keys into a set and builds the rows from every forge ores item tag, plus two catch-all
 * rows. Each row click, preset button or toggle sends the new state to the server straight away.
 * The scroll offset is shared by hit-testing, wheel scrolling and rendering.
 */
package dev.elsazo.client.stellar;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.PickaxeSettingsPacket;
import dev.elsazo.stellar.StellarPickaxe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

/**
 * The stellar pickaxe's keep-list screen: a scrollable list of entries, each either kept or voided.
 *
 * <p>Entry keys:
 * <ul>
 *   <li>an ore kind such as {@code iron}, one for every non-empty {@code forge:ores/*} item tag;
 *   <li>{@code #other_ores} and {@code #blocks}, the two catch-all entries.
 * </ul>
 * Keys in the selection set are shown as voided; with an empty set every entry is kept.
 */
public class PickaxeKeepScreen extends Screen implements SizedScreen {
    private static final int GUI_WIDTH = 230;
    private static final int GUI_HEIGHT = 220;
    private static final int ROW_HEIGHT = 18;
    /**
     * The list area is seven 18-pixel rows starting 40 pixels below the panel top, so it spans 126
     * pixels; the to-chest button sits 3 pixels under it.
     */
    private static final int LIST_TOP_OFFSET = 40;
    private static final int VISIBLE_ROWS = 7;
    private static final int TITLE_COLOR = 0x404040;
    private static final int HINT_COLOR = 0x707070;

    /**
     * Restored when the screen closes, so the player returns to where they opened it from.
     */
    private final Screen parentScreen;

    /**
     * Fixed panel size reported through SizedScreen; the init and render code centre and lay out
     * against these same constants.
     */
    @Override
    public int getWidth() {
        return GUI_WIDTH;
    }

    @Override
    public int getHeight() {
        return GUI_HEIGHT;
    }

    /** One keep-list row: its persisted key, display label, and an icon-bearing representative item. */
    private record KeepEntry(String key, Component label, ItemStack icon) {}

    private final List<KeepEntry> entries = new ArrayList<>();
    /**
     * Holds the keys shown as voided: a key present here renders red and voided, and an absent one
     * renders kept. It is filled from getVoidedBlocks and sent to the server whole after every
     * change.
     */
    private final Set<String> keptKeys = new HashSet<>();
    /**
     * Index of the first visible row, kept between initialisations and re-clamped after the rows
     * are rebuilt.
     */
    private int scrollOffset;
    private int leftPos;
    private int topPos;

    public PickaxeKeepScreen(Screen parentScreen) {
        super(Component.m_237115_("gui.elsazo.pickaxe.keep_title"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void m_7856_() {
        leftPos = (f_96543_ - GUI_WIDTH) / 2;
        topPos = (f_96544_ - GUI_HEIGHT) / 2;

        // Clearing first means a repeated initialisation never duplicates rows or keeps a stale
        // selection.
        entries.clear();
        keptKeys.clear();
        ItemStack held = f_96541_.f_91074_.m_21205_();
        // Every setting is read from and written for the held stack, so the screen closes at once
        // if that stack is no longer a stellar pickaxe.
        if (!(held.m_41720_() instanceof StellarPickaxe)) {
            m_7379_();
            return;
        }
        keptKeys.addAll(StellarPickaxe.getVoidedBlocks(held));

        // Every ore kind present in the game (any non-empty '#forge:ores/*' item tag), alphabetical;
        // the display item is the first member with a non-empty stack.
        TreeMap<String, ItemStack> oreKinds = new TreeMap<>();
        // Walks every item tag as a (key, member set) pair; only tags in the forge namespace whose
        // path starts with ores/ are used, and empty tags are dropped.
        BuiltInRegistries.f_257033_.m_203612_().forEach(pair -> {
            ResourceLocation tagId = pair.getFirst().f_203868_();
            if (!tagId.m_135827_().equals("forge") || !tagId.m_135815_().startsWith("ores/")) return;
            if (pair.getSecond().m_203632_() == 0) return;
            // Stays the empty stack if every member gives an empty stack; render then draws no
            // icon for that row.
            ItemStack icon = ItemStack.f_41583_;
            for (Holder<Item> member : pair.getSecond()) {
                ItemStack candidate = new ItemStack(member.m_203334_());
                if (!candidate.m_41619_()) {
                    icon = candidate;
                    break;
                }
            }
            // The key is the tag path without ores/, e.g. forge:ores/iron gives iron. The TreeMap
            // drops duplicates and yields the keys in alphabetical order.
            oreKinds.put(tagId.m_135815_().substring("ores/".length()), icon);
        });
        oreKinds.forEach((metal, stack) -> entries.add(new KeepEntry(metal,
                Component.m_237113_(formatOreName(metal)), stack)));
        entries.add(new KeepEntry("#other_ores", Component.m_237115_("gui.elsazo.pickaxe.keep_other_ores"),
                new ItemStack(Items.f_151050_)));
        entries.add(new KeepEntry("#blocks", Component.m_237115_("gui.elsazo.pickaxe.keep_blocks"),
                new ItemStack(Items.f_42594_)));
        // With only 3 entries, size minus 7 is -4, so min gives -4 and max lifts it to 0; short
        // lists never scroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, entries.size() - VISIBLE_ROWS));

        boolean rerouted = StellarPickaxe.isToChest(held);
        m_142416_(Button.m_253074_(
                Component.m_237115_(rerouted ? "gui.elsazo.pickaxe.to_chest.on" : "gui.elsazo.pickaxe.to_chest.off")
                        .m_130940_(rerouted ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                button -> {
                    NetworkHandler.CHANNEL.sendToServer(PickaxeSettingsPacket.toChest(!rerouted));
                    // Updating the held stack too lets the next isToChest read on a later
                    // initialisation show the new value without waiting on the server.
                    StellarPickaxe.setToChest(held, !rerouted); // update the held stack locally as well
                    m_232761_();
                }).m_252987_(leftPos + 12, topPos + LIST_TOP_OFFSET + VISIBLE_ROWS * ROW_HEIGHT + 3,
                        GUI_WIDTH - 28, ROW_HEIGHT).m_257505_(Tooltip.m_257550_(
                                Component.m_237115_("gui.elsazo.pickaxe.to_chest.tooltip"))).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.pickaxe.keep_all"), button -> {
            // An empty set means no entry is voided.
            keptKeys.clear();
            sendSelection();
        }).m_252987_(leftPos + 12, topPos + GUI_HEIGHT - 28, 60, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.elsazo.pickaxe.keep_ores_only"), button -> {
            // Only #blocks is voided, so every ore kind and #other_ores stay kept.
            keptKeys.clear();
            keptKeys.add("#blocks");
            sendSelection();
        }).m_252987_(leftPos + 76, topPos + GUI_HEIGHT - 28, 80, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(leftPos + GUI_WIDTH - 12 - 56, topPos + GUI_HEIGHT - 28, 56, 20).m_253136_());
    }

    /** Display name for an ore kind: "lvl_5_silver" → "Lvl 5 Silver". */
    private static String formatOreName(String metal) {
        StringBuilder name = new StringBuilder();
        // Slashes become spaces, but only underscores split words, so only the first letter of
        // each underscore part is raised: lvl_5/silver gives Lvl 5 silver.
        for (String part : metal.replace('/', ' ').split("_")) {
            if (part.isEmpty()) continue;
            name.append(name.length() > 0 ? " " : "")
                    .append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return name.toString();
    }

    private void sendSelection() {
        // Sends the full set, not a change, so the server gets the whole selection each time.
        NetworkHandler.CHANNEL.sendToServer(PickaxeSettingsPacket.keepList(keptKeys));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks inside the row strip count. The strip stops 16 pixels from the right
        // edge, leaving out the scrollbar column.
        if (button == 0 && mouseX >= leftPos + 12 && mouseX < leftPos + GUI_WIDTH - 16
                && mouseY >= topPos + LIST_TOP_OFFSET && mouseY < topPos + LIST_TOP_OFFSET + VISIBLE_ROWS * ROW_HEIGHT) {
            // With mouseY 80 pixels below the panel top, (80 - 40) / 18 truncates to row 2, and
            // that is offset by the scroll position.
            int index = scrollOffset + (int) ((mouseY - topPos - LIST_TOP_OFFSET) / ROW_HEIGHT);
            if (index >= 0 && index < entries.size()) {
                String key = entries.get(index).key();
                // Toggle the entry's membership in the selection set.
                if (!keptKeys.remove(key)) {
                    keptKeys.add(key);
                }
                sendSelection();
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
                return true;
            }
        }
        // Clicks outside the rows fall through so the buttons still receive them.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel event moves one row whatever its size; a positive delta scrolls up. min is
        // applied before max, so lists of seven or fewer rows stay at 0.
        scrollOffset = Math.max(0, Math.min(entries.size() - VISIBLE_ROWS, scrollOffset - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        BevelContainerScreen.drawBevelFrame(graphics, leftPos, topPos, GUI_WIDTH, GUI_HEIGHT);
        graphics.m_280614_(f_96547_, f_96539_, leftPos + 12, topPos + 8, TITLE_COLOR, false);
        BevelContainerScreen.drawWrappedText(graphics, f_96547_,
                Component.m_237115_("gui.elsazo.pickaxe.keep_hint"), leftPos + 12, topPos + 19, GUI_WIDTH - 24,
                HINT_COLOR, 2);

        // Draws at most seven rows from scrollOffset, stopping early at the end of the list.
        for (int row = 0; row < VISIBLE_ROWS && scrollOffset + row < entries.size(); row++) {
            KeepEntry entry = entries.get(scrollOffset + row);
            int rowY = topPos + LIST_TOP_OFFSET + row * ROW_HEIGHT;
            boolean hovered = mouseX >= leftPos + 12 && mouseX < leftPos + GUI_WIDTH - 16
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
            graphics.m_280509_(leftPos + 12, rowY, leftPos + GUI_WIDTH - 16, rowY + ROW_HEIGHT - 1,
                    hovered ? 0x40FFFFFF : 0x18000000);
            if (!entry.icon().m_41619_()) {
                graphics.m_280480_(entry.icon(), leftPos + 14, rowY);
            }
            graphics.m_280614_(f_96547_, entry.label(), leftPos + 34, rowY + 5, 0x404040, false);
            // A row counts as kept only when its key is absent from the set.
            boolean kept = !keptKeys.contains(entry.key());
            Component status = Component.m_237115_(kept ? "gui.elsazo.pickaxe.kept" : "gui.elsazo.pickaxe.voided")
                    .m_130940_(kept ? ChatFormatting.DARK_GREEN : ChatFormatting.RED);
            // Right-aligned by measured width so the status text ends 20 pixels from the panel's
            // right edge.
            graphics.m_280614_(f_96547_, status,
                    leftPos + GUI_WIDTH - 20 - f_96547_.m_92852_(status), rowY + 5, 0xFFFFFF, false);
        }

        if (entries.size() > VISIBLE_ROWS) {
            int trackHeight = VISIBLE_ROWS * ROW_HEIGHT;
            // The thumb shrinks in proportion to the visible share, with a floor of 12 pixels: 20
            // entries give 126 * 7 / 20 = 44.
            int thumbHeight = Math.max(12, trackHeight * VISIBLE_ROWS / entries.size());
            // At the last offset, 13 for 20 entries, the thumb moves down by 126 - 44 = 82, so its
            // bottom meets the track end.
            int thumbY = topPos + LIST_TOP_OFFSET + (trackHeight - thumbHeight) * scrollOffset
                    / Math.max(1, entries.size() - VISIBLE_ROWS);
            graphics.m_280509_(leftPos + GUI_WIDTH - 14, topPos + LIST_TOP_OFFSET, leftPos + GUI_WIDTH - 11,
                    topPos + LIST_TOP_OFFSET + trackHeight, 0x30000000);
            graphics.m_280509_(leftPos + GUI_WIDTH - 14, thumbY, leftPos + GUI_WIDTH - 11, thumbY + thumbHeight, 0xFF808080);
        }
        // Called last so the buttons draw over the panel and rows.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parentScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
