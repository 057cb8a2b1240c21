/*
 * Declares five deferred registers in one namespace, plus the lazily supplied registry objects for
 * the guard blocks, their items, block entity types, the barracks menu and four entity types.
 * registerAll gives every register to the bus, then adds listeners that supply attributes for two
 * entity types and register network messages during common setup. The item and block-entity
 * suppliers call get() on the block objects, so they depend on Forge creating blocks before items
 * and block entity types.
 */
package dev.elsazo.stellar.guard;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import dev.elsazo.stellar.guard.mega.GuardAnchor;
import dev.elsazo.stellar.guard.mega.GuardWisp;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;

/**
 * Registers the guard post, barracks and jail glass blocks, their items and block
 * entities, the barracks menu and the guard entities.
 */
public final class GuardRegistry {
    /**
     * All five registers share the "elsazo" namespace. A name such as "barracks" can repeat across
     * registers, but it must be unique within one.
     */
    public static final DeferredRegister<Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> blockEntities = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<MenuType<?>> menus = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");
    public static final DeferredRegister<EntityType<?>> entities = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");

    // Shared properties of the barracks blocks; only the hardness is given per block.
    private static BlockBehaviour.Properties baseProperties(float hardness) {
        // Only the two barracks blocks use this, passing 40 and 80. The 3.6e6f second argument of
        // that call is the same in every properties chain in this class, including the hand-built
        // guard post and jail glass chains.
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                .m_60913_(hardness, 3.6e6f).m_60999_().m_60918_(SoundType.f_56743_)
                .m_278166_(net.minecraft.world.level.material.PushReaction.BLOCK);
    }

    /**
     * Built by hand instead of with baseProperties(2.0f). The chain is the same except that it
     * leaves out the m_60999_() call, then adds the two trailing calls the barracks also use; here
     * the lambda returns 7 for every state.
     */
    public static final RegistryObject<GuardBlock> guardPost = blocks.register("guard_post", () -> new GuardBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60913_(2.0f, 3.6e6f).m_60918_(SoundType.f_56743_)
                    .m_278166_(net.minecraft.world.level.material.PushReaction.BLOCK).m_60955_()
                    .m_60953_(s -> 7)));

    /**
     * Both barracks are BarracksBlock instances. They differ only in the leading boolean, the
     * baseProperties argument, a second m_284180_ call made after baseProperties has set
     * f_283906_, and the constant the lambda returns (5 against 9).
     */
    public static final RegistryObject<BarracksBlock> barracks = blocks.register("barracks", () -> new BarracksBlock(false,
            baseProperties(40f).m_60955_().m_60953_(s -> 5)));
    public static final RegistryObject<BarracksBlock> celestiumBarracks = blocks.register("celestium_barracks", () -> new BarracksBlock(true,
            baseProperties(80f).m_284180_(MapColor.f_283889_).m_60955_().m_60953_(s -> 9)));
    /** Unbreakable glass that never suffocates and never counts as a view blocker. */
    public static final RegistryObject<JailGlassBlock> jailGlass = blocks.register("jail_glass", () -> new JailGlassBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283821_).m_60913_(-1.0f, 3.6e6f)
                    .m_60918_(SoundType.f_56744_).m_60955_()
                    .m_278166_(net.minecraft.world.level.material.PushReaction.BLOCK).m_222994_()
                    .m_60971_((s, getter, pos) -> false).m_60960_((s, getter, pos) -> false).m_60953_(s -> 4)));

    /**
     * Every ZonedBlockItem requires placement inside the player's own zone. The false flag only
     * skips the one-barracks check, while jail glass below uses a plain BlockItem with no zone
     * check.
     */
    public static final RegistryObject<BlockItem> guardPostItem = items.register("guard_post", () -> new ZonedBlockItem(guardPost.get(), false,
            "tooltip.elsazo.marker", new Item.Properties()));
    public static final RegistryObject<BlockItem> barracksItem = items.register("barracks", () -> new ZonedBlockItem(barracks.get(), true,
            "tooltip.elsazo.barracks", new Item.Properties().m_41497_(Rarity.RARE)));
    /**
     * Differs from the plain barracks item only in Rarity.EPIC, the extra m_41486_() call and its
     * tooltip key.
     */
    public static final RegistryObject<BlockItem> celestiumBarracksItem = items.register("celestium_barracks", () -> new ZonedBlockItem(celestiumBarracks.get(), true,
            "tooltip.elsazo.celestium_barracks", new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<BlockItem> jailGlassItem = items.register("jail_glass", () -> new BlockItem(jailGlass.get(), new Item.Properties()));

    /**
     * Each type lists the blocks that may hold its block entity. The guard post type accepts only
     * guardPost, while one barracks type serves both barracks blocks, so both carry a
     * BarracksBlockEntity.
     */
    public static final RegistryObject<BlockEntityType<GuardBlock.GuardBlockEntity>> guardPostBlockEntity = blockEntities.register("guard_post",
            () -> BlockEntityType.Builder.m_155273_(GuardBlock.GuardBlockEntity::new, guardPost.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<BarracksBlockEntity>> barracksBlockEntity = blockEntities.register("barracks",
            () -> BlockEntityType.Builder.m_155273_(BarracksBlockEntity::new, barracks.get(), celestiumBarracks.get()).m_58966_(null));
    /**
     * IForgeMenuType.create lets the client build GuardMenu through createFromBuffer from the
     * extra data buffer the server sends when the menu opens.
     */
    public static final RegistryObject<MenuType<GuardMenu>> barracksMenu = menus.register("barracks",
            () -> IForgeMenuType.create(GuardMenu::createFromBuffer));

    /**
     * Register names and classes differ: "guard" builds SentryGolem, "mega" MegaBossEntity,
     * "event_horizon" GuardWisp and "chain_anchor" GuardAnchor; each m_20712_ string repeats its
     * register name.
     */
    public static final RegistryObject<EntityType<SentryGolem>> guardEntity = entities.register("guard", () -> EntityType.Builder
            .m_20704_(SentryGolem::new, MobCategory.MISC)
            .m_20699_(1.4f, 2.7f).m_20702_(10).m_20712_("guard"));

    public static final RegistryObject<EntityType<MegaBossEntity>> megaEntity = entities.register("mega", () -> EntityType.Builder
            .m_20704_(MegaBossEntity::new, MobCategory.MISC)
            .m_20699_(2.8f, 5.4f).m_20719_().m_20702_(20).m_20717_(1).m_20712_("mega"));

    public static final RegistryObject<EntityType<GuardWisp>> eventHorizonEntity = entities.register("event_horizon", () -> EntityType.Builder
            .m_20704_(GuardWisp::new, MobCategory.MISC)
            .m_20699_(2.4f, 2.4f).m_20719_()
            .m_20702_(10).m_20717_(1).m_20712_("event_horizon"));

    public static final RegistryObject<EntityType<GuardAnchor>> chainAnchorEntity = entities.register("chain_anchor", () -> EntityType.Builder
            .m_20704_(GuardAnchor::new, MobCategory.MISC)
            .m_20699_(0.8f, 1.6f).m_20719_()
            .m_20702_(8).m_20717_(2).m_20712_("chain_anchor"));

    private GuardRegistry() {}

    /**
     * Must be given the mod event bus before registration begins; otherwise the registers stay
     * empty and every RegistryObject.get() above throws.
     */
    public static void registerAll(IEventBus bus) {
        blocks.register(bus);
        items.register(bus);
        blockEntities.register(bus);
        menus.register(bus);
        entities.register(bus);
        bus.addListener(GuardRegistry::addAttributes);
        bus.addListener(GuardRegistry::onCommonSetup);
    }

    /**
     * Each put pairs an entity type with the built result of its class's createAttributes()
     * builder. Only guard and mega get attributes here; the event_horizon and chain_anchor types
     * get no entry.
     */
    public static void addAttributes(EntityAttributeCreationEvent event) {
        event.put(guardEntity.get(), SentryGolem.createAttributes().m_22265_());
        event.put(megaEntity.get(), MegaBossEntity.createAttributes().m_22265_());
    }

    private static void onCommonSetup(net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent event) {
        // enqueueWork runs registerMessages on the main thread after the parallel setup dispatch,
        // not on a worker thread.
        event.enqueueWork(GuardNetwork::registerMessages);
    }
}
