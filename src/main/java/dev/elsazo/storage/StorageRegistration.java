/*
 * Registers the two storage chest tiers with Forge's deferred registers under the "elsazo"
 * namespace. A static initializer walks ChestType and queues one block and one item per tier, then
 * one block entity type valid on all those blocks and one menu type built from network data.
 * Nothing reaches the game until register(IEventBus) attaches all four registers to the mod event
 * bus; the queued suppliers run only when the registry events fire.
 */
package dev.elsazo.storage;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registrations for the storage system: the two chest tiers
 * ({@link ChestType}), their block entity, and the menu.
 */
public final class StorageRegistration {
    /**
     * Each register is one Forge registry; the queued entries are created lazily from their
     * suppliers.
     */
    public static final DeferredRegister<net.minecraft.world.level.block.Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");

    /** Block and item for each tier. */
    public static final Map<ChestType, RegistryObject<VaultBlock>> chestBlocks = new EnumMap<>(ChestType.class);
    /**
     * EnumMap iterates in ChestType declaration order, so STELLARITE comes before CELESTIUM.
     */
    public static final Map<ChestType, RegistryObject<VaultBlockItem>> chestItems = new EnumMap<>(ChestType.class);

    /** Shared by both tiers. */
    public static final RegistryObject<BlockEntityType<VaultBlockEntity>> chestBlockEntity;

    public static final RegistryObject<MenuType<VaultMenu>> chestMenu;

    static {
        // Each tier's block and item share type.id as their registry name, for example
        // "stellarite_chest".
        for (ChestType type : ChestType.values()) {
            RegistryObject<VaultBlock> block = BLOCKS.register(type.id, () -> new VaultBlock(type,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(type == ChestType.CELESTIUM ? MapColor.f_283889_ : MapColor.f_283828_)
                            .m_60913_(-1.0F, 3600000.0F) // unbreakable
                            .m_222994_()
                            .m_60918_(SoundType.f_56743_)
                            .m_60953_(state -> type == ChestType.CELESTIUM ? 7 : 4)));
            chestBlocks.put(type, block);
            // The item supplier calls block.get(), so it relies on the block registry filling
            // before the item registry.
            chestItems.put(type, ITEMS.register(type.id, () -> new VaultBlockItem(type, block.get(),
                    new Item.Properties().m_41487_(1).m_41486_()
                            .m_41497_(type == ChestType.CELESTIUM ? Rarity.EPIC : Rarity.RARE))));
        }
        // Reads chestBlocks only when the supplier runs, so every tier's block is already in the
        // map and is a valid block for the shared entity type.
        chestBlockEntity = BLOCK_ENTITIES.register("storage_chest", () -> BlockEntityType.Builder.m_155273_(
                VaultBlockEntity::new,
                chestBlocks.values().stream().map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));
        // Client-side menus are rebuilt through VaultMenu::fromNetwork from the extra data sent
        // when the screen opens.
        chestMenu = MENUS.register("storage_chest", () -> IForgeMenuType.create(VaultMenu::fromNetwork));
    }

    private StorageRegistration() {
    }

    /**
     * Must be called once during mod setup; without it none of the static entries are ever
     * registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
    }
}
