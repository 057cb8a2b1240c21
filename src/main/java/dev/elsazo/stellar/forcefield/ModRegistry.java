/*
 * Declares the mod's deferred registers for blocks, items, block entity types and menu types, plus
 * the registry objects for the emitter, controller and pane blocks, their two items, two block
 * entity types and the controller menu. Every entry is built by a supplier, so get() works only
 * after registerAll has attached the four registers to the mod event bus and registration has run.
 * Item and block entity suppliers call get() on blocks, which relies on blocks registering before
 * them.
 */
package dev.elsazo.stellar.forcefield;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModRegistry {
    /**
     * Must match the modid in ForcefieldEvents' subscriber annotation and the elsazo prefix of the
     * translation keys.
     */
    public static final String MOD_ID = "elsazo";

    /**
     * All four registers use MOD_ID as namespace, so entries are named elsazo:forcefield_emitter
     * and so on.
     */
    public static final DeferredRegister<Block> BLOCK_REGISTER = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    public static final DeferredRegister<Item> ITEM_REGISTER = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_REGISTER = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);

    public static final DeferredRegister<MenuType<?>> MENU_REGISTER = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);

    /**
     * The emitter block, item and block entity type share the name forcefield_emitter, which works
     * because names only need to be unique within one registry.
     */
    public static final RegistryObject<ForcefieldEmitterBlock> EMITTER_BLOCK = BLOCK_REGISTER.register(
            "forcefield_emitter",
            () -> new ForcefieldEmitterBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(2.0f, 3600000.0f)
                    .m_60918_(SoundType.f_56743_)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_()
                    .m_60953_((state) -> 5))
    );

    public static final RegistryObject<ForcefieldControllerBlock> CONTROLLER_BLOCK = BLOCK_REGISTER.register(
            "forcefield_controller",
            () -> new ForcefieldControllerBlock(controllerProperties()
                    .m_60955_()
                    .m_60953_((state) -> 9))
    );

    /**
     * The pane's properties end with four predicates that return false for any state, level and
     * position, the first also ignoring the entity type.
     */
    public static final RegistryObject<ForcefieldPaneBlock> PANE_BLOCK = BLOCK_REGISTER.register(
            "forcefield_pane",
            () -> new ForcefieldPaneBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0f, 3600000.0f)
                    .m_278166_(PushReaction.BLOCK)
                    .m_222994_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154654_)
                    .m_60953_((state) -> 7)
                    .m_60922_((state, level, pos, entityType) -> false)
                    .m_60924_((state, level, pos) -> false)
                    .m_60960_((state, level, pos) -> false)
                    .m_60971_((state, level, pos) -> false))
    );

    /**
     * The two items differ in the boolean, true only for the controller, and in their tooltip
     * keys; only the controller item is Rarity.EPIC.
     */
    public static final RegistryObject<ForcefieldBlockItem> EMITTER_ITEM = ITEM_REGISTER.register(
            "forcefield_emitter",
            () -> new ForcefieldBlockItem(EMITTER_BLOCK.get(), false,
                    "tooltip.elsazo.forcefield_emitter", 3, new Item.Properties())
    );

    public static final RegistryObject<ForcefieldBlockItem> CONTROLLER_ITEM = ITEM_REGISTER.register(
            "forcefield_controller",
            () -> new ForcefieldBlockItem(CONTROLLER_BLOCK.get(), true,
                    "tooltip.elsazo.forcefield_controller", 3, new Item.Properties().m_41497_(Rarity.EPIC))
    );

    public static final RegistryObject<BlockEntityType<ForcefieldEmitterBlockEntity>> EMITTER_BLOCK_ENTITY_TYPE = BLOCK_ENTITY_REGISTER.register(
            "forcefield_emitter",
            () -> BlockEntityType.Builder.m_155273_(ForcefieldEmitterBlockEntity::new, EMITTER_BLOCK.get()).m_58966_(null)
    );

    public static final RegistryObject<BlockEntityType<ForcefieldControllerBlockEntity>> CONTROLLER_BLOCK_ENTITY_TYPE = BLOCK_ENTITY_REGISTER.register(
            "forcefield_controller",
            () -> BlockEntityType.Builder.m_155273_(ForcefieldControllerBlockEntity::new, CONTROLLER_BLOCK.get()).m_58966_(null)
    );

    public static final RegistryObject<MenuType<ForcefieldControllerMenu>> CONTROLLER_MENU_TYPE = MENU_REGISTER.register(
            "forcefield_controller",
            () -> IForgeMenuType.create(ForcefieldControllerMenu::createClientMenu)
    );

    /**
     * Shared base for the controller block, which adds two more calls on top; being a method, it
     * gives each call a fresh Properties object.
     */
    private static BlockBehaviour.Properties controllerProperties() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283889_)
                .m_60913_(40.0f, 3600000.0f)
                .m_60999_()
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK)
                .m_60953_((state) -> 5);
    }

    private ModRegistry() {}

    public static void registerAll(IEventBus modEventBus) {
        // Each register must be attached to the mod bus before its registry event fires, or its
        // entries are never created; call this once during mod construction.
        BLOCK_REGISTER.register(modEventBus);
        ITEM_REGISTER.register(modEventBus);
        BLOCK_ENTITY_REGISTER.register(modEventBus);
        MENU_REGISTER.register(modEventBus);
    }
}
