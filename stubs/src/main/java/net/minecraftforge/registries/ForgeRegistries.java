// Stand-in for Forge's ForgeRegistries: real behaviour, written from this mod's calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these registries exist here, and the ALL list is an extra that Forge's ForgeRegistries does
 * not have, so DeferredRegister.create with any other registry key throws.
 */
public class ForgeRegistries {
    // BLOCKS and ITEMS are defaulted, as in the game: an unknown name gives air.
    public static final IForgeRegistry<net.minecraft.world.level.block.Block> BLOCKS = new ForgeRegistry<>(Keys.BLOCKS, new ResourceLocation("air"));
    public static final IForgeRegistry<net.minecraft.world.item.Item> ITEMS = new ForgeRegistry<>(Keys.ITEMS, new ResourceLocation("air"));
    /**
     * This registry is not defaulted, so an unknown entity name gives null, while the game's
     * entity type registry falls back to pig.
     */
    public static final IForgeRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(Keys.ENTITY_TYPES);
    public static final IForgeRegistry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>(Keys.BLOCK_ENTITY_TYPES);
    public static final IForgeRegistry<net.minecraft.world.inventory.MenuType<?>> MENU_TYPES = new ForgeRegistry<>(Keys.MENU_TYPES);
    public static final IForgeRegistry<net.minecraft.sounds.SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(Keys.SOUND_EVENTS);
    public static final IForgeRegistry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZERS = new ForgeRegistry<>(Keys.RECIPE_SERIALIZERS);
    public static final IForgeRegistry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPES = new ForgeRegistry<>(Keys.RECIPE_TYPES);
    public static final IForgeRegistry<net.minecraft.world.effect.MobEffect> MOB_EFFECTS = new ForgeRegistry<>(Keys.MOB_EFFECTS);
    public static final IForgeRegistry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES = new ForgeRegistry<>(Keys.FEATURES);
    public static final IForgeRegistry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENTS = new ForgeRegistry<>(Keys.ENCHANTMENTS);
    public static final IForgeRegistry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTES = new ForgeRegistry<>(Keys.ATTRIBUTES);

    /** The vanilla creative-tab registry (no Forge field of its own): DeferredRegister.create(Registries.f_279569_, ..) finds it in ALL. */
    private static final IForgeRegistry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TABS = new ForgeRegistry<>(net.minecraft.core.registries.Registries.f_279569_);

    /** All the registries above, for the host's registry events. */
    public static final java.util.List<IForgeRegistry<?>> ALL = java.util.List.of(BLOCKS, ITEMS, ENTITY_TYPES, BLOCK_ENTITY_TYPES, MENU_TYPES, SOUND_EVENTS, RECIPE_SERIALIZERS, RECIPE_TYPES, MOB_EFFECTS, FEATURES, ENCHANTMENTS, ATTRIBUTES, CREATIVE_MODE_TABS);

    static {
        // The vanilla constants register themselves under their ids (air too): reading one loads its holder.
        Object[] vanilla = {net.minecraft.world.level.block.Blocks.f_50016_, net.minecraft.world.item.Items.f_41852_,
                net.minecraft.world.entity.EntityType.f_20532_, net.minecraft.world.effect.MobEffects.f_19596_,
                net.minecraft.world.item.enchantment.Enchantments.f_44980_, net.minecraft.world.entity.ai.attributes.Attributes.f_22276_};
        RECIPE_SERIALIZERS.register(new ResourceLocation("crafting_shaped"), net.minecraft.world.item.crafting.RecipeSerializer.f_44076_);
        RECIPE_SERIALIZERS.register(new ResourceLocation("crafting_shapeless"), net.minecraft.world.item.crafting.RecipeSerializer.f_44077_);
        RECIPE_SERIALIZERS.register(new ResourceLocation("smelting"), net.minecraft.world.item.crafting.SmeltingRecipe.SERIALIZER);
    }

    public static class Keys {
        private static <T> ResourceKey<net.minecraft.core.Registry<T>> key(String name) { return ResourceKey.m_135788_(new ResourceLocation(name)); }

        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.block.Block>> BLOCKS = key("block");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.item.Item>> ITEMS = key("item");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.entity.EntityType<?>>> ENTITY_TYPES = key("entity_type");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>>> BLOCK_ENTITY_TYPES = key("block_entity_type");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.inventory.MenuType<?>>> MENU_TYPES = key("menu");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.sounds.SoundEvent>> SOUND_EVENTS = key("sound_event");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>>> RECIPE_SERIALIZERS = key("recipe_serializer");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.item.crafting.RecipeType<?>>> RECIPE_TYPES = key("recipe_type");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.effect.MobEffect>> MOB_EFFECTS = key("mob_effect");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.levelgen.feature.Feature<?>>> FEATURES = key("worldgen/feature");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment>> ENCHANTMENTS = key("enchantment");
        public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.entity.ai.attributes.Attribute>> ATTRIBUTES = key("attribute");
        /**
         * No registry in ALL has this key, so a DeferredRegister for it cannot be created here.
         * BiomeModifiers reads biome modifiers from the server's registry access instead.
         */
        public static final ResourceKey<net.minecraft.core.Registry<Object>> BIOME_MODIFIERS = key("forge:biome_modifier");
    }
}
