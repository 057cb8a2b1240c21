/*
 * Declares the mod's block entity types under the "elsazo" namespace, each tied to blocks held in
 * BlockRegistry. Every type is built inside a supplier, so the block lookups run when Forge fires
 * block entity type registration, after the blocks exist, and not when this class loads.
 */
package dev.elsazo.registry;

import dev.elsazo.chest.ChestBlockEntity;
import dev.elsazo.core.CoreBlockEntity;
import dev.elsazo.item.SiegeBlockEntity;
import dev.elsazo.stellar.DrillerBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BlockEntityRegistry {
    private BlockEntityRegistry() {
    }

    public static final DeferredRegister<BlockEntityType<?>> blockEntityTypes = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");

    /**
     * The get() call sits inside the supplier because the core block is not yet registered while
     * this class initializes.
     */
    public static final RegistryObject<BlockEntityType<CoreBlockEntity>> coreBlockEntity = blockEntityTypes.register("core", () ->
            BlockEntityType.Builder.m_155273_(CoreBlockEntity::new, BlockRegistry.coreBlock.get()).m_58966_(null));

    /**
     * Passes every chest block, in ChestTier declaration order from the EnumMap, so one type is
     * shared by all tiers, including any tier later added to ChestTier.
     */
    public static final RegistryObject<BlockEntityType<ChestBlockEntity>> chestBlockEntity = blockEntityTypes.register("chest", () ->
            BlockEntityType.Builder.m_155273_(ChestBlockEntity::new, BlockRegistry.chestBlocks.values().stream().map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SiegeBlockEntity>> siegeChargeBlockEntity = blockEntityTypes.register("siege_charge", () ->
            BlockEntityType.Builder.m_155273_(SiegeBlockEntity::new, BlockRegistry.siegeChargeBlock.get()).m_58966_(null));

    /**
     * One type is shared by the three driller blocks.
     */
    public static final RegistryObject<BlockEntityType<DrillerBlockEntity>> drillerBlockEntity = blockEntityTypes.register("driller", () ->
            BlockEntityType.Builder.m_155273_(DrillerBlockEntity::new,
                    BlockRegistry.stellariteDriller.get(), BlockRegistry.celestiumDriller.get(), BlockRegistry.astralDriller.get()).m_58966_(null));
}
