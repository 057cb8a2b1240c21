/*
 * Declares the deferred registers for recipe types and recipe serializers in the "elsazo"
 * namespace and puts the single super_crafting recipe into both. The type and the serializer share
 * one id. Both registers have to be attached to the mod event bus before either RegistryObject can
 * be resolved.
 */
package dev.elsazo.registry;

import dev.elsazo.crafting.SuperCraftingRecipe;

import net.minecraft.resources.ResourceLocation;

public final class RecipeRegistry {
    /**
     * Holds recipe type entries. Nothing is created until Forge fills the RECIPE_TYPES registry.
     */
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.item.crafting.RecipeType<?>> recipeTypes =
            net.minecraftforge.registries.DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.RECIPE_TYPES, "elsazo");
    /**
     * Holds recipe serializer entries, filled when Forge processes RECIPE_SERIALIZERS.
     */
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.item.crafting.RecipeSerializer<?>> recipeSerializers =
            net.minecraftforge.registries.DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.RECIPE_SERIALIZERS, "elsazo");

    /**
     * Registered under the same path as the serializer below, so one id, elsazo:super_crafting,
     * names both the type and its serializer.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.crafting.RecipeType<SuperCraftingRecipe>> superCraftingType =
            recipeTypes.register("super_crafting", () -> net.minecraft.world.item.crafting.RecipeType.simple(ResourceLocation.fromNamespaceAndPath("elsazo", "super_crafting")));
    /**
     * The constructor reference is the supplier, so a new serializer instance is created only when
     * the registry is filled.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.crafting.RecipeSerializer<SuperCraftingRecipe>> superCraftingSerializer =
            recipeSerializers.register("super_crafting", SuperCraftingRecipe.SuperCraftingRecipeSerializer::new);

    /**
     * The class only holds static registry handles.
     */
    private RecipeRegistry() {}
}
