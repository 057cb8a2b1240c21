// Stand-in for Minecraft's AbstractCookingRecipe: plain, written from this mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<Container> {
    protected final RecipeType<?> f_43726_;
    protected final ResourceLocation f_43727_;
    protected final Ingredient f_43729_;
    protected final ItemStack f_43730_;
    protected final float f_43731_;

    /**
     * The game's constructor also takes a group, a book category and a cooking time, none of which
     * this stub takes or keeps.
     */
    public AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, Ingredient ingredient, ItemStack result,
                                 float experience) {
        this.f_43726_ = type;
        this.f_43727_ = id;
        this.f_43729_ = ingredient;
        this.f_43730_ = result;
        this.f_43731_ = experience;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return f_43729_.test(container.m_8020_(0));
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return f_43730_.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return true;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        return f_43730_;
    }

    /** getExperience */
    public float m_43750_() {
        return f_43731_;
    }

    @Override
    public ResourceLocation m_6423_() {
        return f_43727_;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return f_43726_;
    }
}
