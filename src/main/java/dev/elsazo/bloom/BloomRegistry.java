/*
 * Registers the Starbloom block, its block item and its block entity type, plus the Nova Star item
 * and its recipe serializer, through four deferred registers that share the "elsazo" namespace.
 * Each entry is built lazily by a supplier when its registry fires. The Starbloom item and block
 * entity suppliers call STARBLOOM_BLOCK.get(), so they depend on the block registry having filled
 * first. register(bus) attaches all four registers to an event bus, and until it is called none of
 * the RegistryObjects resolve.
 */
package dev.elsazo.bloom;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registrations for everything the Starbloom feature adds.
 */
public final class BloomRegistry {
    /**
     * Ids are per registry, so "starbloom" can be reused for the block, the item and the block
     * entity type, and "nova_star" for the item and the serializer, without clashing.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "elsazo");

    // ---- Starbloom (the evolvable generator) ----
    public static final RegistryObject<StarbloomBlock> STARBLOOM_BLOCK = BLOCKS.register("starbloom",
            () -> new StarbloomBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283828_).m_60913_(5.0F, 1200.0F)
                    .m_60918_(SoundType.f_154654_)
                    .m_60953_(state -> 6 + state.m_61143_(StarbloomBlock.LEVEL) / 2)
                    .m_60955_()));

    /**
     * The block is looked up inside the supplier, not at class load, because STARBLOOM_BLOCK has
     * no value until the block registry has fired.
     */
    public static final RegistryObject<StarbloomBlockItem> STARBLOOM_ITEM = ITEMS.register("starbloom",
            () -> new StarbloomBlockItem(STARBLOOM_BLOCK.get(), new Item.Properties()
                    .m_41487_(1).m_41486_().m_41497_(Rarity.RARE)));

    /**
     * The type is bound to the single starbloom block, and null is passed to the final builder
     * call.
     */
    public static final RegistryObject<BlockEntityType<StarbloomBlockEntity>> STARBLOOM_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("starbloom", () -> BlockEntityType.Builder
                    .m_155273_(StarbloomBlockEntity::new, STARBLOOM_BLOCK.get()).m_58966_(null));

    // ---- Nova Star ----
    public static final RegistryObject<NovaItem> NOVA_STAR_ITEM = ITEMS.register("nova_star",
            () -> new NovaItem(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)));

    /**
     * Each serializer instance comes from EmcRecipeSerializer's no-argument constructor.
     */
    public static final RegistryObject<RecipeSerializer<EmcRecipe>> NOVA_STAR_SERIALIZER =
            RECIPE_SERIALIZERS.register("nova_star", EmcRecipe.EmcRecipeSerializer::new);

    /**
     * Static holder only; never instantiated.
     */
    private BloomRegistry() {
    }

    /**
     * Without these calls the deferred entries are never registered and every RegistryObject above
     * stays empty.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITY_TYPES.register(bus);
        RECIPE_SERIALIZERS.register(bus);
    }
}
