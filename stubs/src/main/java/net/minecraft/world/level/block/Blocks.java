// Stand-in for Minecraft's Blocks: plain, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public class Blocks {
    private static final java.util.Map<String, Block> BY_ID = new java.util.LinkedHashMap<>();
    /** AIR */
    public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().m_60910_().m_222994_().m_60996_()));
    public static final Block AIR = f_50016_;
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_()));
    public static final Block f_152537_ = register("dripstone_block", new Block(Properties.m_284310_()));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(Properties.m_284310_()));
    public static final Block f_152597_ = register("smooth_basalt", new Block(Properties.m_284310_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(new net.minecraft.world.level.material.Fluid(null), Properties.m_284310_()));
    public static final Block LAVA = register("lava", new LiquidBlock(new net.minecraft.world.level.material.Fluid(net.minecraft.tags.FluidTags.f_13132_), Properties.m_284310_().m_60910_().m_60978_(100f).m_278166_(net.minecraft.world.level.material.PushReaction.DESTROY)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.m_284310_().m_60913_(50f, 1200f).m_278166_(net.minecraft.world.level.material.PushReaction.BLOCK)));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.m_284310_().m_60910_().m_60978_(-1f)));
    public static final Block MOVING_PISTON = register("moving_piston", new net.minecraft.world.level.block.piston.MovingPistonBlock(Properties.m_284310_().m_60978_(-1f).m_278166_(net.minecraft.world.level.material.PushReaction.BLOCK)));
    public static final Block f_49996_ = register("iron_ore", new Block(Properties.m_284310_()));
    /**
     * Vanilla makes oak_log a RotatedPillarBlock with an axis property; here it is a plain Block
     * without one.
     */
    public static final Block f_49999_ = register("oak_log", new Block(Properties.m_284310_()));
    public static final Block f_50032_ = register("sticky_piston", new net.minecraft.world.level.block.piston.PistonBaseBlock(true, Properties.m_284310_()));
    public static final Block f_50039_ = register("piston", new net.minecraft.world.level.block.piston.PistonBaseBlock(false, Properties.m_284310_()));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(Properties.m_284310_()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_()));
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_()));
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_()));
    public static final Block f_50155_ = register("ladder", new LadderBlock(Properties.m_284310_().m_278166_(net.minecraft.world.level.material.PushReaction.DESTROY)));
    /**
     * Rail, tripwire, anvil, hopper and scaffolding are plain Blocks in this stub, unlike vanilla,
     * which gives each its own block class.
     */
    public static final Block f_50156_ = register("rail", new Block(Properties.m_284310_()));
    public static final Block f_50266_ = register("tripwire_hook", new TripWireHookBlock(Properties.m_284310_()));
    public static final Block f_50267_ = register("tripwire", new Block(Properties.m_284310_()));
    public static final Block f_50322_ = register("anvil", new Block(Properties.m_284310_()));
    public static final Block f_50330_ = register("redstone_block", new PoweredBlock(Properties.m_284310_()));
    public static final Block f_50332_ = register("hopper", new Block(Properties.m_284310_()));
    public static final Block f_50336_ = register("white_carpet", new CarpetBlock(Properties.m_284310_()));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_()));
    public static final Block f_50616_ = register("scaffolding", new Block(Properties.m_284310_()));
    public static final Block f_50724_ = register("respawn_anchor", new RespawnAnchorBlock(Properties.m_284310_()));

    /** Each constant under its vanilla id; they go into ForgeRegistries.BLOCKS once all are made (Items reads them). */
    private static Block register(String id, Block block) {
        BY_ID.put(id, block);
        return block;
    }

    static {
        // The logs, woods and stems of every tree (the core's fuel tag names them), stripped and not.
        for (String tree : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "crimson", "warped"}) {
            boolean fungus = tree.equals("crimson") || tree.equals("warped");
            for (String form : fungus ? new String[] {"_stem", "_hyphae"} : new String[] {"_log", "_wood"}) {
                for (String id : new String[] {tree + form, "stripped_" + tree + form}) {
                    // Tree blocks here are plain Blocks with no axis property and no public field;
                    // computeIfAbsent keeps the oak_log made above.
                    BY_ID.computeIfAbsent(id, k -> new Block(Properties.m_284310_()));
                }
            }
        }
    }

    static {
        // Every block enters the Forge registry in one pass when this class loads, after the
        // constants and the tree loop, not one at a time as vanilla registers them.
        BY_ID.forEach((id, block) -> net.minecraftforge.registries.ForgeRegistries.BLOCKS.register(new net.minecraft.resources.ResourceLocation(id), block));
    }
}
