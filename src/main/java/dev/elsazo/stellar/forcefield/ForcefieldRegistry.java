/*
 * Declares the forcefield emitter, controller and pane blocks, two block items, two block entity
 * types and a controller menu type through four deferred registers under MODID. Each
 * RegistryObject holds a supplier that runs only when its registry event fires, so the
 * EMITTER.get() and CONTROLLER.get() calls inside item and block entity suppliers rely on blocks
 * being registered first. register attaches all four registers to the mod event bus and has to run
 * during mod setup, before those events.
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

public final class ForcefieldRegistry {

    public static final String MODID = "elsazo";

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);

    /**
     * Hardness 2.0 with resistance 3,600,000: quick to mine, yet not destroyed by explosions;
     * unlike the controller it does not use machine().
     */
    public static final RegistryObject<ForcefieldEmitterBlock> EMITTER = BLOCKS.register("forcefield_emitter",
            () -> new ForcefieldEmitterBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(2.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_().m_60953_(s -> 5)));

    /**
     * Starts from machine(), then the later m_60953_ lambda s -> 9 replaces machine()'s s -> 5,
     * since the last setter on the same builder wins.
     */
    public static final RegistryObject<ForcefieldControllerBlock> CONTROLLER = BLOCKS.register("forcefield_controller",
            () -> new ForcefieldControllerBlock(machine()
                    .m_60955_().m_60953_(s -> 9)));

    /**
     * Besides the unbreakable hardness, the four trailing predicates return false for every state,
     * level and position.
     */
    public static final RegistryObject<ForcefieldPaneBlock> PANE = BLOCKS.register("forcefield_pane",
            () -> new ForcefieldPaneBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    // hardness -1: unbreakable
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_278166_(PushReaction.BLOCK)
                    // no break particles
                    .m_222994_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154654_)
                    .m_60953_(s -> 7)
                    .m_60922_((s, l, p, t) -> false)
                    .m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)));

    public static final RegistryObject<ZoneBlockItem> EMITTER_ITEM = ITEMS.register("forcefield_emitter",
            () -> new ZoneBlockItem(EMITTER.get(), false, "tooltip.elsazo.forcefield_emitter", 3,
                    new Item.Properties()));
    /**
     * Matches the emitter item except for its true flag, its own tooltip key and Rarity.EPIC; both
     * pass 3.
     */
    public static final RegistryObject<ZoneBlockItem> CONTROLLER_ITEM = ITEMS.register("forcefield_controller",
            () -> new ZoneBlockItem(CONTROLLER.get(), true, "tooltip.elsazo.forcefield_controller", 3,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    public static final RegistryObject<BlockEntityType<ForcefieldEmitterBlockEntity>> EMITTER_BE =
            BLOCK_ENTITIES.register("forcefield_emitter", () -> BlockEntityType.Builder
                    .m_155273_(ForcefieldEmitterBlockEntity::new, EMITTER.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<ForcefieldControllerBlockEntity>> CONTROLLER_BE =
            BLOCK_ENTITIES.register("forcefield_controller", () -> BlockEntityType.Builder
                    .m_155273_(ForcefieldControllerBlockEntity::new, CONTROLLER.get()).m_58966_(null));

    /**
     * IForgeMenuType.create builds a menu type whose client-side instance is made by
     * ForcefieldControllerMenu.fromNetwork from extra data the server sends when the menu opens.
     */
    public static final RegistryObject<MenuType<ForcefieldControllerMenu>> CONTROLLER_MENU =
            MENUS.register("forcefield_controller", () -> IForgeMenuType.create(ForcefieldControllerMenu::fromNetwork));

    /** Shared properties of the player machines. */
    private static BlockBehaviour.Properties machine() {
        // Each call returns a fresh builder, so the controller's extra settings do not leak into
        // other blocks; hardness 40 and m_60999_ set it apart from the emitter.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283889_)
                .m_60913_(40.0F, 3_600_000.0F)
                .m_60999_()
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(s -> 5);
    }

    private ForcefieldRegistry() {}

    public static void register(IEventBus modBus) {
        // Each register subscribes to its own registry event, so the calls' order here does not
        // decide registration order; pass the mod bus, not the game event bus.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
    }
}
