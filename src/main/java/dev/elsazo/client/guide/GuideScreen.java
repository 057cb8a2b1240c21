/*
 * Renders and drives the guide book screen on the client. The constructor flattens the guide data
 * into one ordered list of entries: a contents entry, then each chapter followed by its item
 * entries. Every page change calls layoutPage, which looks up a recipe grid for item entries,
 * turns the page text into typed, wrapped lines and splits them into sub-pages that fit the space
 * left by the header. Each frame, m_88315_ draws the frame, the header or contents grid and the
 * current sub-page, recording hover rectangles as it goes, then shows a tooltip for the first
 * rectangle under the mouse. The current entry and sub-page are copied into static fields, so
 * reopening the screen in the same session starts where the reader left off.
 */
package dev.elsazo.client.guide;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.crafting.SuperCraftingRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The guide book screen: a contents page, one page per chapter and one page
 * per item, with the item's recipe grid where one is found.
 */
public class GuideScreen extends Screen implements SizedScreen {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 236;

    private static final int PADDING = 10;
    private static final int BG_COLOR = 0xFFF4EAD0;
    private static final int BORDER_COLOR = 0xFFE6D9B4;
    private static final int FRAME_COLOR = 0xFF8B7250;
    private static final int TEXT_COLOR = 0x3B2A16;
    private static final int ACCENT_COLOR = 0x6E5A3A;
    private static final int TITLE_COLOR = 0x9A6A1E;

    private static final int FOOTER_HEIGHT = 24;

    private static final int CONTENTS_COLUMNS = 12;

    /**
     * Shared by every instance and written by saveState, so they persist across screen openings
     * but not across restarts.
     */
    private static int lastChapter;
    private static int lastSubPage;

    /**
     * chapter is null only for the contents entry; section is null for contents and for chapter
     * pages, so the pair of nulls selects one of three layouts everywhere below.
     */
    private record Entry(@Nullable GuideData.Section chapter, @Nullable GuideData.ItemEntry section, ItemStack stack, Component title) {
    }

    /**
     * Hover rectangle rebuilt each frame; a non-empty stack shows an item tooltip, otherwise the
     * component list is shown.
     */
    private record HitArea(int x, int y, int width, int height, @Nullable ItemStack stack, @Nullable List<Component> tooltip) {
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<GuideData.Section> chapters;
    private final List<HitArea> hitAreas = new ArrayList<>();
    private int chapterIndex;
    private int subPage;
    /**
     * Sub-pages of the current entry, each a list of lines drawn top to bottom; replaced by
     * layoutPage.
     */
    private List<List<Line>> pages = List.of();
    @Nullable
    private Ingredient[] ingredients;
    private int left;
    private int top;
    private EditBox searchBox;

    private GuideScreen() {
        super(Component.m_237115_("item.elsazo.guide_book"));
        chapters = GuideData.getSections();
        // The contents entry is added first, so index 0 is always the contents page and the list
        // is never empty.
        entries.add(new Entry(null, null, new ItemStack(resolveItem("elsazo:guide_book")), Component.m_237115_("guide.elsazo.contents")));
        for (GuideData.Section section : chapters) {
            entries.add(new Entry(section, null, new ItemStack(resolveItem(section.iconId())), Component.m_237115_("guide.elsazo." + section.name() + ".title")));
            for (GuideData.ItemEntry entry : section.entries()) {
                Item item = entry.getItem();
                // Items that are null or equal to Items.f_41852_ get no page of their own.
                if (item != null && item != Items.f_41852_)
                    entries.add(new Entry(section, entry, new ItemStack(item), item.m_41466_()));
            }
        }
        // Clamps the saved position in case the number of entries has changed; entries.size() - 1
        // is at least 0 because of the contents entry.
        chapterIndex = Math.max(0, Math.min(entries.size() - 1, lastChapter));
        // Not clamped here; layoutPage, called from m_7856_, clamps it once the page count is
        // known.
        subPage = lastSubPage;
    }

    /**
     * Looks the id up in the item registry and falls back to Items.f_42517_ for unknown ids, so
     * icons never render as null.
     */
    private static Item resolveItem(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        return item == null || item == Items.f_41852_ ? Items.f_42517_ : item;
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new GuideScreen());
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
    protected void m_7856_() {
        // Centres the fixed 320x236 pane; this runs again on every resize, so all layout below is
        // relative to left and top.
        left = (this.f_96543_ - WIDTH) / 2;
        top = (this.f_96544_ - HEIGHT) / 2;

        // Footer row starts 24 px above the bottom edge; buttons sit 4 px into it, e.g. top + 216.
        int buttonY = top + HEIGHT - FOOTER_HEIGHT + 4;
        this.m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> turnPage(-1))
                .m_252987_(left + PADDING, buttonY, 20, 16).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> turnPage(1))
                .m_252987_(left + WIDTH - PADDING - 20, buttonY, 20, 16).m_253136_());

        // Placed just right of the 20 px "<" button (left + 10 to left + 30), leaving a 6 px gap.
        searchBox = new EditBox(this.f_96547_, left + PADDING + 26, buttonY + 2, 100, 12, Component.m_237115_("manual.elsazo.search"));
        searchBox.m_257771_(Component.m_237115_("manual.elsazo.search").m_130940_(ChatFormatting.DARK_GRAY));
        // Limits the query to 32 characters.
        searchBox.m_94199_(32);
        this.m_142416_(searchBox);

        // Must come after left and top are set, because page heights depend on getPageTextTop and
        // getPageFooterY.
        layoutPage();
    }

    private void turnPage(int delta) {
        // floorMod wraps in both directions: with 10 entries, -1 from index 0 gives 9, and +1 from
        // 9 gives 0.
        chapterIndex = Math.floorMod(chapterIndex + delta, entries.size());
        subPage = 0;
        saveState();
        layoutPage();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
    }

    /**
     * Jumps to an entry index and restarts at its first sub-page, relaying out the text.
     */
    private void selectChapter(int index) {
        chapterIndex = index;
        subPage = 0;
        saveState();
        layoutPage();
    }

    private void saveState() {
        lastChapter = chapterIndex;
        lastSubPage = subPage;
    }

    private Entry currentEntry() {
        return entries.get(chapterIndex);
    }

    /**
     * Line kinds tell drawPage how to decorate each wrapped line; LINE_PLAIN is handled by its
     * default branch.
     */
    private static final int LINE_PLAIN = 0;
    private static final int LINE_HEADING = 1;
    private static final int LINE_BULLET_FIRST = 2;
    private static final int LINE_QUOTE = 3;
    private static final int LINE_QUOTE_LAST = 4;
    private static final int LINE_BLANK = 5;
    private static final int LINE_BULLET_REST = 6;

    /**
     * height is the vertical advance after the line, used both for pagination and drawing.
     */
    private record Line(int kind, FormattedCharSequence text, int height) {
    }

    /**
     * Height of the recipe grid as laid out in drawRecipe(): a 3x3 grid or an
     * 8x8 compact grid (half-size slots). Zero for items without a recipe.
     */
    private int getRecipeHeight() {
        if (ingredients == null)
            return 0;
        // A 9-cell grid is 3 slots of 18 px (54); any other grid is treated as 8 slots of 10 px
        // (80).
        return ingredients.length == 9 ? 3 * 18 : 8 * 10;
    }

    private int getIngredientsHeight() {
        // vertical space taken by the recipe grid and its label
        return ingredients == null ? 10 : ingredients.length == 9 ? 66 : 8 + 72 + 12;
    }

    /**
     * Top y of the page body, per view layout.
     */
    private int getPageTextTop() {
        // Examples: contents starts at top + 40, chapter pages at top + 58, an item page with a
        // 3x3 grid at top + 10 + 66 + 26 = top + 102.
        Entry entry = currentEntry();
        if (entry.chapter() == null)
            return top + PADDING + 30;
        if (entry.section() == null)
            return top + PADDING + 48;
        return top + PADDING + Math.max(44, getIngredientsHeight()) + 26;
    }

    /** Top y of the contents grid, anchored at the bottom of the pane. */
    private int getContentsTop() {
        // Ceiling division of the chapter count by 12, at least one row: 13 chapters give 2 rows,
        // so the grid starts at top + 236 - 24 - 4 - 44 = top + 164.
        int rows = Math.max(1, (chapters.size() + CONTENTS_COLUMNS - 1) / CONTENTS_COLUMNS);
        return top + HEIGHT - FOOTER_HEIGHT - 4 - rows * 22;
    }

    /**
     * Bottom edge of the page zone (scroll clicks and the back-up hint): above
     * the contents grid in the contents view, above the footer otherwise.
     */
    private int getPageFooterY() {
        // On the contents page this is 4 px above the grid, matching the divider drawn by
        // drawContents.
        return currentEntry().chapter() == null ? getContentsTop() - 4 : top + HEIGHT - FOOTER_HEIGHT - 4;
    }

    private void layoutPage() {
        Entry entry = currentEntry();
        // Recipes are only looked up for item entries; contents and chapter pages clear the grid.
        ingredients = entry.section() == null ? null : findRecipeIngredients(entry.stack().m_41720_());

        List<String> textLines = new ArrayList<>();
        if (entry.chapter() == null) {
            // Text is split on newlines; each piece becomes one or more typed lines below.
            textLines.addAll(List.of(I18n.m_118938_("manual.elsazo.intro").split("\n")));
        } else if (entry.section() == null) {
            textLines.addAll(List.of(I18n.m_118938_("guide.elsazo." + entry.chapter().name() + ".body").split("\n")));
        } else {
            // Drops the namespace, so "elsazo:foo" gives "manual.elsazo.foo". An id without ':'
            // gives indexOf -1 + 1 = 0 and keeps the whole id.
            String customKey = "manual.elsazo." + entry.section().getId().substring(entry.section().getId().indexOf(':') + 1);
            if (I18n.m_118936_(customKey))
                textLines.addAll(List.of(I18n.m_118938_(customKey).split("\n")));
            else {
                // Without a custom text, the item's tooltip lines are used, skipping index 0,
                // which is the item name already shown in the header.
                List<Component> tooltip = entry.stack().m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.f_256752_);
                for (int i = 1; i < tooltip.size(); i++)
                    textLines.add(tooltip.get(i).getString());
            }
            // Item pages always end with a blank spacer and a pointer back to their chapter.
            textLines.add("");
            textLines.add(I18n.m_118938_("manual.elsazo.see_chapter",
                    I18n.m_118938_("guide.elsazo." + entry.chapter().name() + ".title")));
        }

        // Full page width less both paddings, 300 px.
        int wrapWidth = WIDTH - 2 * PADDING;

        List<Line> lines = new ArrayList<>();
        // Prefixes pick the line kind: "# " heading, "> " quote, "- " bullet; the prefix is cut
        // off. Blank text becomes a 5 px spacer.
        for (String raw : textLines) {
            if (raw.isBlank())
                lines.add(new Line(LINE_BLANK, FormattedCharSequence.f_13691_, 5));
            else if (raw.startsWith("# "))
                lines.add(new Line(LINE_HEADING, Component.m_237113_(raw.substring(2)).m_7532_(), 13));
            else if (raw.startsWith("> ")) {
                // Quotes wrap 10 px narrower (290) to leave room for the left bar; their last line
                // advances 14 px instead of 10 for extra space after the band.
                List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(Component.m_237113_(raw.substring(2)), wrapWidth - 10);
                for (int i = 0; i < wrapped.size(); i++)
                    lines.add(new Line(i == wrapped.size() - 1 ? LINE_QUOTE_LAST : LINE_QUOTE, wrapped.get(i), i == wrapped.size() - 1 ? 14 : 10));
            } else if (raw.startsWith("- ")) {
                // Bullets wrap at 292 to indent past the marker; only the first wrapped line gets
                // the marker, and the last advances 12 px to end the paragraph.
                List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(Component.m_237113_(raw.substring(2)), wrapWidth - 8);
                for (int i = 0; i < wrapped.size(); i++)
                    lines.add(new Line(i == 0 ? LINE_BULLET_FIRST : LINE_BULLET_REST, wrapped.get(i), i == wrapped.size() - 1 ? 12 : 10));
            } else {
                // Plain paragraphs wrap at 300; wrapped lines advance 10 px and the last one 12
                // px.
                List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(Component.m_237113_(raw), wrapWidth);
                for (int i = 0; i < wrapped.size(); i++)
                    lines.add(new Line(LINE_PLAIN, wrapped.get(i), i == wrapped.size() - 1 ? 12 : 10));
            }
        }

        // Worked example for an item page with a 3x3 grid: footer at top + 208, text top at top +
        // 102, so 96 px of lines fit per sub-page.
        int maxHeight = getPageFooterY() - getPageTextTop() - 10;
        int height = 0;
        List<List<Line>> pageList = new ArrayList<>();
        List<Line> current = new ArrayList<>();
        for (Line line : lines) {
            // A line is moved to a new page only if the current page already holds something, so a
            // line taller than the whole space still lands on an empty page instead of looping.
            if (height + line.height() > maxHeight && !current.isEmpty()) {
                pageList.add(current);
                current = new ArrayList<>();
                height = 0;
                // never leave a blank line leading the new page
                if (line.kind() == LINE_BLANK)
                    continue;
            }
            current.add(line);
            height += line.height();
        }
        // The last page is added even when empty, so pages holds at least one list and the clamp
        // below never goes under 0.
        pageList.add(current);
        pages = pageList;
        // Keeps a restored or previous sub-page index within the new page count.
        subPage = Math.max(0, Math.min(subPage, pages.size() - 1));
    }

    /**
     * Finds a recipe that produces the given item, as a flat grid of 9 or 64
     * ingredients. 64-slot grids win over grids with more than one ingredient,
     * which win over the rest. Null without a level or a matching recipe.
     */
    @Nullable
    private static Ingredient[] findRecipeIngredients(Item item) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null)
            return null;
        Ingredient[] bestGrid = null;
        int bestScore = -1;
        // Scans every recipe known to the client level and keeps the best-scoring grid for this
        // item.
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            Ingredient[] grid = findRecipeGrid(recipe, item, level);
            if (grid == null)
                continue;
            int real = 0;
            for (Ingredient ingredient : grid) {
                // Counts cells whose ingredient is not empty.
                if (!ingredient.m_43947_())
                    real++;
            }
            // Strict comparison keeps the first recipe found among equal scores; e.g. a shaped 3x3
            // recipe with four items (score 2) replaces an earlier single-item one (score 1) but
            // loses to any 64-cell grid (score 3).
            int score = grid.length == 64 ? 3 : real > 1 ? 2 : 1;
            if (score > bestScore) {
                bestScore = score;
                bestGrid = grid;
            }
        }
        return bestGrid;
    }

    @Nullable
    private static Ingredient[] findRecipeGrid(Recipe<?> recipe, Item item, Level level) {
        ItemStack result;
        try {
            // Reads the recipe's output; a recipe that throws here is skipped rather than breaking
            // the whole scan.
            result = recipe.m_8043_(level.m_9598_());
        } catch (RuntimeException ignored) {
            return null;
        }
        if (result.m_41619_() || result.m_41720_() != item)
            return null;
        // The mod's own recipes supply their pattern directly, at whatever size it has.
        if (recipe instanceof SuperCraftingRecipe superRecipe)
            return superRecipe.getPattern().toArray(new Ingredient[0]);
        // Recipes of any other type than the one compared here give no grid.
        if (recipe.m_6671_() != RecipeType.f_44107_)
            return null;
        Ingredient[] grid = new Ingredient[9];
        // Cells not covered by the recipe stay as the empty ingredient, which draws as an empty
        // slot.
        Arrays.fill(grid, Ingredient.f_43901_);
        NonNullList<Ingredient> ings = recipe.m_7527_();
        if (recipe instanceof ShapedRecipe shaped) {
            for (int y = 0; y < shaped.m_44221_(); y++)
                for (int x = 0; x < shaped.m_44220_(); x++)
                    grid[y * 3 + x] = ings.get(y * shaped.m_44220_() + x);
        } else {
            // Shapeless ingredients fill the grid in list order, at most nine.
            for (int i = 0; i < Math.min(9, ings.size()); i++)
                grid[i] = ings.get(i);
        }
        return grid;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Hover rectangles are rebuilt by the draw calls below on every frame, so they always
        // match what is on screen.
        hitAreas.clear();

        BevelContainerScreen.drawBevelFrame(graphics, left, top, WIDTH, HEIGHT);

        // A 1 px frame line, then the parchment fill inset by one more pixel, then the darker
        // footer band.
        graphics.m_280509_(left + 5, top + 5, left + WIDTH - 5, top + HEIGHT - 5, FRAME_COLOR);
        graphics.m_280509_(left + 6, top + 6, left + WIDTH - 6, top + HEIGHT - 6, BG_COLOR);
        graphics.m_280509_(left + 6, top + HEIGHT - FOOTER_HEIGHT, left + WIDTH - 6, top + HEIGHT - 6, BORDER_COLOR);

        Entry entry = currentEntry();
        if (entry.chapter() == null) {
            drawContents(graphics);
        } else {
            drawChapterHeader(graphics, entry);
            if (entry.section() == null)
                // chapter pages close the header with a full-width divider
                graphics.m_280509_(left + PADDING, getPageTextTop() - 5, left + WIDTH - PADDING, getPageTextTop() - 4, FRAME_COLOR);
            else {
                drawRecipe(graphics);
                drawIngredients(graphics, entry);
            }
        }

        // Drawn after the header parts so it reads the pages laid out for the same entry.
        drawPage(graphics);

        MutableComponent info = Component.m_237113_((chapterIndex + 1) + " / " + entries.size());
        // Right-aligned so it ends 26 px before the right padding, clear of the ">" button.
        graphics.m_280614_(this.f_96547_, info, left + WIDTH - PADDING - 26 - this.f_96547_.m_92852_(info), top + HEIGHT - FOOTER_HEIGHT + 8, ACCENT_COLOR, false);

        // Widgets draw before the tooltip so the tooltip stays on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (HitArea area : hitAreas) {
            if (mouseX >= area.x && mouseX < area.x + area.width && mouseY >= area.y && mouseY < area.y + area.height) {
                if (area.stack != null && !area.stack.m_41619_())
                    graphics.m_280153_(this.f_96547_, area.stack, mouseX, mouseY);
                else if (area.tooltip != null)
                    graphics.m_280666_(this.f_96547_, area.tooltip, mouseX, mouseY);
                // Only the first matching rectangle shows a tooltip, in the order they were added.
                break;
            }
        }
    }

    private void drawChapterHeader(GuiGraphics graphics, Entry entry) {
        int iconX = left + PADDING;
        int iconY = top + PADDING;
        // The icon tile is 34 px square around a 32 px icon.
        graphics.m_280509_(iconX - 1, iconY - 1, iconX + 33, iconY + 33, BORDER_COLOR);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(iconX, iconY, 0);
        // Scales the 16 px item to 32 px; push and pop must stay paired or later drawing inherits
        // the transform.
        graphics.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
        graphics.m_280480_(entry.stack(), 0, 0);
        graphics.m_280168_().m_85849_();
        // Only item pages get an item tooltip on the icon; chapter pages add an area with neither
        // stack nor tooltip, so hovering shows nothing.
        hitAreas.add(new HitArea(iconX, iconY, 32, 32, entry.section() != null ? entry.stack() : null, null));

        // item pages reserve room for their recipe grid on the right
        int textX = iconX + 40;
        // Item pages: 320 - 20 - 40 - (max(54, 60) + 8) = 192 px; with an 8x8 grid 172 px; chapter
        // pages 260 px.
        int textWidth = WIDTH - 2 * PADDING - 40 - (entry.section() != null ? Math.max(getRecipeHeight(), 60) + 8 : 0);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(textX, iconY + 4, 0);
        graphics.m_280168_().m_85841_(1.25F, 1.25F, 1.0F);
        // The title is drawn at 1.25 scale, so it is ellipsized to the unscaled width divided by
        // 1.25, e.g. 192 / 1.25 = 153.
        graphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, entry.title(), (int) (textWidth / 1.25F)), 0, 0, TITLE_COLOR, false);
        graphics.m_280168_().m_85849_();

        // Chapter pages show a generic chapter label; item pages show their chapter's title in
        // italics.
        MutableComponent subtitle = entry.section() == null
                ? Component.m_237115_("manual.elsazo.chapter")
                : Component.m_237115_("guide.elsazo." + entry.chapter().name() + ".title").m_130940_(ChatFormatting.ITALIC);
        graphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, subtitle, textWidth), textX, iconY + 20, ACCENT_COLOR, false);
        // page indicator on the third line
        if (pages.size() > 1)
            graphics.m_280614_(this.f_96547_, Component.m_237110_("manual.elsazo.subpage", subPage + 1, pages.size()),
                    textX, iconY + 31, TITLE_COLOR, false);
    }

    private void drawRecipe(GuiGraphics graphics) {
        if (ingredients == null) {
            MutableComponent none = Component.m_237115_("manual.elsazo.no_recipe");
            // Right-aligns the message at the top right, at most 90 px wide.
            int textWidth = Math.min(90, this.f_96547_.m_92852_(none));
            graphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, none, 90),
                    left + WIDTH - PADDING - textWidth, top + PADDING + 2,
                    ACCENT_COLOR, false);
            return;
        }

        // Whole seconds, so ingredients with several accepted items cycle once per second.
        long time = System.currentTimeMillis() / 1000;
        // 64 ingredients form an 8x8 grid of small slots, anything else a 3x3 grid
        boolean compact = ingredients.length == 64;
        int side = compact ? 8 : 3;
        int slot = compact ? 10 : 18;
        // Right-aligned against the padding: a 3x3 grid starts at left + 256, an 8x8 grid at left
        // + 230.
        int recipeX = left + WIDTH - PADDING - side * slot;
        int recipeY = top + PADDING;
        graphics.m_280509_(recipeX - 2, recipeY - 2, recipeX + side * slot + 1, recipeY + side * slot + 1, FRAME_COLOR);
        for (int ry = 0; ry < side; ry++) {
            for (int rx = 0; rx < side; rx++) {
                int sx = recipeX + rx * slot;
                int sy = recipeY + ry * slot;
                graphics.m_280509_(sx, sy, sx + slot - 1, sy + slot - 1, 0xFF8B8B8B);
                graphics.m_280509_(sx + 1, sy + 1, sx + slot - 1, sy + slot - 1, 0xFFB4B4B4);
                ItemStack[] variants = ingredients[ry * side + rx].m_43908_();
                // Empty cells keep their slot background but get no item and no hover area.
                if (variants.length == 0)
                    continue;
                // Picks the variant by second: with 3 variants at second 10, index 10 % 3 = 1.
                ItemStack stack = variants[(int) (time % variants.length)];
                if (compact) {
                    // render the item at half scale, anchored on the slot's top-left corner
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(sx + 1, sy + 1, 0);
                    graphics.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
                    graphics.m_280480_(stack, 0, 0);
                    graphics.m_280168_().m_85849_();
                } else
                    graphics.m_280480_(stack, sx + 1, sy + 1);
                hitAreas.add(new HitArea(sx, sy, slot, slot, stack, null));
            }
        }
        MutableComponent recipe = Component.m_237115_(compact ? "manual.elsazo.super_recipe" : "manual.elsazo.recipe");
        // Centres the label under the grid, 3 px below it.
        graphics.m_280614_(this.f_96547_, recipe, recipeX + (side * slot) / 2 - this.f_96547_.m_92852_(recipe) / 2, recipeY + side * slot + 3, ACCENT_COLOR, false);
    }

    private void drawIngredients(GuiGraphics graphics, Entry entry) {
        int x = left + PADDING;
        // Same base as getPageTextTop but 22 px higher, which leaves exactly one 18 px signal row
        // between the divider and the page text.
        int y = top + PADDING + Math.max(44, getIngredientsHeight()) + 4;
        graphics.m_280509_(left + PADDING, y - 3, left + WIDTH - PADDING, y - 2, FRAME_COLOR);
        for (GuideData.SignalType signal : entry.section().getSignals()) {
            graphics.m_280509_(x, y, x + 18, y + 18, BORDER_COLOR);
            graphics.m_280480_(signal.icon, x + 1, y + 1);
            hitAreas.add(new HitArea(x, y, 18, 18, null, List.of(
                    Component.m_237115_(signal.key()).m_130940_(ChatFormatting.GOLD),
                    Component.m_237115_(signal.key() + ".desc").m_130940_(ChatFormatting.GRAY))));
            // Tiles are 18 px wide with a 3 px gap, so x advances 21 px per signal.
            x += 21;
        }
    }

    private void drawContents(GuiGraphics graphics) {
        int x = left + PADDING;
        int y = top + PADDING;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        // The title is drawn at 1.5 scale; the hint below sits 16 px down in unscaled coordinates.
        graphics.m_280168_().m_85841_(1.5F, 1.5F, 1.0F);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("manual.elsazo.title"), 0, 0, TITLE_COLOR, false);
        graphics.m_280168_().m_85849_();
        graphics.m_280614_(this.f_96547_, Component.m_237115_("manual.elsazo.contents_hint"), x, y + 16, ACCENT_COLOR, false);

        // chapter links anchored at the bottom of the pane
        int basey = getContentsTop();
        graphics.m_280509_(left + PADDING, basey - 4, left + WIDTH - PADDING, basey - 3, FRAME_COLOR);

        for (int i = 0; i < chapters.size(); i++) {
            // Tile geometry (25 px column pitch, 22 px row pitch, 20 px tiles, 12 columns) is
            // repeated in m_6375_ and must stay in step with it.
            int cx = x + (i % CONTENTS_COLUMNS) * 25;
            int cy = basey + (i / CONTENTS_COLUMNS) * 22;
            GuideData.Section chapter = chapters.get(i);
            graphics.m_280509_(cx, cy, cx + 20, cy + 20, BORDER_COLOR);
            graphics.m_280480_(new ItemStack(resolveItem(chapter.iconId())), cx + 2, cy + 2);
            hitAreas.add(new HitArea(cx, cy, 20, 20, null, List.of(
                    Component.m_237115_("guide.elsazo." + chapter.name() + ".title").m_130940_(ChatFormatting.GOLD),
                    Component.m_237115_("manual.elsazo.click_to_open").m_130940_(ChatFormatting.GRAY))));
        }
    }

    private void drawPage(GuiGraphics graphics) {
        // Guard for when no layout has run yet.
        if (pages.isEmpty())
            return;
        int x = left + PADDING;
        int y = getPageTextTop();
        int textWidth = WIDTH - 2 * PADDING;
        // Each line is drawn at the running y, which then advances by the line's own height, the
        // same values pagination used.
        for (Line line : pages.get(subPage)) {
            switch (line.kind()) {
                case LINE_HEADING -> graphics.m_280649_(this.f_96547_, line.text(), x, y + 2, TITLE_COLOR, false);
                case LINE_BULLET_FIRST -> {
                    // A 3x3 px square marker; wrapped continuation lines share the same 8 px
                    // indent without it.
                    graphics.m_280509_(x + 2, y + 3, x + 5, y + 6, TITLE_COLOR);
                    graphics.m_280649_(this.f_96547_, line.text(), x + 8, y, TEXT_COLOR, false);
                }
                case LINE_BULLET_REST -> graphics.m_280649_(this.f_96547_, line.text(), x + 8, y, TEXT_COLOR, false);
                case LINE_QUOTE, LINE_QUOTE_LAST -> {
                    // Each quote line draws its own 12 px band and 2 px left bar, so consecutive
                    // lines join into one block.
                    graphics.m_280509_(x, y - 2, x + textWidth, y + 10, BORDER_COLOR);
                    graphics.m_280509_(x, y - 2, x + 2, y + 10, TITLE_COLOR);
                    graphics.m_280649_(this.f_96547_, line.text(), x + 6, y, ACCENT_COLOR, false);
                }
                case LINE_BLANK -> {
                }
                default -> graphics.m_280649_(this.f_96547_, line.text(), x, y, TEXT_COLOR, false);
            }
            y += line.height();
        }
        if (pages.size() > 1) {
            // Shows the "more" hint until the last sub-page, then the hint to go back up, just
            // above the page footer.
            MutableComponent hint = Component.m_237115_(subPage < pages.size() - 1 ? "manual.elsazo.more" : "manual.elsazo.back_up");
            graphics.m_280614_(this.f_96547_, hint, left + WIDTH - PADDING - this.f_96547_.m_92852_(hint), getPageFooterY() - 9, TITLE_COLOR, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // On the contents page, clicks on chapter tiles are handled before widgets, using the same
        // grid as drawContents.
        if (currentEntry().chapter() == null) {
            int x = left + PADDING;
            int y = getContentsTop();
            for (int i = 0; i < chapters.size(); i++) {
                int cx = x + (i % CONTENTS_COLUMNS) * 25;
                int cy = y + (i / CONTENTS_COLUMNS) * 22;
                if (mouseX >= cx && mouseX < cx + 20 && mouseY >= cy && mouseY < cy + 20) {
                    // Maps the chapter to its position in the flat entry list so the chapter page,
                    // not the contents, opens.
                    selectChapter(indexOfChapter(chapters.get(i)));
                    return true;
                }
            }
        }
        if (super.m_6375_(mouseX, mouseY, button))
            return true;
        // A click anywhere in the page text zone cycles sub-pages and wraps from the last back to
        // the first.
        if (pages.size() > 1 && mouseY >= getPageTextTop() && mouseY < getPageFooterY() && mouseX >= left && mouseX < left + WIDTH) {
            subPage = (subPage + 1) % pages.size();
            saveState();
            return true;
        }
        return false;
    }

    /**
     * Matches by identity on the chapter's own page (section null); falls back to 0, the contents
     * page.
     */
    private int indexOfChapter(GuideData.Section chapter) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).chapter() == chapter && entries.get(i).section() == null)
                return i;
        }
        return 0;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With the inherited modifier check passing and several sub-pages, scrolling moves between
        // sub-pages: scrolling up from sub-page 0 of 3 wraps to 2.
        if (this.m_96637_() && pages.size() > 1) {
            subPage = Math.floorMod(subPage - (int) Math.signum(delta), pages.size());
            saveState();
        } else
            turnPage(delta > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While the search box has focus, Enter runs the search and every key but Escape goes to
        // the box, so arrow keys edit text instead of turning pages.
        if (searchBox.m_93696_()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                search(searchBox.m_94155_());
                return true;
            }
            if (key != GLFW.GLFW_KEY_ESCAPE)
                return super.m_7933_(key, scan, modifiers);
        }
        switch (key) {
            case GLFW.GLFW_KEY_LEFT -> turnPage(-1);
            case GLFW.GLFW_KEY_RIGHT -> turnPage(1);
            case GLFW.GLFW_KEY_UP -> {
                // Up and Down clamp at the first and last sub-page instead of wrapping, unlike
                // clicks and scrolling.
                subPage = Math.max(0, subPage - 1);
                saveState();
            }
            case GLFW.GLFW_KEY_DOWN -> {
                subPage = Math.min(pages.size() - 1, subPage + 1);
                saveState();
            }
            default -> {
                return super.m_7933_(key, scan, modifiers);
            }
        }
        return true;
    }

    private void search(String query) {
        // Blank queries do nothing; matching is a case-insensitive substring test on the entry
        // title.
        String needle = query.trim().toLowerCase();
        if (needle.isEmpty())
            return;
        // Starts at the entry after the current one and wraps, checking the current entry last:
        // with 5 entries at index 3, the order is 4, 0, 1, 2, 3.
        for (int i = 1; i <= entries.size(); i++) {
            int index = (chapterIndex + i) % entries.size();
            if (entries.get(index).title().getString().toLowerCase().contains(needle)) {
                selectChapter(index);
                return;
            }
        }
    }

    @Override
    public boolean m_7043_() {
        // Overrides the inherited flag to false for this screen.
        return false;
    }
}
