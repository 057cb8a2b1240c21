// Stand-in for Minecraft's Items: plain, written from this mod's calls.
package net.minecraft.world.item;

public class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_151050_ = register("raw_iron", new Item(new Item.Properties()));
    public static final Item f_151058_ = register("bundle", new Item(new Item.Properties().m_41487_(1)));
    /**
     * Several of these, such as bedrock, tnt, obsidian, grass_block and comparator, are BlockItems
     * in the game but plain Items with no block here.
     */
    public static final Item f_41829_ = register("bedrock", new Item(new Item.Properties()));
    public static final Item f_41854_ = register("lapis_block", new Item(new Item.Properties()));
    public static final Item f_41905_ = register("stone", new BlockItem(net.minecraft.world.level.block.Blocks.f_50069_, new Item.Properties()));
    public static final Item f_41959_ = register("diamond_block", new Item(new Item.Properties()));
    public static final Item f_41963_ = register("ladder", new BlockItem(net.minecraft.world.level.block.Blocks.f_50155_, new Item.Properties()));
    public static final Item f_41996_ = register("tnt", new Item(new Item.Properties()));
    public static final Item f_41999_ = register("obsidian", new Item(new Item.Properties()));
    public static final Item f_42009_ = register("chest", new BlockItem(net.minecraft.world.level.block.Blocks.f_50087_, new Item.Properties()));
    public static final Item f_42127_ = register("barrier", new Item(new Item.Properties()));
    public static final Item f_42265_ = register("shulker_box", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42276_ = register("grass_block", new Item(new Item.Properties()));
    public static final Item f_42329_ = register("dirt", new BlockItem(net.minecraft.world.level.block.Blocks.f_50493_, new Item.Properties()));
    public static final Item f_42351_ = register("comparator", new Item(new Item.Properties()));
    /**
     * The game gives its swords, bow, armour and shield durability. Here they only stack to 1, and
     * the swords are plain Items rather than SwordItems.
     */
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42388_ = register("diamond_sword", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties()));
    /**
     * No fluid is passed here, whereas the game's bucket is a BucketItem for the empty fluid.
     */
    public static final Item f_42446_ = register("bucket", new BucketItem(new Item.Properties().m_41487_(16)));
    /**
     * A null armour material is passed, where the game passes the matching ArmorMaterials entry.
     */
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(null, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1)));
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(null, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1)));
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(null, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1)));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42524_ = register("clock", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42617_ = register("item_frame", new Item(new Item.Properties()));
    public static final Item f_42680_ = register("player_head", new Item(new Item.Properties()));
    public static final Item f_42694_ = register("hopper_minecart", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42729_ = register("end_crystal", new Item(new Item.Properties()));
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41487_(1)));

    static {
        // The vanilla blocks the mod names that have an item in the game, and the blocks its recipes name.
        registerBlock("iron_ore", net.minecraft.world.level.block.Blocks.f_49996_);
        registerBlock("oak_log", net.minecraft.world.level.block.Blocks.f_49999_);
        registerBlock("sticky_piston", net.minecraft.world.level.block.Blocks.f_50032_);
        registerBlock("piston", net.minecraft.world.level.block.Blocks.f_50039_);
        registerBlock("oak_leaves", net.minecraft.world.level.block.Blocks.f_50050_);
        registerBlock("snow_block", net.minecraft.world.level.block.Blocks.f_50127_);
        registerBlock("rail", net.minecraft.world.level.block.Blocks.f_50156_);
        registerBlock("tripwire_hook", net.minecraft.world.level.block.Blocks.f_50266_);
        registerBlock("string", net.minecraft.world.level.block.Blocks.f_50267_);
        registerBlock("anvil", net.minecraft.world.level.block.Blocks.f_50322_);
        registerBlock("redstone_block", net.minecraft.world.level.block.Blocks.f_50330_);
        registerBlock("hopper", net.minecraft.world.level.block.Blocks.f_50332_);
        registerBlock("white_carpet", net.minecraft.world.level.block.Blocks.f_50336_);
        registerBlock("scaffolding", net.minecraft.world.level.block.Blocks.f_50616_);
        registerBlock("respawn_anchor", net.minecraft.world.level.block.Blocks.f_50724_);
        registerBlock("calcite", net.minecraft.world.level.block.Blocks.f_152497_);
        registerBlock("dripstone_block", net.minecraft.world.level.block.Blocks.f_152537_);
        registerBlock("cobbled_deepslate", net.minecraft.world.level.block.Blocks.f_152551_);
        registerBlock("smooth_basalt", net.minecraft.world.level.block.Blocks.f_152597_);
        for (net.minecraft.resources.ResourceLocation id : net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKeys()) {
            if (id.m_135815_().matches(".*_(log|wood|stem|hyphae)") && !net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(id)) {
                registerBlock(id.m_135815_(), net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(id));
            }
        }
        // These get plain Items here, whereas the game builds each with its own block or item
        // class, such as a tall flower, a banner, a writable book or a block item.
        register("sunflower", new Item(new Item.Properties()));
        register("white_banner", new Item(new Item.Properties().m_41487_(16)));
        register("writable_book", new Item(new Item.Properties().m_41487_(1)));
        register("command_block", new Item(new Item.Properties()));
        register("observer", new Item(new Item.Properties()));
        register("dispenser", new Item(new Item.Properties()));
    }

    /** Each constant under its vanilla id in ForgeRegistries.ITEMS (a BlockItem also goes into Item.f_41373_). */
    private static Item register(String id, Item item) {
        net.minecraftforge.registries.ForgeRegistries.ITEMS.register(new net.minecraft.resources.ResourceLocation(id), item);
        return item;
    }

    /** registerBlock: the block's item, under the block's id. */
    private static Item registerBlock(String id, net.minecraft.world.level.block.Block block) {
        return register(id, new BlockItem(block, new Item.Properties()));
    }
}
