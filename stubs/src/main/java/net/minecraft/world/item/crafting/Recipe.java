// Stand-in for Minecraft's Recipe: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T extends net.minecraft.world.Container> {
    /** getId */
    net.minecraft.resources.ResourceLocation m_6423_();

    /** matches */
    boolean m_5818_(T container, net.minecraft.world.level.Level level);

    /** assemble */
    net.minecraft.world.item.ItemStack m_5874_(T container, net.minecraft.core.RegistryAccess access);

    /** canCraftInDimensions */
    boolean m_8004_(int width, int height);

    /** getResultItem */
    net.minecraft.world.item.ItemStack m_8043_(net.minecraft.core.RegistryAccess access);

    /** getIngredients */
    default net.minecraft.core.NonNullList<Ingredient> m_7527_() {
        return net.minecraft.core.NonNullList.m_122779_();
    }

    /** getRemainingItems: what each cell leaves behind; no stand-in item has a crafting remainder */
    default net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> m_7457_(T container) {
        return net.minecraft.core.NonNullList.m_122780_(container.m_6643_(), net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** getSerializer */
    RecipeSerializer<?> m_7707_();

    /** getType */
    RecipeType<?> m_6671_();
}
