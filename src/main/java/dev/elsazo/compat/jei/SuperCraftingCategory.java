/*
 * Describes to JEI how a SuperCraftingRecipe is shown: an 8×8 grid of 64 inputs, one output slot
 * to its right and a grey arrow drawn between them. JEI calls setRecipe and draw, which forward to
 * layoutRecipe and drawRecipe. The slot layout and the arrow both depend on the OUTPUT_X and
 * OUTPUT_Y constants, and getWidth and getHeight are sized to contain them.
 */
package dev.elsazo.compat.jei;

import dev.elsazo.crafting.SuperCraftingRecipe;
import dev.elsazo.registry.BlockRegistry;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class SuperCraftingCategory implements IRecipeCategory<SuperCraftingRecipe> {

    /**
     * Shared with EmcJeiPlugin, which registers the recipes and the catalyst under this same type.
     */
    public static final RecipeType<SuperCraftingRecipe> RECIPE_TYPE =
            RecipeType.create("elsazo", "super_crafting", SuperCraftingRecipe.class);

    private static final int GRID_COLUMNS = 8;
    private static final int SLOT_SIZE = 18;
    private static final int SLOT_MARGIN = 2;
    private static final int OUTPUT_X = 172;
    private static final int OUTPUT_Y = 65;

    private final IDrawable icon;
    private final IDrawable slotDrawable;

    public SuperCraftingCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(BlockRegistry.superCraftingTableBlock.get()));
        this.slotDrawable = guiHelper.getSlotDrawable();
    }

    @NotNull
    @Override
    public RecipeType<SuperCraftingRecipe> getRecipeType() {
        return RECIPE_TYPE;
    }

    @NotNull
    @Override
    public Component getTitle() {
        return Component.m_237115_("container.elsazo.super_crafting");
    }

    @Override
    public int getWidth() {
        // The output frame starts at x 172 and is 18 wide, so it ends at 190, inside this width.
        return 192;  // 8 columns of slots + spacing + output
    }

    @Override
    public int getHeight() {
        return 148;  // fits the 64-slot grid (8×8) with margins
    }

    @NotNull
    @Override
    public IDrawable getIcon() {
        return icon;
    }

    // ---- Layout ----

    public void layoutRecipe(
            @NotNull IRecipeLayoutBuilder builder,
            @NotNull SuperCraftingRecipe recipe,
            @NotNull IFocusGroup focuses) {

        // 64 input slots (8 columns × 8 rows)
        for (int i = 0; i < 64; i++) {
            int col = i % GRID_COLUMNS;
            int row = i / GRID_COLUMNS;
            // Each slot sits one pixel in and its background is drawn at -1, -1, so the frame
            // starts at SLOT_MARGIN + col * 18; for i = 9, col 1 and row 1 give x = y = 21, and
            // the last slot, i = 63, frames 128 to 146, inside the 148 height.
            int x = SLOT_MARGIN + col * (SLOT_SIZE) + 1;
            int y = SLOT_MARGIN + row * (SLOT_SIZE) + 1;

            // Reads pattern entries 0 to 63, so the recipe's pattern must hold at least 64
            // ingredients in slot order.
            builder.addSlot(RecipeIngredientRole.INPUT, x, y)
                    .setBackground(slotDrawable, -1, -1)
                    .addIngredients(recipe.getPattern().get(i));
        }

        // Output slot
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_X + 1, OUTPUT_Y + 1)
                .setBackground(slotDrawable, -1, -1)
                .addItemStack(recipe.m_8043_(
                        Minecraft.m_91087_().f_91073_.m_9598_()));
    }

    // ---- Rendering ----

    public void drawRecipe(
            @NotNull SuperCraftingRecipe recipe,
            @NotNull IRecipeSlotsView slotsView,
            @NotNull GuiGraphics graphics,
            double mouseX,
            double mouseY) {

        // Draw a simple arrow between input grid and output
        int arrowX = OUTPUT_X - 22;
        // With OUTPUT_X = 172 the arrow starts at x 150, and the shaft covers y 73 to 77, centred
        // on 75.
        int arrowY = 68;
        graphics.m_280509_(arrowX, arrowY + 5, arrowX + 12, arrowY + 9, 0xFF8B8B8B);
        // Arrowhead
        for (int i = 0; i < 7; i++) {
            // Column i spans y 68 + i to 82 - i, so the heights shrink from 14 to 2 across x 162
            // to 169, forming a right-pointing head centred on y 75 that ends just before the
            // output frame at x 172.
            graphics.m_280509_(arrowX + 12 + i, arrowY + i, arrowX + 13 + i, arrowY + (14 - i), 0xFF8B8B8B);
        }
    }

    @Override
    public void draw(
            @NotNull SuperCraftingRecipe recipe,
            @NotNull IRecipeSlotsView slotsView,
            @NotNull GuiGraphics graphics,
            double mouseX,
            double mouseY) {
        // JEI reaches drawRecipe only through this override.
        drawRecipe(recipe, slotsView, graphics, mouseX, mouseY);
    }

    @Override
    public void setRecipe(@NotNull IRecipeLayoutBuilder builder,
                          @NotNull SuperCraftingRecipe recipe,
                          @NotNull IFocusGroup focuses) {
        // JEI reaches layoutRecipe only through this override.
        layoutRecipe(builder, recipe, focuses);
    }
}
