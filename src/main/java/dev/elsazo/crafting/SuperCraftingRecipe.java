package dev.elsazo.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import dev.elsazo.registry.RecipeRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Custom 8×8 crafting recipe that supports arbitrary pattern placement.
 * <p>
 * <strong>Pattern Matching Algorithm</strong>:
 * <ol>
 * <li>Recipe defines a pattern (e.g., 3×5 of items)</li>
 * <li>Player can place this pattern <em>anywhere</em> in the 8×8 grid</li>
 * <li>We try all possible positions (rows: 0 to 8-patternHeight,
 * cols: 0 to 8-patternWidth)</li>
 * <li>For each position, we check if all pattern slots match AND all
 * non-pattern slots are empty</li>
 * </ol>
 *
 * <p>
 * Mirroring and rotation are not supported.
 * </p>
 *
 * <p>
 * <strong>JSON Format</strong> (see {@link SuperCraftingRecipeSerializer}):
 * </p>
 *
 * <pre>
 * {@code
 * {
 *   "pattern": [
 *     "        ",
 *     "   A    ",
 *     "  AAA   ",
 *     "        ",
 *     "        ",
 *     "        ",
 *     "        ",
 *     "        "
 *   ],
 *   "key": {
 *     "A": { "item": "minecraft:diamond" }
 *   },
 *   "result": { "item": "minecraft:diamond_block", "count": 1 }
 * }
 * }
 * </pre>
 *
 * @see CraftingMenu for GUI integration
 * @see SuperCraftingRecipeSerializer for JSON parsing
 * @see SuperCraftingTableBlock for menu provider
 */
public class SuperCraftingRecipe implements Recipe<CraftingContainer> {
    /**
     * Grid dimension for super crafting (8×8 = 64 slots).
     */
    public static final int SIZE = 8;

    /** Unique recipe identifier for recipe system. */
    private final ResourceLocation id;
    /** 64 ingredients in row-major order (index = y * 8 + x). */
    private final NonNullList<Ingredient> ingredients;
    /** The item produced when recipe matches. */
    private final ItemStack result;

    /**
     * Constructs a super crafting recipe with the given parameters.
     * <p>
     * The ingredients list must contain exactly 64 elements (8×8 grid).
     * Empty slots should use {@link Ingredient#f_43901_}.
     * </p>
     */
    public SuperCraftingRecipe(ResourceLocation id, NonNullList<Ingredient> ingredients, ItemStack result) {
        // No size check here: matching indexes positions 0-63 and the network format assumes 64
        // entries, so callers must pass exactly 64.
        this.id = id;
        this.ingredients = ingredients;
        this.result = result;
    }

    /**
     * Returns the ingredients pattern as a flat list.
     * <p>
     * <strong>Note:</strong> This is NOT the actual grid layout used in crafting;
     * it's the pattern template that will be matched anywhere.
     * </p>
     *
     * @return list of 64 ingredients (row-major)
     */
    public NonNullList<Ingredient> getPattern() {
        return this.ingredients;
    }

    /**
     * Checks if this recipe matches the given crafting container.
     * <p>
     * <strong>Matching Algorithm</strong>:
     * </p>
     *
     * <ol>
     * <li>Find the bounding box of the pattern (minX, maxX, minY, maxY)</li>
     * <li>Try all possible placement positions (row, col offsets)</li>
     * <li>For each position, verify all pattern slots match and non-pattern slots
     * are empty</li>
     * <li>Return true if any position matches</li>
     * </ol>
     *
     * <p>
     * <strong>Example</strong>: Pattern is 2×2 diamond at {@code (2,3)} in a 3×5
     * recipe.
     * We try all placements where the 2×2 fits in the 8×8 grid:
     * </p>
     *
     * <pre>
     * Positions to try: (0,0), (0,1), ..., (6,6)
     * Total: 7 × 7 = 49 placements
     * </pre>
     *
     * @param container the 8×8 crafting grid container
     * @param level     the world (for context, but unused in matching)
     * @return true if the pattern matches anywhere in the grid
     */
    public boolean matchesGrid(@NotNull CraftingContainer container, @NotNull Level level) {
        // Only an exactly 8 × 8 container can match; any other size returns false before the
        // pattern is read.
        if (container.m_39347_() != SIZE || container.m_39346_() != SIZE) {
            return false;
        }

        // Min values start past the grid and max values before it, so the first non-empty
        // ingredient sets all four.
        int minX = SIZE, maxX = -1, minY = SIZE, maxY = -1;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int patternIndex = y * SIZE + x;
                // Only non-empty ingredients widen the box; blank cells inside it still take part
                // in matching and must be empty.
                if (!ingredients.get(patternIndex).m_43947_()) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }

        // A pattern with no ingredients leaves maxX at -1 and never matches, so an all-blank
        // recipe cannot produce output.
        if (maxX < 0)
            return false;

        // In the class javadoc example the A cells span columns 2-4 and rows 1-2, giving width 3
        // and height 2.
        int patternWidth = maxX - minX + 1;
        int patternHeight = maxY - minY + 1;

        // Offsets run inclusive up to 8 minus the size: that example is tried at 6 × 7 = 42
        // positions, while a full 8 × 8 pattern is tried only at (0, 0).
        for (int offsetY = 0; offsetY <= SIZE - patternHeight; offsetY++) {
            for (int offsetX = 0; offsetX <= SIZE - patternWidth; offsetX++) {
                if (matchesAt(container, minX, minY, patternWidth, patternHeight, offsetX, offsetY)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if the pattern matches at a specific position in the grid.
     * <p>
     * <strong>Matching Logic</strong>:
     * </p>
     *
     * <ul>
     * <li>For each grid slot: check if it's within the pattern bounds at the offset
     * position</li>
     * <li>If yes: the corresponding pattern ingredient must match the grid
     * item</li>
     * <li>If no: the grid slot must be completely empty (AIR)</li>
     * </ul>
     *
     * <p>
     * <strong>Why check non-pattern slots?</strong>
     * </p>
     * <p>
     * This ensures the pattern is isolated. For example, if an extra item
     * is placed near the pattern but outside the bounds, the recipe must NOT match.
     * </p>
     *
     * @param container the crafting grid
     * @param minX      pattern's left edge (0-7)
     * @param minY      pattern's top edge (0-7)
     * @param width     pattern width (1-8)
     * @param height    pattern height (1-8)
     * @param offsetX   grid placement x offset (0 to {@code 8-width})
     * @param offsetY   grid placement y offset (0 to {@code 8-height})
     * @return true if pattern matches at this position and non-pattern slots are
     *         empty
     */
    private boolean matchesAt(CraftingContainer container, int minX, int minY, int width, int height, int offsetX, int offsetY) {
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // All 64 cells are tested, not only the placed box, so each placement costs 64
                // ingredient tests.
                ItemStack gridStack = container.m_8020_(y * SIZE + x);

                boolean inPattern = x >= offsetX && x < offsetX + width && y >= offsetY && y < offsetY + height;

                Ingredient expectedIngredient;
                if (inPattern) {
                    // This maps the grid cell back into the recipe's own 8 × 8 layout; e.g. with
                    // minX 2 and offsetX 0, grid column 0 reads pattern column 2.
                    int patternX = x - offsetX + minX;
                    int patternY = y - offsetY + minY;
                    expectedIngredient = ingredients.get(patternY * SIZE + patternX);
                } else {
                    // Cells outside the placed box must satisfy the empty ingredient, so a stray
                    // item anywhere in the grid rejects this placement.
                    expectedIngredient = Ingredient.f_43901_;
                }

                if (!expectedIngredient.test(gridStack)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns a copy of the result item.
     * <p>
     * <strong>Note:</strong> The parameters are ignored; we always return the same
     * recipe result.
     * </p>
     *
     * @param container the crafting container (ignored)
     * @param access    registry access (ignored)
     * @return a copy of the result ItemStack
     */
    public @NotNull ItemStack assembleResult(@NotNull CraftingContainer container, @NotNull RegistryAccess access) {
        // A copy is returned, so changes to the crafted stack never alter the stored result.
        return this.result.m_41777_();
    }

    /**
     * Indicates if this recipe can fit in a grid of the given dimensions.
     * <p>
     * <strong>Note:</strong> Super crafting always requires exactly 8×8, so we
     * only return true if both dimensions are at least 8.
     * </p>
     *
     * @param width  grid width
     * @param height grid height
     * @return true if width >= 8 and height >= 8
     */
    public boolean m_8004_(int width, int height) {
        // Only grids of 8 × 8 or larger fit; this recipe is never reported as fitting a smaller
        // grid.
        return width >= SIZE && height >= SIZE;
    }

    /**
     * Returns the result item itself, not a copy (Recipe interface method).
     */
    @Override
    public @NotNull ItemStack m_8043_(@NotNull RegistryAccess access) {
        // Unlike assembleResult, this returns the stored stack itself, so callers must not modify
        // it.
        return this.result;
    }

    /**
     * Returns the ingredients as a flat list (Recipe interface method).
     * <p>
     * <strong>Note:</strong> This is NOT the actual grid layout used in crafting;
     * it's the pattern template. The ingredients can be placed ANYWHERE in the
     * 8×8 grid.
     * </p>
     *
     * @return list of 64 ingredients
     */
    @Override
    public @NotNull NonNullList<Ingredient> m_7527_() {
        // This is the same list instance that getPattern returns.
        return this.ingredients;
    }

    /**
     * Returns the unique recipe identifier.
     *
     * @return this recipe's ResourceLocation
     */
    @Override
    public @NotNull ResourceLocation m_6423_() {
        return this.id;
    }

    /**
     * Returns the serializer used to convert this recipe between JSON and buffer.
     *
     * @return the SuperCraftingRecipeSerializer instance
     */
    @Override
    public @NotNull RecipeSerializer<?> m_7707_() {
        return RecipeRegistry.superCraftingSerializer.get();
    }

    /**
     * Returns the recipe type (super crafting).
     *
     * @return SUPER_CRAFTING RecipeType
     */
    @Override
    public @NotNull RecipeType<?> m_6671_() {
        return RecipeRegistry.superCraftingType.get();
    }

    /**
     * Recipe interface assembly; delegates to {@link #assembleResult}.
     *
     * @param container the crafting container
     * @param access    registry access
     * @return a copy of the result
     */
    @Override
    public @NotNull ItemStack m_5874_(@NotNull CraftingContainer container, @NotNull RegistryAccess access) {
        return this.assembleResult(container, access);
    }

    /**
     * Recipe interface matching; delegates to {@link #matchesGrid}.
     *
     * @param container the crafting container
     * @param level     the world
     * @return true if the recipe matches
     */
    @Override
    public boolean m_5818_(@NotNull CraftingContainer container, @NotNull Level level) {
        return this.matchesGrid(container, level);
    }

    /**
     * Simple serializer for super crafting recipes.
     * <p>
     * <strong>JSON Format</strong>:
     * </p>
     * See the {@link SuperCraftingRecipe} javadoc for a full example.
     * <p>
     * <strong>Network Format</strong>:
     * </p>
     * The ingredients are written/read as a flat list of 64 items, followed by
     * the result item. This is different from shaped recipes, which use a pattern.
     */
    public static class SuperCraftingRecipeSerializer implements RecipeSerializer<SuperCraftingRecipe> {
        /**
         * Parses JSON recipe definition.
         * <p>
         * <strong>Steps</strong>:
         * </p>
         * <ol>
         * <li>Parse the key map (symbol to ingredient)</li>
         * <li>Parse the 8×8 pattern (8 rows of 8 characters)</li>
         * <li>Convert each character to an ingredient using the key map</li>
         * <li>Parse the result item</li>
         * <li>Construct the recipe</li>
         * </ol>
         * <p>
         * <strong>Error Handling</strong>:
         * </p>
         * <ul>
         * <li>Throws JsonSyntaxException for invalid symbols, malformed patterns,
         * etc.</li>
         * <li>These are caught by Minecraft and logged, preventing crash</li>
         * </ul>
         *
         * @param id the recipe ID
         * @param js the JSON object
         * @return the parsed recipe
         */
        public @NotNull SuperCraftingRecipe fromJson(@NotNull ResourceLocation id, @NotNull JsonObject js) {
            Map<Character, Ingredient> key = new HashMap<>();
            // Space and dot are preset as blank cells; a key entry using either character is added
            // afterwards and replaces that mapping.
            key.put(' ', Ingredient.f_43901_);
            key.put('.', Ingredient.f_43901_);

            for (Map.Entry<String, JsonElement> entry : GsonHelper.m_13930_(js, "key").entrySet()) {
                // Keys must be exactly one character; empty or longer keys are rejected.
                if (entry.getKey().length() != 1) {
                    throw new JsonSyntaxException(
                            "Invalid key entry: '" + entry.getKey() + "' is an invalid symbol (must be 1 character only).");
                }
                key.put(entry.getKey().charAt(0), Ingredient.m_288218_(entry.getValue(), false));
            }

            JsonArray pattern = GsonHelper.m_13933_(js, "pattern");
            // Exactly 8 rows of 8 characters are required. Rows are neither trimmed nor padded, so
            // a smaller shape must be written inside blank cells.
            if (pattern.size() != SIZE) {
                throw new JsonSyntaxException("Super crafting pattern must have exactly " + SIZE + " rows");
            }

            // The list is pre-filled with empty, and every one of the 64 cells is overwritten
            // below.
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(SIZE * SIZE, Ingredient.f_43901_);
            for (int y = 0; y < SIZE; y++) {
                String row = GsonHelper.m_13805_(pattern.get(y), "pattern[" + y + "]");
                if (row.length() != SIZE) {
                    throw new JsonSyntaxException("Super crafting pattern rows must be exactly " + SIZE + " characters");
                }

                for (int x = 0; x < SIZE; x++) {
                    // A character missing from the key fails the recipe rather than being read as
                    // blank.
                    Ingredient ingredient = key.get(row.charAt(x));
                    if (ingredient == null) {
                        throw new JsonSyntaxException("Pattern references symbol '" + row.charAt(x) + "' but it's not defined in the key");
                    }
                    ingredients.set(y * SIZE + x, ingredient);
                }
            }

            ItemStack result = ShapedRecipe.m_151274_(GsonHelper.m_13930_(js, "result"));
            return new SuperCraftingRecipe(id, ingredients, result);
        }

        /**
         * Reads the recipe from network (server to client or vice versa).
         * <p>
         * <strong>Network Format</strong>:
         * </p>
         * <ul>
         * <li>64 ingredients (each read via Ingredient.m_43940_)</li>
         * <li>1 result item (read via FriendlyByteBuf.m_130267_)</li>
         * </ul>
         *
         * @param id the recipe ID
         * @param buf the network buffer
         * @return the deserialized recipe
         */
        public SuperCraftingRecipe fromNetwork(@NotNull ResourceLocation id, @NotNull FriendlyByteBuf buf) {
            // This reads exactly 64 ingredients in row-major order and then the result. It must
            // stay in step with toNetwork.
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(SIZE * SIZE, Ingredient.f_43901_);
            for (int i = 0; i < ingredients.size(); i++) {
                ingredients.set(i, Ingredient.m_43940_(buf));
            }
            ItemStack result = buf.m_130267_();
            return new SuperCraftingRecipe(id, ingredients, result);
        }

        /**
         * Writes the recipe to network.
         *
         * @param buf the network buffer
         * @param recipe the recipe to serialize
         */
        public void toNetwork(@NotNull FriendlyByteBuf buf, @NotNull SuperCraftingRecipe recipe) {
            // The order must mirror fromNetwork: all ingredients first, then the result stack.
            for (Ingredient ing : recipe.ingredients) {
                ing.m_43923_(buf);
            }
            buf.m_130055_(recipe.result);
        }

        /**
         * Serializer interface network write; delegates to {@link #toNetwork}.
         * @param buf the network buffer
         * @param recipe the recipe
         */
        @Override
        public void m_6178_(@NotNull FriendlyByteBuf buf, @NotNull SuperCraftingRecipe recipe) {
            this.toNetwork(buf, recipe);
        }

        /**
         * Serializer interface network read; delegates to {@link #fromNetwork}.
         * @param id the recipe ID
         * @param buf the network buffer
         * @return the deserialized recipe
         */
        @Override
        public SuperCraftingRecipe m_8005_(@NotNull ResourceLocation id, @NotNull FriendlyByteBuf buf) {
            return this.fromNetwork(id, buf);
        }

        /**
         * Parses the recipe from JSON (required override).
         * @param id the recipe ID
         * @param js the JSON object
         * @return the parsed recipe
         */
        @Override
        public @NotNull SuperCraftingRecipe m_6729_(@NotNull ResourceLocation id, @NotNull JsonObject js) {
            return this.fromJson(id, js);
        }
    }
}
