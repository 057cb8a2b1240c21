// Stand-in for Minecraft's ShapelessRecipe: real behaviour, written from the mod's crafting_shapeless recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Ingredients matched in any order, anywhere in the grid, each by one item and nothing else in the grid. */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    /** getId */
    @Override public ResourceLocation m_6423_() { return id; }
    /** getIngredients */
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    /** getResultItem */
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    /** getSerializer */
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44077_; }
    /** getType */
    @Override public RecipeType<?> m_6671_() { return RecipeType.f_44107_; }
    /** canCraftInDimensions */
    @Override public boolean m_8004_(int gridWidth, int gridHeight) { return gridWidth * gridHeight >= ingredients.size(); }
    /** assemble */
    @Override public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) { return result.m_41777_(); }

    /** matches */
    @Override public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) items.add(grid.m_8020_(i));
        return items.size() == ingredients.size() && matches(items, 0, new boolean[items.size()]);
    }

    /** Whether ingredients from the next one on each take one item not yet used. */
    private boolean matches(List<ItemStack> items, int next, boolean[] used) {
        if (next == ingredients.size()) return true;
        for (int i = 0; i < items.size(); i++) {
            if (used[i] || !ingredients.get(next).test(items.get(i))) continue;
            used[i] = true;
            if (matches(items, next + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.m_288218_(e, false));
            if (ingredients.isEmpty()) throw new JsonSyntaxException("No ingredients for shapeless recipe");
            if (ingredients.size() > 9) throw new JsonSyntaxException("Too many ingredients for shapeless recipe");
            String group = json.has("group") ? json.get("group").getAsString() : "";
            CraftingBookCategory category = CraftingBookCategory.MISC;
            // valueOf throws on an unknown category name, whereas Minecraft falls back to MISC for
            // a name it does not know.
            if (json.has("category")) category = CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT));
            return new ShapelessRecipe(id, group, category, ShapedRecipe.m_151274_(json.getAsJsonObject("result")), ingredients);
        }

        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String group = buf.m_130277_();
            CraftingBookCategory category = CraftingBookCategory.values()[buf.m_130242_()];
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (int i = buf.m_130242_(); i > 0; i--) ingredients.add(Ingredient.m_43940_(buf));
            return new ShapelessRecipe(id, group, category, buf.m_130267_(), ingredients);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe recipe) {
            buf.m_130070_(recipe.group);
            buf.m_130130_(recipe.category.ordinal());
            buf.m_130130_(recipe.ingredients.size());
            for (Ingredient in : recipe.ingredients) in.m_43923_(buf);
            buf.m_130055_(recipe.result);
        }
    }
}
