/*
 * Declares the elsazo deferred registers and the blocks, items, block entity type and entity types
 * held in them. register attaches all four registers to the given bus and adds
 * onAttributeCreation, which gives the three monster types their attributes. A RegistryObject has
 * no value until its registry has run, so the items and the single block entity type shared by
 * both gates reach their blocks through get() inside their suppliers. Two property factories hold
 * the settings shared by the realm blocks and by the gate blocks.
 */
package dev.elsazo.boss;

import dev.elsazo.boss.seraphiel.SeraphielBoss;
import dev.elsazo.boss.seraphiel.SeraphielEntity;
import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.boss.solvane.SolvaneProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Blocks, items, block entities and entity types for the realm boss events.
 */
public final class BossRegistry {

    /**
     * All four registers use the elsazo namespace, so ids such as elsazo:stargate exist once
     * register attaches them to a bus.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");

    private BossRegistry() {}

    /**
     * Every register must be attached before the bus fires registration, and the attribute
     * listener rides on the same bus.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        bus.addListener(BossRegistry::onAttributeCreation);
    }

    /**
     * Only the three monster types get attributes here; the lance projectile is not listed.
     * starWardenEntity is built by SeraphielBoss::new, so it takes SeraphielBoss attributes, while
     * seraphielEntity takes SeraphielEntity's.
     */
    private static void onAttributeCreation(EntityAttributeCreationEvent event) {
        event.put(seraphielEntity.get(), SeraphielEntity.createAttributes().m_22265_());
        event.put(starWardenEntity.get(), SeraphielBoss.createAttributes().m_22265_());
        event.put(solvaneEntity.get(), SolvaneEntity.createAttributes().m_22265_());
    }

    // --- Realm building blocks (unbreakable) --------------------------------

    public static final RegistryObject<Block> starfallCloud = BLOCKS.register("starfall_cloud",
            () -> new Block(createProperties(MapColor.f_283811_, SoundType.f_56745_, 4)));

    /**
     * The last createProperties argument becomes the light level for every state of the block:
     * cloud 4, marble 0, gilded 12 and crystal 15. The crystal also adds m_60955_.
     */
    public static final RegistryObject<Block> starfallMarble = BLOCKS.register("starfall_marble",
            () -> new Block(createProperties(MapColor.f_283942_, SoundType.f_154660_, 0)));

    public static final RegistryObject<Block> starfallGilded = BLOCKS.register("starfall_gilded",
            () -> new Block(createProperties(MapColor.f_283757_, SoundType.f_154654_, 12)));

    public static final RegistryObject<Block> starfallCrystal = BLOCKS.register("starfall_crystal",
            () -> new Block(createProperties(MapColor.f_283869_, SoundType.f_154654_, 15).m_60955_()));

    /**
     * The celestial set follows the same pattern with levels 3, 0, 11 and 15, and again m_60955_
     * on the crystal.
     */
    public static final RegistryObject<Block> celestialNightstone = BLOCKS.register("celestial_nightstone",
            () -> new Block(createProperties(MapColor.f_283927_, SoundType.f_154677_, 3)));

    public static final RegistryObject<Block> celestialBasalt = BLOCKS.register("celestial_basalt",
            () -> new Block(createProperties(MapColor.f_283889_, SoundType.f_154680_, 0)));

    public static final RegistryObject<Block> celestialGilded = BLOCKS.register("celestial_gilded",
            () -> new Block(createProperties(MapColor.f_283757_, SoundType.f_154654_, 11)));

    public static final RegistryObject<Block> celestialCrystal = BLOCKS.register("celestial_crystal",
            () -> new Block(createProperties(MapColor.f_283889_, SoundType.f_154654_, 15).m_60955_()));

    // --- Portals and gates -------------------------------------------------

    public static final RegistryObject<RealmBlock> stargate = BLOCKS.register("stargate",
            () -> new RealmBlock(false, createProperties(MapColor.f_283869_)));

    /**
     * The two gates share the gate factory and differ only in the RealmBlock boolean (true here,
     * false for stargate) and in map color. The portal block after them builds its own properties,
     * with the realm blocks' -1 and 3600000, a light of 13 and m_60910_.
     */
    public static final RegistryObject<RealmBlock> celestialGate = BLOCKS.register("celestial_gate",
            () -> new RealmBlock(true, createProperties(MapColor.f_283889_)));

    /** The portal block to the realms. */
    public static final RegistryObject<CelestialBlock> realmPortal = BLOCKS.register("realm_portal",
            () -> new CelestialBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283869_)
                    .m_60910_()
                    .m_60913_(-1.0f, 3600000.0f)
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60918_(SoundType.f_56744_)
                    .m_60953_(state -> 13).m_60955_()));

    // --- Items -------------------------------------------------------------

    public static final RegistryObject<StargateBlockItem> stargateItem = ITEMS.register("stargate",
            () -> new StargateBlockItem(stargate.get(),
                    new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Gate items resolve their block through get() inside the supplier, because the block object
     * holds no value until block registration has run. Each item shares its block's id.
     */
    public static final RegistryObject<StargateBlockItem> celestialGateItem = ITEMS.register("celestial_gate",
            () -> new StargateBlockItem(celestialGate.get(),
                    new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Both hearts are EPIC and set m_41486_ and m_41487_(1).
     */
    public static final RegistryObject<StellariteHeartItem> stellariteHeart = ITEMS.register("stellarite_heart",
            () -> new StellariteHeartItem(new Item.Properties()
                    .m_41497_(Rarity.EPIC)
                    .m_41486_().m_41487_(1)));

    public static final RegistryObject<CelestiumHeartItem> celestiumHeart = ITEMS.register("celestium_heart",
            () -> new CelestiumHeartItem(new Item.Properties()
                    .m_41497_(Rarity.EPIC)
                    .m_41486_().m_41487_(1)));

    // --- Block entities ----------------------------------------------------

    public static final RegistryObject<BlockEntityType<RealmBlockEntity>> stargateBlockEntity =
            BLOCK_ENTITIES.register("stargate",
                    () -> BlockEntityType.Builder.m_155273_(RealmBlockEntity::new,
                            stargate.get(), celestialGate.get()).m_58966_(null));

    // --- Boss entities -----------------------------------------------------

    public static final RegistryObject<EntityType<SeraphielEntity>> seraphielEntity = ENTITIES.register(
            "seraphiel",
            () -> EntityType.Builder.m_20704_(SeraphielEntity::new, MobCategory.MONSTER)
                    .m_20699_(4.0f, 9.5f) // Hitbox
                    .m_20702_(16) // Tracking range
                    .m_20717_(1) // Update interval
                    .m_20719_()
                    .m_20712_("seraphiel")
    );

    /**
     * Solvane's hitbox is 5 by 12, against Seraphiel's 4 by 9.5. Both share a tracking value of 16
     * and an update interval of 1.
     */
    public static final RegistryObject<EntityType<SolvaneEntity>> solvaneEntity = ENTITIES.register(
            "solvane",
            () -> EntityType.Builder.m_20704_(SolvaneEntity::new, MobCategory.MONSTER)
                    .m_20699_(5.0f, 12.0f) // Hitbox
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("solvane")
    );

    /** Solvane's lance projectile. */
    public static final RegistryObject<EntityType<SolvaneProjectile>> solvaneLanceEntity = ENTITIES.register(
            "solvane_lance",
            () -> EntityType.Builder.<SolvaneProjectile>m_20704_(SolvaneProjectile::new, MobCategory.MISC)
                    .m_20699_(0.6f, 0.6f)
                    .m_20702_(10)
                    .m_20717_(1) // Update interval
                    .m_20719_()
                    .m_20716_()
                    .m_20712_("solvane_lance")
    );

    /**
     * The registry id star_warden does not follow the class name: its factory is
     * SeraphielBoss::new, with a 1.2 by 2 hitbox.
     */
    public static final RegistryObject<EntityType<SeraphielBoss>> starWardenEntity = ENTITIES.register(
            "star_warden",
            () -> EntityType.Builder.m_20704_(SeraphielBoss::new, MobCategory.MONSTER)
                    .m_20699_(1.2f, 2.0f)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("star_warden")
    );

    // Factory for block properties
    private static BlockBehaviour.Properties createProperties(MapColor mapColor, SoundType sound, int lightLevel) {
        // Every realm block gets the -1 and 3600000 values, PushReaction.BLOCK, and a predicate
        // that answers false for every input. The light value is captured from the argument, so
        // each block's level is fixed when it is constructed.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(mapColor)
                .m_60918_(sound)
                .m_60913_(-1.0f, 3600000.0f)
                .m_222994_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(state -> lightLevel)
                .m_60922_((state, world, pos, type) -> false);
    }

    // Factory for gate block properties
    private static BlockBehaviour.Properties createProperties(MapColor mapColor) {
        // Gate blocks take finite values, 50 and 1200, where realm blocks take -1 and 3600000.
        // They also get m_60999_, m_60955_ and a fixed light of 10 for every state.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(mapColor)
                .m_60918_(SoundType.f_56727_)
                .m_60913_(50.0f, 1200.0f)
                .m_60999_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(state -> 10)
                .m_60955_();
    }

}
