package dev.elsazo.registry;

import dev.elsazo.crafting.SuperCraftingRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Custom recipe types — currently the Super Crafting recipe family. */
public final class ModRecipes {

    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "elsazo");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "elsazo");

    /**
     * The ResourceLocation given to RecipeType.simple is the same as the registered name
     * "elsazo:super_crafting"; keep the two in step. The type and serializer share that name
     * without clashing, because they sit in different registries.
     */
    public static final RegistryObject<RecipeType<SuperCraftingRecipe>> SUPER_CRAFTING_TYPE =
            TYPES.register("super_crafting", () -> RecipeType.simple(
                    ResourceLocation.fromNamespaceAndPath("elsazo", "super_crafting")));

    /**
     * The supplier is the constructor reference, run when the serializer registry is filled.
     */
    public static final RegistryObject<RecipeSerializer<SuperCraftingRecipe>> SUPER_CRAFTING_SERIALIZER =
            SERIALIZERS.register("super_crafting", SuperCraftingRecipe.Serializer::new);

    private ModRecipes() {}
}
