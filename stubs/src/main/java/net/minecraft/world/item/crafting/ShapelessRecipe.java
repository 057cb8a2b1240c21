// Stand-in for Minecraft's ShapelessRecipe: ingredients in any slots, read from its data.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    /** The minecraft:crafting_shapeless serializer: ingredients and result. */
    public static final RecipeSerializer<ShapelessRecipe> SERIALIZER = new RecipeSerializer<>() {
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.m_288218_(e, false));
            return new ShapelessRecipe(id, ingredients, ShapedRecipe.m_151274_(json.getAsJsonObject("result")));
        }

        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (int i = buf.m_130242_(); i > 0; i--) ingredients.add(Ingredient.m_43940_(buf));
            return new ShapelessRecipe(id, ingredients, buf.m_130267_());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe recipe) {
            buf.m_130130_(recipe.ingredients.size());
            for (Ingredient in : recipe.ingredients) in.m_43923_(buf);
            buf.m_130055_(recipe.result);
        }
    };

    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(ResourceLocation id, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public RecipeSerializer<?> m_7707_() { return SERIALIZER; }
    @Override public RecipeType<?> m_6671_() { return RecipeType.f_44107_; }
    @Override public boolean m_8004_(int gridWidth, int gridHeight) { return gridWidth * gridHeight >= ingredients.size(); }
    @Override public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) { return result.m_41777_(); }

    /** matches: the grid's stacks are the ingredients, one each, in any order */
    @Override public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) stacks.add(grid.m_8020_(i));
        return stacks.size() == ingredients.size() && assign(stacks, 0, new boolean[ingredients.size()]);
    }

    private boolean assign(List<ItemStack> stacks, int next, boolean[] used) {
        if (next == stacks.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(stacks.get(next))) continue;
            used[i] = true;
            if (assign(stacks, next + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }
}
