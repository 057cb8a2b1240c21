/*
 * Shows a vault's stored entries as a scrolling grid of 9 columns and 6 visible rows, filtered by
 * a search box. Clicks are turned into VaultActionPacket requests sent to the server; nothing is
 * moved locally. Each background render calls refreshFilter, which rebuilds filteredStacks from
 * the menu's entries only when the menu's revision or the normalized filter text has changed.
 * Hit-testing, scrolling and drawing all index into that list through scrollRow. Trash mode swaps
 * the sort button for a delete button and makes grid clicks mark keys in markedStacks, and the
 * menu's settings decide which of deposit, withdraw and view are offered.
 */
package dev.elsazo.client.storage;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.storage.VaultActionPacket;
import dev.elsazo.storage.VaultMenu;
import dev.elsazo.storage.ChestType;
import dev.elsazo.storage.ItemStorage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Browser for a vault's stored items: a paged, searchable grid with sorting, depositing and a
 * trash mode for deleting stacks. The tag in the top-right reflects the access mode.
 */
public class StorageScreen extends BevelContainerScreen<VaultMenu> {
    /**
     * Used for the capacity status once used stacks reach capacity, for the trash hint, and for
     * the access tag when depositing is not allowed.
     */
    private static final int FULL_COLOR = 0xB03030;    // over-capacity warning
    private static final int NORMAL_COLOR = 0x707070;
    /** Left edge of the scrollbar track (x 174-179). */
    private static final int SCROLLBAR_X = 174;

    /**
     * Recreated on every m_7856_ call; the mouse and key handlers dereference it without a null
     * check, so they rely on m_7856_ having run first.
     */
    private EditBox searchBox;
    private Button sortButton;
    private Button deleteButton;

    /** Trash (recycle-bin) mode: clicks mark stacks for deletion instead of withdrawing them. */
    private boolean trashMode;
    /** Stacks marked for deletion in the current trash session. */
    private final Set<ItemStorage.ItemKey> markedStacks = new HashSet<>();
    /** Top-left corner of the trash button. */
    private static final int TRASH_X = 114, TRASH_Y = 17;

    /**
     * Menu entries, kept in menu order, that pass the current filter; lastRevision starts at -1 so
     * the first refreshFilter rebuilds unless the menu itself reports -1, and scrollRow counts
     * rows of 9 from the top.
     */
    private final List<ItemStorage.Entry> filteredStacks = new ArrayList<>();
    private int lastRevision = -1;
    private String lastFilter = "";
    private int scrollRow;
    private boolean draggingScrollbar;

    /**
     * The grid starts at offset (8, 32) and is 9 × 18 wide, leaving room for the scrollbar at 174;
     * 151 is the y of both the inventory label and the used/capacity status.
     */
    public StorageScreen(VaultMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = 188;
        f_97727_ = 244;            // title + 6-row grid + gap + status + player inventory
        f_97731_ = 151;
    }

    @Override
    protected void m_7856_() {
        // The previous search box's text is read before the new box replaces it, so a rebuild
        // keeps what the user typed.
        super.m_7856_();
        // Preserve the search text across re-inits.
        String filter = searchBox == null ? "" : searchBox.m_94155_();
        searchBox = new EditBox(f_96547_, f_97735_ + 9, f_97736_ + 17, 63, 12,
                Component.m_237115_("gui.elsazo.storage.search"));
        searchBox.m_94199_(50);
        searchBox.m_257771_(Component.m_237115_("gui.elsazo.storage.search").m_130940_(ChatFormatting.DARK_GRAY));
        searchBox.m_94144_(filter);
        m_142416_(searchBox);
        // Both are cleared so refreshFilter and updateDeleteButton never touch a button from an
        // earlier layout; at most one of them is reassigned below.
        sortButton = null;
        deleteButton = null;

        // Deposit-all is offered only when the settings allow depositing and trash mode is off.
        if (f_97732_.getSettings().canDeposit() && !trashMode) {
            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.elsazo.storage.put_all"),
                    b -> sendAction(VaultActionPacket.VaultAction.DEPOSIT_ALL, ItemStack.f_41583_, 0, false))
                    .m_252987_(f_97735_ + 76, f_97736_ + 17, 36, 12)
                    .m_257505_(Tooltip.m_257550_(
                            Component.m_237115_("gui.elsazo.storage.put_all.tooltip")))
                    .m_253136_());
        }
        // Without view permission, setup ends here: no trash toggle, sort or delete button is
        // added, so sortButton and deleteButton stay null.
        if (!f_97732_.getSettings().canView()) return;

        // Trash toggle; its recycle-bin icon is drawn with the labels.
        m_142416_(Button.m_253074_(Component.m_237119_(),
                        b -> { trashMode = !trashMode; markedStacks.clear(); m_232761_(); })
                .m_252987_(f_97735_ + TRASH_X, f_97736_ + TRASH_Y, 12, 12)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(
                        trashMode ? "gui.elsazo.storage.trash.off" : "gui.elsazo.storage.trash.on")))
                .m_253136_());

        if (trashMode) {
            // Delete and sort share one spot, right-aligned with an 8-pixel margin: 188 - 8 - 52 =
            // x 128.
            deleteButton = m_142416_(Button.m_253074_(
                    deleteLabel(), b -> deleteMarked())
                    .m_252987_(f_97735_ + f_97726_ - 8 - 52, f_97736_ + 17, 52, 12)
                    .m_257505_(Tooltip.m_257550_(
                            Component.m_237115_("gui.elsazo.storage.delete.tooltip")))
                    .m_253136_());
            // Enabled only while at least one marked key is still present in the vault.
            deleteButton.f_93623_ = countMarked() > 0;
        } else {
            sortButton = m_142416_(Button.m_253074_(
                    sortLabel(), b -> sendAction(VaultActionPacket.VaultAction.SORT, ItemStack.f_41583_, 0, false))
                    .m_252987_(f_97735_ + f_97726_ - 8 - 52, f_97736_ + 17, 52, 12)
                    .m_257505_(Tooltip.m_257550_(
                            Component.m_237115_("gui.elsazo.storage.sort.tooltip")))
                    .m_253136_());
        }
    }

    /**
     * Counts menu entries whose key is marked rather than using markedStacks.size(), so marked
     * keys that have since left storage are not counted; with 3 marks, one of which was withdrawn,
     * this gives 2.
     */
    private int countMarked() {
        int n = 0;
        for (ItemStorage.Entry e : f_97732_.getEntries()) if (markedStacks.contains(e.key())) n++;
        return n;
    }

    private Component deleteLabel() {
        return Component.m_237110_("gui.elsazo.storage.delete", countMarked())
                .m_130940_(ChatFormatting.RED);
    }

    private void updateDeleteButton() {
        if (deleteButton != null) {
            deleteButton.m_93666_(deleteLabel());
            deleteButton.f_93623_ = countMarked() > 0;
        }
    }

    /**
     * Sends one single-count stack per marked key still in storage, all in one delete request;
     * with nothing left to send, no packet goes out, but trash mode is still exited.
     */
    private void deleteMarked() {
        List<ItemStack> marked = new ArrayList<>();
        for (ItemStorage.Entry e : f_97732_.getEntries())
            if (markedStacks.contains(e.key())) marked.add(e.key().toStack(1));
        if (!marked.isEmpty())
            NetworkHandler.CHANNEL.sendToServer(VaultActionPacket.ofDelete(f_97732_.f_38840_, marked));
        markedStacks.clear();
        trashMode = false;    // one-shot: conclude and leave trash mode
        m_232761_();
    }

    /**
     * A plain click flips one key: if remove finds nothing to remove, the key is added. Shift acts
     * on every filtered entry, including rows scrolled out of view; with 3 filtered and 2 of them
     * marked, all 3 become marked, and a second shift-click clears them.
     */
    private void toggleStack(@Nullable ItemStorage.Entry entry) {
        if (Screen.m_96638_()) {
            // Shift-click toggles every visible stack: marks all, or clears all if all marked.
            boolean allMarked = !filteredStacks.isEmpty()
                    && filteredStacks.stream().allMatch(e -> markedStacks.contains(e.key()));
            for (ItemStorage.Entry e : filteredStacks) {
                if (allMarked) markedStacks.remove(e.key());
                else markedStacks.add(e.key());
            }
        } else if (entry != null && !markedStacks.remove(entry.key())) {
            markedStacks.add(entry.key());
        }
        updateDeleteButton();
    }

    /**
     * The label is re-read whenever the list is rebuilt, so it follows the menu's current
     * isMoreAvailable state.
     */
    private Component sortLabel() {
        return Component.m_237115_(f_97732_.isMoreAvailable() ? "gui.elsazo.storage.sort.desc"
                                                            : "gui.elsazo.storage.sort.asc");
    }

    private void sendAction(VaultActionPacket.VaultAction action, ItemStack stack, int button, boolean shift) {
        // The item goes as a single-count copy (or empty).
        ItemStack send = stack.m_255036_(stack.m_41619_() ? 0 : 1);
        NetworkHandler.CHANNEL.sendToServer(new VaultActionPacket(f_97732_.f_38840_, action, send, button, shift));
    }

    /** Rebuild the filtered list when the stored contents or the filter text change. */
    private void refreshFilter() {
        // The filter is trimmed and lower-cased, so "  Iron" and "iron" count as the same filter
        // and skip a rebuild.
        String filter = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (f_97732_.getRevision() == lastRevision && filter.equals(lastFilter)) return;
        lastRevision = f_97732_.getRevision();
        lastFilter = filter;

        filteredStacks.clear();
        for (ItemStorage.Entry entry : f_97732_.getEntries()) {
            if (!filter.isEmpty() && !matchesFilter(entry, filter)) continue;
            filteredStacks.add(entry);
        }
        // Clamps scrollRow after the list shrinks; scrolled to row 10 with a new list of 20
        // entries, the maximum becomes 0, so the view returns to the top.
        scrollRow = Math.max(0, Math.min(scrollRow, maxScrollRow()));
        if (sortButton != null) sortButton.m_93666_(sortLabel());
        updateDeleteButton();
    }

    /**
     * A leading "@" compares the rest of the filter as a prefix of the registry id part from
     * m_135827_; a bare "@" matches any item that has an id. Otherwise the lower-cased item name
     * must contain the filter.
     */
    private static boolean matchesFilter(ItemStorage.Entry entry, String filter) {
        ItemStack stack = entry.key().toStack(1);
        if (filter.startsWith("@")) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return id != null && id.m_135827_().startsWith(filter.substring(1));
        }
        return stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(filter);
    }

    private int maxScrollRow() {
        // (size + 8) / 9 rounds up to whole rows, minus the 6 visible rows: 55 entries gives 7
        // rows and a maximum of 1, while 54 entries gives 0.
        return Math.max(0, (filteredStacks.size() + 8) / 9 - 6);
    }

    /** Stack under a screen position, or null when the position is in empty grid space. */
    @Nullable
    private ItemStorage.Entry stackAt(double mouseX, double mouseY) {
        // Grid-relative pixels are split into 18-pixel cells; at gx 40, gy 20 and scrollRow 2 this
        // is column 2, row 1, so index (2 + 1) * 9 + 2 = 29.
        int gx = (int) mouseX - f_97735_ - 8;
        int gy = (int) mouseY - f_97736_ - 32;
        if (gx < 0 || gy < 0 || gx >= 9 * 18 || gy >= 6 * 18) return null;
        int index = (scrollRow + gy / 18) * 9 + gx / 18;
        return index < filteredStacks.size() ? filteredStacks.get(index) : null;
    }

    /**
     * Same bounds as stackAt but also true over empty cells, so clicks on empty grid space are
     * still consumed.
     */
    private boolean isInGrid(double mouseX, double mouseY) {
        int gx = (int) mouseX - f_97735_ - 8;
        int gy = (int) mouseY - f_97736_ - 32;
        return gx >= 0 && gy >= 0 && gx < 9 * 18 && gy < 6 * 18;
    }

    /**
     * The 6-pixel column at x 174–179, spanning the grid's vertical range.
     */
    private boolean isOverScrollbar(double mouseX, double mouseY) {
        int sx = (int) mouseX - f_97735_;
        int sy = (int) mouseY - f_97736_;
        return sx >= SCROLLBAR_X && sx < SCROLLBAR_X + 6 && sy >= 32 && sy < 32 + 6 * 18;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks on the search box go to the superclass so it can handle focus; a right click
        // empties the text first.
        if (searchBox.m_5953_(mouseX, mouseY)) {
            if (button == 1) searchBox.m_94144_("");    // right-click the search box to clear it
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Clicking anywhere else drops search focus, so the key handlers stop routing keys to the
        // box.
        searchBox.m_93692_(false);
        // Left and right clicks in the grid are always consumed here, even when nothing is sent,
        // so the superclass never handles them.
        if (isInGrid(mouseX, mouseY) && (button == 0 || button == 1)) {
            if (trashMode) {
                toggleStack(stackAt(mouseX, mouseY));
                return true;
            }
            // When a stack is on the cursor, the click deposits it and never withdraws; the packet
            // carries an empty item plus the mouse button. Without deposit permission the click
            // does nothing.
            if (!f_97732_.m_142621_().m_41619_()) {
                if (f_97732_.getSettings().canDeposit()) {    // deposit only when allowed
                    sendAction(VaultActionPacket.VaultAction.DEPOSIT_CARRIED, ItemStack.f_41583_, button, false);
                }
                return true;
            }
            ItemStorage.Entry entry = stackAt(mouseX, mouseY);
            // A withdraw sends a single-count copy of the key, the mouse button and whether shift
            // is held.
            if (entry != null && f_97732_.getSettings().canWithdraw()) {
                sendAction(VaultActionPacket.VaultAction.TAKE, entry.key().toStack(1), button, Screen.m_96638_());
            }
            return true;
        }
        // Pressing on the scrollbar jumps the view at once and starts a drag that the drag handler
        // continues.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            dragScrollbar(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            dragScrollbar(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any release ends a scrollbar drag, whichever button was let go.
        draggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void dragScrollbar(double mouseY) {
        // The mouse position is mapped across the 108-pixel track; 54 pixels down with a maximum
        // of 4 gives 0.5 × 4 = row 2, and positions above or below the track clamp to the ends.
        double fraction = (mouseY - f_97736_ - 32.0) / 108;
        scrollRow = Math.max(0, Math.min(maxScrollRow(), (int) Math.round(fraction * maxScrollRow())));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        if (isInGrid(mouseX, mouseY) || isOverScrollbar(mouseX, mouseY)) {
            // Moves one row per wheel event whatever the magnitude; a positive scroll moves toward
            // row 0.
            scrollRow = Math.max(0, Math.min(maxScrollRow(), scrollRow - (int) Math.signum(scroll)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Returning true whether or not the box used the key keeps the superclass from acting on
        // keys while the box is focused.
        if (searchBox.m_93696_() && key != 256) {    // let the search box eat all keys except Escape
            searchBox.m_7933_(key, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters reach the search box only while it has focus.
        return searchBox.m_93696_() ? searchBox.m_5534_(codePoint, modifiers) : super.m_5534_(codePoint, modifiers);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The list is refreshed before anything is drawn, and the mouse handlers use the list as
        // of the latest render.
        refreshFilter();
        super.m_7286_(g, partialTick, mouseX, mouseY);

        int gridX = f_97735_ + 8;
        int gridY = f_97736_ + 32;
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 9; col++)
                drawSlotHighlight(g, gridX + col * 18, gridY + row * 18);

        // Scrollbar, right of the grid.
        int sbX = f_97735_ + SCROLLBAR_X;
        int sbHeight = 6 * 18;
        g.m_280509_(sbX, gridY - 1, sbX + 6, gridY + sbHeight - 1, 0xFF8B8B8B);    // track
        int maxRows = maxScrollRow();
        // The thumb shows 6 visible rows out of 6 + maxRows total, with a minimum height of 12;
        // with 6 extra rows it is 108 × 6 / 12 = 54 pixels, and it fills the track (106) when
        // there is nothing to scroll.
        int thumbH = maxRows == 0 ? sbHeight - 2 : Math.max(12, sbHeight * 6 / (6 + maxRows));
        // The thumb travels over the track minus its own height: with thumbH 54, scrollRow 3 and
        // maxRows 6, it sits 52 × 3 / 6 = 26 pixels down.
        int thumbY = gridY + (maxRows == 0 ? 0 : (sbHeight - 2 - thumbH) * scrollRow / maxRows);
        g.m_280509_(sbX + 1, thumbY, sbX + 5, thumbY + thumbH,
                maxRows == 0 ? 0xFFB0B0B0 : 0xFFE8E8E8);

        // Fill bar below the grid, colored by its chest tier.
        long used = f_97732_.getVaultType().stacks;
        // Capped at 1 so an over-capacity vault does not overdraw the 160-pixel bar.
        float fill = Math.min(1f, (float) f_97732_.usedStacks() / used);
        int barX = f_97735_ + 8;
        int barY = f_97736_ + 143;
        int barWidth = 160;
        g.m_280509_(barX, barY, barX + barWidth, barY + 4, 0xFF3A3A3A);
        // Turns red from 90%, so 900 of 1,000 stacks is already red; otherwise the colour depends
        // on whether the vault type is CELESTIUM.
        int barColor = fill >= 0.9f ? 0xFFE03030
                : (f_97732_.getVaultType() == ChestType.CELESTIUM ? 0xFFB877FF : 0xFF7FD0FF);
        g.m_280509_(barX, barY, barX + Math.round(barWidth * fill), barY + 4, barColor);

        // Draws up to 54 entries starting at scrollRow × 9, stopping early at the end of the list.
        for (int i = 0; i < 9 * 6; i++) {
            int stackIndex = scrollRow * 9 + i;
            if (stackIndex >= filteredStacks.size()) break;
            ItemStorage.Entry entry = filteredStacks.get(stackIndex);
            int sx = gridX + (i % 9) * 18;
            int sy = gridY + (i / 9) * 18;
            ItemStack display = entry.key().toStack(1);
            g.m_280480_(display, sx, sy);
            // Overlay with no amount text: our formatted counts replace the overlay entirely.
            g.m_280302_(f_96547_, display, sx, sy, "");
            if (entry.count() > 1) {    // scaled-down count, bottom-right
                String label = formatCount(entry.count());
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 200);    // over the item, like the slot overlay
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                // The pose is scaled by 0.75, so positions are divided by 0.75 to land in screen
                // space; subtracting the text width right-aligns the count at sx + 17. For sx 100
                // the right edge is 156 in scaled units.
                g.m_280056_(f_96547_, label, Math.round((sx + 17) / 0.75f) - f_96547_.m_92895_(label),
                        Math.round((sy + 11) / 0.75f), 0xFFFFFF, true);
                g.m_280168_().m_85849_();
            }
            if (trashMode && markedStacks.contains(entry.key())) {
                // Red X over marked stacks, drawn over the counts.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 300);    // above the count overlay
                g.m_280509_(sx, sy, sx + 16, sy + 16, 0x60E02020);
                // Each pass draws one pixel row of two 2-pixel diagonals; at d 0 they cover x 0–2
                // and 14–16, and at d 15 they cover 15–16 and 0–1 after clamping.
                for (int d = 0; d < 16; d++) {
                    g.m_280509_(sx + d, sy + d, sx + Math.min(16, d + 2), sy + d + 1, 0xFFFF3030);
                    g.m_280509_(Math.max(sx, sx + 14 - d), sy + d,
                            sx + 16 - d, sy + d + 1, 0xFFFF3030);
                }
                g.m_280168_().m_85849_();
            }
        }

        // The empty message appears only when the vault has no entries at all and no search text
        // is set, not when a filter merely hides everything.
        if (searchBox.m_94155_().isEmpty() && f_97732_.getEntries().isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237115_("gui.elsazo.storage.empty"),
                    gridX + 9 * 18 / 2, gridY + 3 * 18 - 4, 0xFFD0D0D0);
        }
    }

    /** Compact stack count: exact up to 999, then 1.1k / 120k / 8.4M / 2.1B / 5.8T. */
    static String formatCount(long count) {
        if (count < 1000) return Long.toString(count);
        String[] suffixes = {"k", "M", "B", "T"};
        double scaled = count;
        int exp = -1;
        while (scaled >= 1000 && exp < suffixes.length - 1) {
            scaled /= 1000;
            exp++;
        }
        String number = scaled < 10
                ? String.format(Locale.ROOT, "%.1f", Math.floor(scaled * 10) / 10).replace(".0", "")
                : Long.toString((long) scaled);
        return number + suffixes[exp];
    }

    /** A recycle bin: trash can with a lid and handle, highlighted while trash mode is on. */
    private void drawTrashIcon(GuiGraphics g) {
        // Uses the same offsets as the trash button but without the screen origin, because the
        // icon is drawn in the label pass alongside the titles.
        int x = TRASH_X, y = TRASH_Y;
        if (trashMode) g.m_280509_(x + 1, y + 1, x + 11, y + 11, 0xC0C02020);    // on-state backdrop
        int body = trashMode ? 0xFFFFFFFF : 0xFFE0E0E0;
        g.m_280509_(x + 3, y + 2, x + 9, y + 3, body);    // lid
        g.m_280509_(x + 5, y + 1, x + 7, y + 2, body);    // handle
        g.m_280509_(x + 4, y + 4, x + 8, y + 10, body);   // can body
        // Slats.
        int slat = trashMode ? 0xFFC02020 : 0xFF707070;
        g.m_280509_(x + 5, y + 5, x + 6, y + 9, slat);
        g.m_280509_(x + 7, y + 5, x + 8, y + 9, slat);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        // The icon is drawn only when the trash button exists, that is, with view permission.
        if (f_97732_.getSettings().canView()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 50);    // trash icon above the button
            drawTrashIcon(g);
            g.m_280168_().m_85849_();
        }
        // The hint is right-aligned on the title row, where the access tag would otherwise go.
        if (trashMode) {
            // The hint takes the tag's place on the title row.
            MutableComponent hint = Component.m_237115_("gui.elsazo.storage.trash.hint");
            g.m_280614_(f_96547_, hint, f_97726_ - 8 - f_96547_.m_92852_(hint), f_97729_,
                    FULL_COLOR, false);
        }
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
        // Used/capacity status, right-aligned on the inventory label row.
        MutableComponent used = Component.m_237110_("gui.elsazo.storage.used",
                String.format(Locale.ROOT, "%,d", f_97732_.usedStacks()),
                String.format(Locale.ROOT, "%,d", f_97732_.getVaultType().stacks));
        // Right-aligned like the title-row texts; the colour switches to the warning once used
        // stacks reach capacity.
        g.m_280614_(f_96547_, used, f_97726_ - 8 - f_96547_.m_92852_(used), f_97731_,
                f_97732_.usedStacks() >= f_97732_.getVaultType().stacks ? FULL_COLOR : NORMAL_COLOR, false);
        // Without withdraw permission the tag reads deposit; with both it reads ally; with
        // withdraw only it reads raid. It is green whenever depositing is allowed.
        if (!f_97732_.getSettings().canView() && !trashMode) {
            MutableComponent tag = Component.m_237115_(
                    !f_97732_.getSettings().canWithdraw() ? "gui.elsazo.storage.tag.deposit"
                    : f_97732_.getSettings().canDeposit() ? "gui.elsazo.storage.tag.ally"
                    : "gui.elsazo.storage.tag.raid");
            g.m_280614_(f_96547_, tag, f_97726_ - 8 - f_96547_.m_92852_(tag), f_97729_,
                    f_97732_.getSettings().canDeposit() ? 0x2E7D32 : FULL_COLOR, false);
        }
    }

    @Override
    protected void m_280072_(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        // The custom stored-item tooltip is shown only when the cursor carries nothing; otherwise,
        // or over empty space, the superclass tooltip is used.
        if (f_97732_.m_142621_().m_41619_()) {
            ItemStorage.Entry entry = stackAt(mouseX, mouseY);
            if (entry != null) {
                ItemStack stack = entry.key().toStack(1);
                List<Component> tooltip = new ArrayList<>(Screen.m_280152_(f_96541_, stack));
                // Shows the exact stored count with grouping separators, even where the grid shows
                // the compact form.
                tooltip.add(Component.m_237110_("gui.elsazo.storage.stored",
                        String.format(Locale.ROOT, "%,d", entry.count())).m_130940_(ChatFormatting.AQUA));
                // The total uses BigInteger because the per-item EMC times the count can exceed
                // the range of a long.
                if (entry.emc() > 0) {
                    // Per-item EMC, then the BigInteger total for the whole stack.
                    tooltip.add(Component.m_237110_("gui.elsazo.storage.emc",
                            String.format(Locale.ROOT, "%,d", entry.emc()),
                            String.format(Locale.ROOT, "%,d",
                                    BigInteger.valueOf(entry.emc()).multiply(BigInteger.valueOf(entry.count()))))
                            .m_130940_(ChatFormatting.YELLOW));
                } else {
                    tooltip.add(Component.m_237115_("gui.elsazo.storage.no_emc")
                            .m_130940_(ChatFormatting.DARK_GRAY));
                }
                // In trash mode the hint says whether a click will mark or unmark; outside it, the
                // click hint appears only when withdrawing is allowed.
                if (trashMode) {
                    tooltip.add(Component.m_237115_(markedStacks.contains(entry.key())
                            ? "gui.elsazo.storage.trash.unmark" : "gui.elsazo.storage.trash.mark")
                            .m_130940_(ChatFormatting.RED));
                } else if (f_97732_.getSettings().canWithdraw()) {
                    tooltip.add(Component.m_237115_("gui.elsazo.storage.click_hint")
                            .m_130940_(ChatFormatting.DARK_GRAY));
                }
                g.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                return;
            }
        }
        super.m_280072_(g, mouseX, mouseY);
    }
}
