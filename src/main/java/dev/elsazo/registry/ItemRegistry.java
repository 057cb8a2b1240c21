/*
 * Declares every item of the mod in one deferred register under the "elsazo" namespace: block
 * items for the core, crafting table, chest, charge, ore, storage and driller blocks, plus tools,
 * module items, materials, contracts and stellar weapons and armor. Block items look up their
 * block with get() inside the supplier, which works because Forge fills the block registry before
 * the item registry. Fields initialize top to bottom and the armor helper registers through the
 * same register, so all entries, armor included, join it in declaration order.
 */
package dev.elsazo.registry;

import dev.elsazo.book.BookItem;
import dev.elsazo.chest.ChestBlockItem;
import dev.elsazo.chest.PackedChestItem;
import dev.elsazo.core.CoreBlockItem;
import dev.elsazo.core.ModuleItem;
import dev.elsazo.core.ModuleItem.ModuleTier;
import dev.elsazo.data.ChestTier;
import dev.elsazo.item.GlintItem;
import dev.elsazo.item.GuideBookItem;
import dev.elsazo.item.PickupToolItem;
import dev.elsazo.item.SiegeChargeItem;
import dev.elsazo.item.SpecialMapItem;
import dev.elsazo.stellar.CelestiumContract;
import dev.elsazo.stellar.CelestiumMultitool;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarAxeItem;
import dev.elsazo.stellar.StellarPickaxe;
import dev.elsazo.stellar.StellarSword;
import dev.elsazo.stellar.StellarTier;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ItemRegistry {
    private ItemRegistry() {
    }

    /**
     * Declared above every field that registers through it; the static createArmor reads it by
     * name, and if the armor fields were initialized before this one the helper would see null and
     * throw.
     */
    public static final DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");

    /**
     * Shares the name "core" with the block and block entity type; names only have to be unique
     * within one registry, so these do not collide.
     */
    public static final RegistryObject<CoreBlockItem> coreItem = items.register("core", () ->
            new CoreBlockItem(BlockRegistry.coreBlock.get(),
                    new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)));

    public static final RegistryObject<BlockItem> superCraftingTableItem = items.register("super_crafting_table", () ->
            new BlockItem(BlockRegistry.superCraftingTableBlock.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    // ---- chest tiers, one item per tier, each with its own block ----
    public static final Map<ChestTier, RegistryObject<ChestBlockItem>> chestItems = new EnumMap<>(ChestTier.class);
    static {
        // Walks the same ChestTier.values() as BlockRegistry, so chestBlocks.get(t) finds an entry
        // for every tier; reading BlockRegistry.chestBlocks initializes that class first, so its
        // static block has filled the map before the lookup.
        for (ChestTier t : ChestTier.values()) {
            // Each item gets its tier and that tier's block, and reuses the tier's blockId(), so
            // block and item for a tier carry one name.
            chestItems.put(t, items.register(t.blockId(), () ->
                    new ChestBlockItem(t, BlockRegistry.chestBlocks.get(t).get(),
                            new Item.Properties().m_41487_(16))));
        }
    }

    /**
     * The book, packed chest and core items share the chain m_41487_(1), m_41486_() and an
     * explicit rarity; the tool items below drop m_41486_() and some drop the rarity too.
     */
    public static final RegistryObject<BookItem> bookItem = items.register("book", () ->
            new BookItem(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.RARE)));

    public static final RegistryObject<PackedChestItem> packedChestItem = items.register("packed_chest", () ->
            new PackedChestItem(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.RARE)));

    public static final RegistryObject<GlintItem> hijackTool = items.register("hijack_tool", () ->
            new GlintItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    public static final RegistryObject<SpecialMapItem> specialMap = items.register("special_map", () ->
            new SpecialMapItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<PickupToolItem> pickupTool = items.register("pickup_tool", () ->
            new PickupToolItem(new Item.Properties().m_41487_(1)));

    // ---- core modules ----
    public static final RegistryObject<ModuleItem> zoneDeedExpanded = items.register("zone_deed_expanded", () ->
            new ModuleItem(ModuleTier.ZONE_EXPANDED, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * Twelve module entries in this group share ModuleItem and differ only in the ModuleTier
     * constant passed in, the rarity, and whether m_41486_() is added.
     */
    public static final RegistryObject<ModuleItem> zoneDeedFortified = items.register("zone_deed_fortified", () ->
            new ModuleItem(ModuleTier.ZONE_FORTIFIED, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<ModuleItem> tripline = items.register("tripline", () ->
            new ModuleItem(ModuleTier.TRIPLINE, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<ModuleItem> trackerWard = items.register("tracker_ward", () ->
            new ModuleItem(ModuleTier.TRACKER_WARD, new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /**
     * Ward shells 1 to 4 map in order to WARD_1 to WARD_4, with rarity rising from UNCOMMON to
     * EPIC, and only the fourth adds m_41486_().
     */
    public static final RegistryObject<ModuleItem> wardShell1 = items.register("ward_shell_1", () ->
            new ModuleItem(ModuleTier.WARD_1, new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<ModuleItem> wardShell2 = items.register("ward_shell_2", () ->
            new ModuleItem(ModuleTier.WARD_2, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<ModuleItem> wardShell3 = items.register("ward_shell_3", () ->
            new ModuleItem(ModuleTier.WARD_3, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<ModuleItem> wardShell4 = items.register("ward_shell_4", () ->
            new ModuleItem(ModuleTier.WARD_4, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    public static final RegistryObject<ModuleItem> camouflage = items.register("camouflage", () ->
            new ModuleItem(ModuleTier.CAMOUFLAGE, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<ModuleItem> selfDefense = items.register("self_defense", () ->
            new ModuleItem(ModuleTier.SELF_DEFENSE, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * The plating pair follows the material tiers: stellarite gets PLATING_1 and RARE, celestium
     * gets PLATING_2, EPIC and m_41486_().
     */
    public static final RegistryObject<ModuleItem> stellaritePlating = items.register("stellarite_plating", () ->
            new ModuleItem(ModuleTier.PLATING_1, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<ModuleItem> celestiumPlating = items.register("celestium_plating", () ->
            new ModuleItem(ModuleTier.PLATING_2, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Registered as "siege_charge", the name the charge block and its block entity type also use,
     * and built on that block; 16 is also passed for the chest items and the unsigned contract,
     * while tool and module items pass 1 and materials, block items and gear pass nothing.
     */
    public static final RegistryObject<SiegeChargeItem> siegeCharge = items.register("siege_charge", () ->
            new SiegeChargeItem(BlockRegistry.siegeChargeBlock.get(), new Item.Properties().m_41487_(16)));

    public static final RegistryObject<GuideBookItem> guideBook = items.register("guide_book", () ->
            new GuideBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    // ---- storage chain ----
    public static final RegistryObject<Item> storageGem = items.register("storage_gem",
            () -> new Item(new Item.Properties()));
    /**
     * The storage chain entries are plain Item instances that differ only in rarity;
     * storageGemBlock is an Item, not a BlockItem, so it is bound to no block.
     */
    public static final RegistryObject<Item> storageGemBlock = items.register("storage_gem_block",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> crystalStoreGem = items.register("crystal_store_gem",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> solidStorageCell = items.register("solid_storage_cell",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));

    // ---- stellar materials, drillers & weapons ----
    public static final RegistryObject<Item> stellariteBit = items.register("stellarite_bit",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * The ingots are plain Item as well; only the celestium ingot adds m_41486_().
     */
    public static final RegistryObject<Item> stellariteIngot = items.register("stellarite_ingot",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> celestiumIngot = items.register("celestium_ingot",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Each of these six block items reuses the exact name of its block in BlockRegistry.
     */
    public static final RegistryObject<BlockItem> stellariteOreItem = items.register("stellarite_ore", () ->
            new BlockItem(BlockRegistry.stellariteOreBlock.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> stellariteBlockItem = items.register("stellarite_block", () ->
            new BlockItem(BlockRegistry.stellariteBlock.get(), new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<BlockItem> celestiumBlockItem = items.register("celestium_block", () ->
            new BlockItem(BlockRegistry.celestiumBlock.get(), new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<BlockItem> stellariteDrillerItem = items.register("stellarite_driller", () ->
            new BlockItem(BlockRegistry.stellariteDriller.get(), new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<BlockItem> celestiumDrillerItem = items.register("celestium_driller", () ->
            new BlockItem(BlockRegistry.celestiumDriller.get(), new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<BlockItem> astralDrillerItem = items.register("astral_driller", () ->
            new BlockItem(BlockRegistry.astralDriller.get(), new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Both contracts share CelestiumContract: the boolean is false for the unsigned item and true
     * for the signed one, which also passes 1 rather than 16, adds m_41486_() and is RARE.
     */
    public static final RegistryObject<CelestiumContract> contract = items.register("contract", () ->
            new CelestiumContract(false, new Item.Properties().m_41487_(16)));
    public static final RegistryObject<CelestiumContract> signedContract = items.register("signed_contract", () ->
            new CelestiumContract(true, new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.RARE)));

    /**
     * Armor pieces go through createArmor, so their names are built from tier and type; each of
     * these calls adds one entry to items as its field initializes.
     */
    public static final RegistryObject<StellarArmorItem> stellariteHelmet = createArmor(StellarTier.STELLARITE, ArmorItem.Type.HELMET);
    public static final RegistryObject<StellarArmorItem> stellariteChestplate = createArmor(StellarTier.STELLARITE, ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<StellarArmorItem> stellariteLeggings = createArmor(StellarTier.STELLARITE, ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<StellarArmorItem> stellariteBoots = createArmor(StellarTier.STELLARITE, ArmorItem.Type.BOOTS);
    /**
     * Swords, pickaxes and axes set rarity by hand, RARE for STELLARITE and EPIC for CELESTIUM,
     * matching what createArmor derives from isCelestium().
     */
    public static final RegistryObject<StellarSword> stellariteSword = items.register("stellarite_sword", () ->
            new StellarSword(StellarTier.STELLARITE, new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<StellarPickaxe> stellaritePickaxe = items.register("stellarite_pickaxe", () ->
            new StellarPickaxe(StellarTier.STELLARITE, new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<StellarArmorItem> celestiumHelmet = createArmor(StellarTier.CELESTIUM, ArmorItem.Type.HELMET);
    public static final RegistryObject<StellarArmorItem> celestiumChestplate = createArmor(StellarTier.CELESTIUM, ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<StellarArmorItem> celestiumLeggings = createArmor(StellarTier.CELESTIUM, ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<StellarArmorItem> celestiumBoots = createArmor(StellarTier.CELESTIUM, ArmorItem.Type.BOOTS);
    public static final RegistryObject<StellarSword> celestiumSword = items.register("celestium_sword", () ->
            new StellarSword(StellarTier.CELESTIUM, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * The multitool takes no StellarTier, unlike the other stellar tools.
     */
    public static final RegistryObject<CelestiumMultitool> celestiumMultitool = items.register("celestium_multitool", () ->
            new CelestiumMultitool(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<StellarPickaxe> celestiumPickaxe = items.register("celestium_pickaxe", () ->
            new StellarPickaxe(StellarTier.CELESTIUM, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<StellarAxeItem> stellariteAxe = items.register("stellarite_axe", () ->
            new StellarAxeItem(StellarTier.STELLARITE, new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<StellarAxeItem> celestiumAxe = items.register("celestium_axe", () ->
            new StellarAxeItem(StellarTier.CELESTIUM, new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Builds the name as tier.id(), an underscore, then the string from type.m_266355_(); for
     * example, a tier id "celestium" and a type string "boots" would give "celestium_boots".
     * Rarity is EPIC when isCelestium() returns true and RARE otherwise, and two calls yielding
     * the same name would be rejected as a duplicate.
     */
    private static RegistryObject<StellarArmorItem> createArmor(StellarTier tier, ArmorItem.Type type) {
        return items.register(tier.id() + "_" + type.m_266355_(), () ->
                new StellarArmorItem(tier, type, new Item.Properties()
                        .m_41497_(tier.isCelestium() ? Rarity.EPIC : Rarity.RARE)));
    }
}
