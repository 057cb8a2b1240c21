/*
 * Declares the mod's blocks in one deferred register under the "elsazo" namespace: a core block, a
 * crafting table, a charge block, one chest block per ChestTier, and stellar ore, storage and
 * driller blocks. Each entry is a supplier that Forge calls during block registration, and the
 * returned RegistryObject is the handle that other registries resolve later with get(). Static
 * fields and the static block run in source order, so that is also the order entries join the
 * register.
 */
package dev.elsazo.registry;

import dev.elsazo.chest.ChestBlock;
import dev.elsazo.core.CoreBlock;
import dev.elsazo.crafting.SuperCraftingTableBlock;
import dev.elsazo.data.ChestTier;
import dev.elsazo.item.ChargeBlock;
import dev.elsazo.stellar.StellarBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BlockRegistry {
    private BlockRegistry() {
    }

    /**
     * Declared before every field and the static block that call register on it, since static
     * initializers run top to bottom.
     */
    public static final DeferredRegister<Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");

    // ---- Core block ----
    public static final RegistryObject<CoreBlock> coreBlock = blocks.register("core", () ->
            new CoreBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_()
                    .m_222994_()));

    public static final RegistryObject<SuperCraftingTableBlock> superCraftingTableBlock = blocks.register("super_crafting_table", () ->
            new SuperCraftingTableBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60978_(2.5F)
                    .m_60955_()
                    .m_60918_(SoundType.f_56736_)));

    public static final RegistryObject<ChargeBlock> siegeChargeBlock = blocks.register("siege_charge", () ->
            new ChargeBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283913_)
                    .m_60978_(0.5F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()
                    .m_278166_(PushReaction.BLOCK)));

    // ---- Chest blocks, one per tier ----
    public static final Map<ChestTier, RegistryObject<ChestBlock>> chestBlocks = new EnumMap<>(ChestTier.class);
    static {
        // Iterates ChestTier.values() in declaration order, and the EnumMap keeps its keys in that
        // same order, which is the order BlockEntityRegistry sees when it collects the values.
        for (ChestTier t : ChestTier.values()) {
            // The enhanced-for variable t is a new effectively final variable on each pass, so
            // every supplier captures its own tier. Each tier's blockId() becomes the registry
            // name; two tiers returning the same id would make register reject the second as a
            // duplicate.
            chestBlocks.put(t, blocks.register(t.blockId(), () ->
                    new ChestBlock(t, BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283821_)
                            .m_60913_(50.0F, 1200.0F)
                            .m_60918_(SoundType.f_56736_)
                            .m_60955_()
                            .m_278166_(PushReaction.BLOCK)
                            .m_222994_())));
        }
    }

    // ---- Stellar mining and driller blocks ----
    public static final RegistryObject<Block> stellariteOreBlock = blocks.register("stellarite_ore", () ->
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(20.0F, 6.0F).m_60999_().m_60918_(SoundType.f_154654_)));
    /**
     * The lambda ignores its block state argument and returns 7 for every state; the same
     * constant-function pattern gives 11, 5, 9 and 13 to the celestium block and the three
     * drillers.
     */
    public static final RegistryObject<Block> stellariteBlock = blocks.register("stellarite_block", () ->
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(150.0F, 1200.0F).m_60999_().m_60918_(SoundType.f_154654_).m_60953_(s -> 7)));
    public static final RegistryObject<Block> celestiumBlock = blocks.register("celestium_block", () ->
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(100000.0F, 3600000.0F).m_60999_().m_60918_(SoundType.f_154654_).m_60953_(s -> 11)));
    /**
     * StellarBlock receives 0, 1 and 2 for the stellarite, celestium and astral drillers; these
     * three RegistryObjects are the blocks BlockEntityRegistry binds to DrillerBlockEntity.
     */
    public static final RegistryObject<StellarBlock> stellariteDriller = blocks.register("stellarite_driller", () ->
            new StellarBlock(0, BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(25.0F, 1200.0F).m_60999_().m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK).m_60955_().m_60953_(s -> 5)));
    public static final RegistryObject<StellarBlock> celestiumDriller = blocks.register("celestium_driller", () ->
            new StellarBlock(1, BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(50.0F, 3600000.0F).m_60999_().m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK).m_60955_().m_60953_(s -> 9)));
    /**
     * Unlike the other two drillers, the astral one passes SoundType.f_154654_, the value the ore
     * and storage blocks use, rather than f_56743_.
     */
    public static final RegistryObject<StellarBlock> astralDriller = blocks.register("astral_driller", () ->
            new StellarBlock(2, BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283869_).m_60913_(60.0F, 3600000.0F).m_60999_().m_60918_(SoundType.f_154654_).m_278166_(PushReaction.BLOCK).m_60955_().m_60953_(s -> 13)));
}
