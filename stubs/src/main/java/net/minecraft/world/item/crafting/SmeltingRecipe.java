// Stand-in for Minecraft's SmeltingRecipe: a furnace recipe, read from its data, written from this mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, float experience) {
        super(RecipeType.f_44108_, id, ingredient, result, experience);
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER;
    }

    /** The minecraft:smelting serializer: ingredient, result (an item id) and experience. */
    public static final RecipeSerializer<SmeltingRecipe> SERIALIZER = new RecipeSerializer<>() {
        @Override
        public SmeltingRecipe m_6729_(ResourceLocation id, com.google.gson.JsonObject json) {
            // A plain-string result naming an unknown item is not rejected here, as it is in
            // Minecraft. Group, category and cookingtime are neither read nor sent.
            ItemStack result = json.get("result").isJsonObject() ? ShapedRecipe.m_151274_(json.getAsJsonObject("result"))
                    : new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation(json.get("result").getAsString())));
            return new SmeltingRecipe(id, Ingredient.m_288218_(json.get("ingredient"), false), result,
                    json.has("experience") ? json.get("experience").getAsFloat() : 0.0F);
        }

        @Override
        public SmeltingRecipe m_8005_(ResourceLocation id, net.minecraft.network.FriendlyByteBuf buf) {
            return new SmeltingRecipe(id, Ingredient.m_43940_(buf), buf.m_130267_(), buf.readFloat());
        }

        @Override
        public void m_6178_(net.minecraft.network.FriendlyByteBuf buf, SmeltingRecipe recipe) {
            recipe.f_43729_.m_43923_(buf);
            buf.m_130055_(recipe.f_43730_);
            buf.writeFloat(recipe.f_43731_);
        }
    };
}
