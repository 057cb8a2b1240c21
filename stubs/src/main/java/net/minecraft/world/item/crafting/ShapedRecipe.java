// Stand-in for Minecraft's ShapedRecipe: real behaviour, written from this mod's calls.
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A pattern of ingredients, matched anywhere in the grid and also mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final int width, height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final boolean showNotification;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> ingredients, ItemStack result, boolean showNotification) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
        this.showNotification = showNotification;
    }

    /** getId */
    @Override public ResourceLocation m_6423_() { return id; }
    /** getGroup */
    public String m_6076_() { return group; }
    /** category */
    public CraftingBookCategory m_245232_() { return category; }
    /** getWidth */
    public int m_44220_() { return width; }
    /** getHeight */
    public int m_44221_() { return height; }
    /** getIngredients */
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    /** getResultItem */
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    /** showNotification */
    public boolean m_271738_() { return showNotification; }
    /** getSerializer */
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44076_; }
    /** getType */
    @Override public RecipeType<?> m_6671_() { return RecipeType.f_44107_; }

    /** canCraftInDimensions */
    @Override public boolean m_8004_(int gridWidth, int gridHeight) {
        return gridWidth >= width && gridHeight >= height;
    }

    /** matches */
    @Override public boolean m_5818_(CraftingContainer grid, Level level) {
        for (int x = 0; x <= grid.m_39347_() - width; x++)
            for (int y = 0; y <= grid.m_39346_() - height; y++)
                if (matches(grid, x, y, true) || matches(grid, x, y, false)) return true;
        return false;
    }

    private boolean matches(CraftingContainer grid, int ox, int oy, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++)
            for (int y = 0; y < grid.m_39346_(); y++) {
                int rx = x - ox, ry = y - oy;
                Ingredient want = Ingredient.f_43901_;
                if (rx >= 0 && ry >= 0 && rx < width && ry < height)
                    want = ingredients.get(mirrored ? width - rx - 1 + ry * width : rx + ry * width);
                if (!want.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
            }
        return true;
    }

    /** assemble */
    @Override public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) { return result.m_41777_(); }

    /** itemStackFromJson */
    public static ItemStack m_151274_(JsonObject json) {
        // Unlike Minecraft, this does not reject a count below 1 or the air item.
        ResourceLocation itemId = new ResourceLocation(json.get("item").getAsString());
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (!ForgeRegistries.ITEMS.containsKey(itemId)) throw new JsonSyntaxException("Unknown item '" + itemId + "'");
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        return new ItemStack(item, count);
    }

    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        @Override
        public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Map<String, Ingredient> key = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("key").entrySet())
                key.put(e.getKey(), Ingredient.m_288218_(e.getValue(), false));
            // This is added after the key is read, so a key entry for a space is overwritten
            // rather than rejected. Key symbols longer than one character are accepted but can
            // never match a pattern cell. Minecraft rejects both.
            key.put(" ", Ingredient.f_43901_);
            JsonArray rows = json.getAsJsonArray("pattern");
            int height = rows.size();
            // Unlike Minecraft, the pattern is not trimmed of blank outer rows and columns. It is
            // also not checked for being empty, for having more than three rows or columns, or for
            // key symbols it never uses. An empty pattern gives a 0 by 0 recipe.
            int width = height == 0 ? 0 : rows.get(0).getAsString().length();
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int y = 0; y < height; y++) {
                String row = rows.get(y).getAsString();
                if (row.length() != width) throw new JsonSyntaxException("Pattern must be a rectangle");
                for (int x = 0; x < width; x++) {
                    Ingredient in = key.get(row.substring(x, x + 1));
                    if (in == null) throw new JsonSyntaxException("Pattern references undefined symbol '" + row.charAt(x) + "'");
                    ingredients.set(x + y * width, in);
                }
            }
            String group = json.has("group") ? json.get("group").getAsString() : "";
            CraftingBookCategory category = CraftingBookCategory.MISC;
            // valueOf throws on an unknown category name, where Minecraft falls back to MISC.
            if (json.has("category")) category = CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT));
            boolean notify = !json.has("show_notification") || json.get("show_notification").getAsBoolean();
            return new ShapedRecipe(id, group, category, width, height, ingredients, m_151274_(json.getAsJsonObject("result")), notify);
        }

        @Override
        public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            int width = buf.m_130242_(), height = buf.m_130242_();
            String group = buf.m_130277_();
            CraftingBookCategory category = CraftingBookCategory.values()[buf.m_130242_()];
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int i = 0; i < ingredients.size(); i++) ingredients.set(i, Ingredient.m_43940_(buf));
            ItemStack result = buf.m_130267_();
            boolean notify = buf.readBoolean();
            return new ShapedRecipe(id, group, category, width, height, ingredients, result, notify);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapedRecipe recipe) {
            buf.m_130130_(recipe.width);
            buf.m_130130_(recipe.height);
            buf.m_130070_(recipe.group);
            buf.m_130130_(recipe.category.ordinal());
            for (Ingredient in : recipe.ingredients) in.m_43923_(buf);
            buf.m_130055_(recipe.result);
            buf.writeBoolean(recipe.showNotification);
        }
    }
}
