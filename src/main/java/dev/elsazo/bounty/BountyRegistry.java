/*
 * Sets up deferred registers for blocks, items and block entity types in the elsazo namespace and
 * adds the bounty board to all three under one name. The item and the block entity type look up
 * BOUNTY_BOARD_BLOCK inside their suppliers, so the block is resolved only when those entries are
 * built. Nothing here exists until register attaches all three registers to the mod event bus.
 */
package dev.elsazo.bounty;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BountyRegistry {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");

    public static final RegistryObject<BountyBoardBlock> BOUNTY_BOARD_BLOCK =
        BLOCKS.register("bounty_board", () -> new BountyBoardBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283825_).m_60913_(2f, 3_600_000f).m_60918_(SoundType.f_56736_)
            .m_278166_(PushReaction.BLOCK).m_60953_(state -> 4)));
    public static final RegistryObject<BountyBoardItem> BOUNTY_BOARD_ITEM =
        ITEMS.register("bounty_board", () -> new BountyBoardItem(BOUNTY_BOARD_BLOCK.get(), new Item.Properties()));
    /**
     * The type accepts only the bounty board block, and its factory is the constructor that
     * BountyBoardBlock calls for origin cells.
     */
    public static final RegistryObject<BlockEntityType<BountyBoardBlock.BountyBoardBlockEntity>> BOUNTY_BOARD_ENTITY =
        BLOCK_ENTITY_TYPES.register("bounty_board", () -> BlockEntityType.Builder
            .m_155273_(BountyBoardBlock.BountyBoardBlockEntity::new, BOUNTY_BOARD_BLOCK.get()).m_58966_(null));

    private BountyRegistry() { }

    /**
     * Must receive the mod event bus so that each of the three registers fires its entries.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
