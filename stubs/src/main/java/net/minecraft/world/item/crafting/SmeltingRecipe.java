// Stand-in for Minecraft's SmeltingRecipe: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, float experience) {
        super(RecipeType.f_44108_, id, ingredient, result, experience);
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return null;
    }
}
