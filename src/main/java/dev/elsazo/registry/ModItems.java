/*
 * Declares the mod's items as RegistryObject fields, each created through the one DeferredRegister
 * ITEMS under the "elsazo" namespace. Every register call passes a supplier. The item, and any
 * ModBlocks lookup inside it, is built only when the register runs those suppliers, not when this
 * class loads. Block items wrap blocks from ModBlocks, and the chest items come from a loop over
 * every ChestTier into an EnumMap. Each armor piece comes from the armor helper, which derives its
 * name and rarity from tier and slot. ModTabs later walks every entry of ITEMS to fill the
 * creative tab, filtering some of them out.
 */
package dev.elsazo.registry;

import dev.elsazo.book.BookItem;
import dev.elsazo.chest.EmcChestBlockItem;
import dev.elsazo.chest.PackedChestItem;
import dev.elsazo.core.CoreBlockItem;
import dev.elsazo.core.CoreModuleItem;
import dev.elsazo.data.ChestTier;
import dev.elsazo.item.GuideBookItem;
import dev.elsazo.item.HijackToolItem;
import dev.elsazo.item.PickUpToolItem;
import dev.elsazo.item.SiegeChargeItem;
import dev.elsazo.item.SpecialMapItem;
import dev.elsazo.stellar.CelestiumMultitoolItem;
import dev.elsazo.stellar.ContractItem;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarPickaxeItem;
import dev.elsazo.stellar.StellarSwordItem;
import dev.elsazo.stellar.StellarTier;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds nothing but static RegistryObject handles. Calling get() on any of them before the
 * register has built its items fails, so other code may read them only after item registration.
 */
public final class ModItems {

    /**
     * Every field below registers through this register, so it must stay the first static field.
     * Static initializers run top to bottom, and a register call placed above it would find it
     * null. Each registry name must be unique within "elsazo".
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");

    /**
     * The supplier calls ModBlocks.CORE.get(), so the core block must already be registered when
     * items are built. Reading it at class load instead would find no block yet. The core gets
     * m_41487_(1), m_41486_() and EPIC rarity.
     */
    public static final RegistryObject<CoreBlockItem> CORE = ITEMS.register("core",
            () -> new CoreBlockItem(ModBlocks.CORE.get(), new Item.Properties()
                    .m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)));

    /**
     * A plain BlockItem with no custom class; only its rarity differs from a bare Item.Properties.
     */
    public static final RegistryObject<BlockItem> SUPER_CRAFTING_TABLE = ITEMS.register("super_crafting_table",
            () -> new BlockItem(ModBlocks.SUPER_CRAFTING_TABLE.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * Filled by the static block just below, and declared above it so the map exists before that
     * block puts into it; EnumMap keeps its keys in ChestTier declaration order.
     */
    public static final Map<ChestTier, RegistryObject<EmcChestBlockItem>> CHESTS = new EnumMap<>(ChestTier.class);

    static {
        // Makes one register call per ChestTier, each named by tier.blockId(), so blockId must
        // differ between tiers and from every other name here. Each lambda captures its own tier
        // and looks up ModBlocks.CHESTS for that tier only when built; a tier with no entry there
        // would throw at that point. Every chest gets m_41487_(16).
        for (ChestTier tier : ChestTier.values())
            CHESTS.put(tier, ITEMS.register(tier.blockId(), () -> new EmcChestBlockItem(
                    tier, ModBlocks.CHESTS.get(tier).get(), new Item.Properties().m_41487_(16))));
    }

    /**
     * Registered like any other item, but ModTabs skips every BookItem, so it does not appear in
     * the creative tab.
     */
    public static final RegistryObject<BookItem> BOOK = ITEMS.register("book",
            () -> new BookItem(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.RARE)));

    /**
     * Uses the same m_41487_(1), m_41486_() and RARE chain as the book, and ModTabs likewise drops
     * every PackedChestItem from the tab.
     */
    public static final RegistryObject<PackedChestItem> PACKED_CHEST = ITEMS.register("packed_chest",
            () -> new PackedChestItem(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.RARE)));

    public static final RegistryObject<HijackToolItem> HIJACK_TOOL = ITEMS.register("hijack_tool",
            () -> new HijackToolItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    public static final RegistryObject<SpecialMapItem> SPECIAL_MAP = ITEMS.register("special_map",
            () -> new SpecialMapItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<PickUpToolItem> PICKUP_TOOL = ITEMS.register("pickup_tool",
            () -> new PickUpToolItem(new Item.Properties().m_41487_(1)));

    // ── Core modules ──
    public static final RegistryObject<CoreModuleItem> ZONE_DEED_EXPANDED = ITEMS.register("zone_deed_expanded",
            () -> new CoreModuleItem(CoreModuleItem.Kind.ZONE_EXPANDED, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * The two zone deeds are the only core modules ModTabs leaves out, matched by identity against
     * these two fields; every other CoreModuleItem stays listed.
     */
    public static final RegistryObject<CoreModuleItem> ZONE_DEED_FORTIFIED = ITEMS.register("zone_deed_fortified",
            () -> new CoreModuleItem(CoreModuleItem.Kind.ZONE_FORTIFIED, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /**
     * Besides its properties, the Kind argument is the only thing that sets one CoreModuleItem
     * apart from another in this class.
     */
    public static final RegistryObject<CoreModuleItem> TRIPLINE = ITEMS.register("tripline",
            () -> new CoreModuleItem(CoreModuleItem.Kind.TRIPLINE, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<CoreModuleItem> TRACKER_WARD = ITEMS.register("tracker_ward",
            () -> new CoreModuleItem(CoreModuleItem.Kind.TRACKER_WARD, new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /**
     * Ward shells 1 to 4 map to WARD_1 to WARD_4 and climb in rarity: UNCOMMON, RARE, EPIC, then
     * EPIC with m_41486_() added on the fourth.
     */
    public static final RegistryObject<CoreModuleItem> WARD_SHELL_1 = ITEMS.register("ward_shell_1",
            () -> new CoreModuleItem(CoreModuleItem.Kind.WARD_1, new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<CoreModuleItem> WARD_SHELL_2 = ITEMS.register("ward_shell_2",
            () -> new CoreModuleItem(CoreModuleItem.Kind.WARD_2, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<CoreModuleItem> WARD_SHELL_3 = ITEMS.register("ward_shell_3",
            () -> new CoreModuleItem(CoreModuleItem.Kind.WARD_3, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<CoreModuleItem> WARD_SHELL_4 = ITEMS.register("ward_shell_4",
            () -> new CoreModuleItem(CoreModuleItem.Kind.WARD_4, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    public static final RegistryObject<CoreModuleItem> CAMOUFLAGE = ITEMS.register("camouflage",
            () -> new CoreModuleItem(CoreModuleItem.Kind.CAMOUFLAGE, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    public static final RegistryObject<CoreModuleItem> SELF_DEFENSE = ITEMS.register("self_defense",
            () -> new CoreModuleItem(CoreModuleItem.Kind.SELF_DEFENSE, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * The plating names do not match their kinds by metal: stellarite_plating uses PLATING_1 and
     * celestium_plating uses PLATING_2.
     */
    public static final RegistryObject<CoreModuleItem> STELLARITE_PLATING = ITEMS.register("stellarite_plating",
            () -> new CoreModuleItem(CoreModuleItem.Kind.PLATING_1, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<CoreModuleItem> CELESTIUM_PLATING = ITEMS.register("celestium_plating",
            () -> new CoreModuleItem(CoreModuleItem.Kind.PLATING_2, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Wraps ModBlocks.SIEGE_CHARGE, so that block must be registered before items are built. It
     * takes the same m_41487_(16) as the chests and the unsigned contract.
     */
    public static final RegistryObject<SiegeChargeItem> SIEGE_CHARGE = ITEMS.register("siege_charge",
            () -> new SiegeChargeItem(ModBlocks.SIEGE_CHARGE.get(), new Item.Properties().m_41487_(16)));

    public static final RegistryObject<GuideBookItem> GUIDE_BOOK = ITEMS.register("guide_book",
            () -> new GuideBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /**
     * These gem and cell entries are bare Item instances with no subclass, set apart only by
     * rarity; the first two carry no rarity call at all.
     */
    public static final RegistryObject<Item> STORAGE_GEM = ITEMS.register("storage_gem",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> STORAGE_GEM_BLOCK = ITEMS.register("storage_gem_block",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> CRYSTAL_STORE_GEM = ITEMS.register("crystal_store_gem",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> SOLID_STORAGE_CELL = ITEMS.register("solid_storage_cell",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));

    // ── Stellarite and Celestium materials ──
    public static final RegistryObject<Item> STELLARITE_BIT = ITEMS.register("stellarite_bit",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> STELLARITE_INGOT = ITEMS.register("stellarite_ingot",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    /**
     * Celestium entries add m_41486_() on top of EPIC, while Stellarite ones stop at RARE; the
     * blocks and drillers below follow the same split.
     */
    public static final RegistryObject<Item> CELESTIUM_INGOT = ITEMS.register("celestium_ingot",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    /**
     * The ore is the only block item in this group left at default properties.
     */
    public static final RegistryObject<BlockItem> STELLARITE_ORE = ITEMS.register("stellarite_ore",
            () -> new BlockItem(ModBlocks.STELLARITE_ORE.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> STELLARITE_BLOCK = ITEMS.register("stellarite_block",
            () -> new BlockItem(ModBlocks.STELLARITE_BLOCK.get(),
                    new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<BlockItem> CELESTIUM_BLOCK = ITEMS.register("celestium_block",
            () -> new BlockItem(ModBlocks.CELESTIUM_BLOCK.get(),
                    new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    public static final RegistryObject<BlockItem> STELLARITE_DRILLER = ITEMS.register("stellarite_driller",
            () -> new BlockItem(ModBlocks.STELLARITE_DRILLER.get(),
                    new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<BlockItem> CELESTIUM_DRILLER = ITEMS.register("celestium_driller",
            () -> new BlockItem(ModBlocks.CELESTIUM_DRILLER.get(),
                    new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Astral driller takes the same EPIC plus m_41486_() chain as the Celestium driller.
     */
    public static final RegistryObject<BlockItem> ASTRAL_DRILLER = ITEMS.register("astral_driller",
            () -> new BlockItem(ModBlocks.ASTRAL_DRILLER.get(),
                    new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    // ── Contracts ──
    public static final RegistryObject<ContractItem> CONTRACT = ITEMS.register("contract",
            () -> new ContractItem(false, new Item.Properties().m_41487_(16)));
    /**
     * Both contracts share ContractItem and differ by the boolean: false with m_41487_(16) for
     * CONTRACT, true with m_41487_(1) here. ModTabs reads isSigned() to drop the signed one from
     * the tab.
     */
    public static final RegistryObject<ContractItem> SIGNED_CONTRACT = ITEMS.register("signed_contract",
            () -> new ContractItem(true, new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.RARE)));

    // ── Stellarite set ──
    public static final RegistryObject<StellarArmorItem> STELLARITE_HELMET     = armor(StellarTier.STELLARITE, ArmorItem.Type.HELMET);
    /**
     * Armor pieces go through the armor helper, so their names and rarity are derived, not written
     * out. The helper is a static method and can run during these initializers because ITEMS is
     * already set above.
     */
    public static final RegistryObject<StellarArmorItem> STELLARITE_CHESTPLATE = armor(StellarTier.STELLARITE, ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<StellarArmorItem> STELLARITE_LEGGINGS   = armor(StellarTier.STELLARITE, ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<StellarArmorItem> STELLARITE_BOOTS      = armor(StellarTier.STELLARITE, ArmorItem.Type.BOOTS);
    /**
     * Swords and pickaxes are registered inline with literal names and hand-set rarity: RARE for
     * Stellarite and EPIC for Celestium, the same split armor() picks per tier.
     */
    public static final RegistryObject<StellarSwordItem> STELLARITE_SWORD      = ITEMS.register("stellarite_sword",
            () -> new StellarSwordItem(StellarTier.STELLARITE, new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<StellarPickaxeItem> STELLARITE_PICKAXE  = ITEMS.register("stellarite_pickaxe",
            () -> new StellarPickaxeItem(StellarTier.STELLARITE, new Item.Properties().m_41497_(Rarity.RARE)));

    // ── Celestium set ──
    public static final RegistryObject<StellarArmorItem> CELESTIUM_HELMET     = armor(StellarTier.CELESTIUM, ArmorItem.Type.HELMET);
    public static final RegistryObject<StellarArmorItem> CELESTIUM_CHESTPLATE = armor(StellarTier.CELESTIUM, ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<StellarArmorItem> CELESTIUM_LEGGINGS   = armor(StellarTier.CELESTIUM, ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<StellarArmorItem> CELESTIUM_BOOTS      = armor(StellarTier.CELESTIUM, ArmorItem.Type.BOOTS);
    public static final RegistryObject<StellarSwordItem> CELESTIUM_SWORD      = ITEMS.register("celestium_sword",
            () -> new StellarSwordItem(StellarTier.CELESTIUM, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * Unlike the other Celestium tools, the multitool is built without a StellarTier argument.
     */
    public static final RegistryObject<CelestiumMultitoolItem> CELESTIUM_MULTITOOL = ITEMS.register("celestium_multitool",
            () -> new CelestiumMultitoolItem(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<StellarPickaxeItem> CELESTIUM_PICKAXE = ITEMS.register("celestium_pickaxe",
            () -> new StellarPickaxeItem(StellarTier.CELESTIUM, new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Builds the name from tier.id(), an underscore and what m_266355_ returns for the slot type.
     * If tier.id() gave "stellarite", the helmet would be "stellarite_" followed by that slot
     * string. Rarity is EPIC when isCelestium() is true and RARE otherwise. The derived names must
     * not clash with literal ones such as stellarite_sword.
     */
    private static RegistryObject<StellarArmorItem> armor(StellarTier tier, ArmorItem.Type type) {
        return ITEMS.register(tier.id() + "_" + type.m_266355_(),
                () -> new StellarArmorItem(tier, type,
                        new Item.Properties().m_41497_(tier.isCelestium() ? Rarity.EPIC : Rarity.RARE)));
    }

    /**
     * Private, so the class is never instantiated and serves only as a holder of static registry
     * handles.
     */
    private ModItems() {}
}
