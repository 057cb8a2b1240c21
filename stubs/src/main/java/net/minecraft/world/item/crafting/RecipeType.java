// Stand-in for Minecraft's RecipeType: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
    /** CRAFTING */
    public static final RecipeType<CraftingRecipe> f_44107_ = simple(new net.minecraft.resources.ResourceLocation("crafting"));
    /** SMELTING */
    public static final RecipeType<SmeltingRecipe> f_44108_ = simple(new net.minecraft.resources.ResourceLocation("smelting"));

    /** Forge's RecipeType.simple: a type that names itself by its id. */
    public static <T extends Recipe<?>> RecipeType<T> simple(net.minecraft.resources.ResourceLocation name) {
        final String id = name.toString();
        return new RecipeType<>() {
            @Override public String toString() { return id; }
        };
    }
}
