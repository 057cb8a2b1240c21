// Stand-in for Minecraft's BlockTags: plain, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.m_135788_(new ResourceLocation("block"));

    /** Forge's create: a block tag by name */
    public static TagKey<Block> create(ResourceLocation name) {
        return TagKey.m_203882_(BLOCK, name);
    }

    // Vanilla block tags the mod reads (names as best known; the host fills tag members from data).
    /** MINEABLE_WITH_AXE */
    public static final TagKey<Block> f_144280_ = create(new ResourceLocation("mineable/axe"));
    /** MINEABLE_WITH_PICKAXE */
    public static final TagKey<Block> f_144282_ = create(new ResourceLocation("mineable/pickaxe"));
    /** MINEABLE_WITH_SHOVEL */
    public static final TagKey<Block> f_144283_ = create(new ResourceLocation("mineable/shovel"));
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("logs"));
    /** BEDS */
    public static final TagKey<Block> f_13038_ = create(new ResourceLocation("beds"));
    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = create(new ResourceLocation("base_stone_overworld"));
    /** BASE_STONE_NETHER */
    public static final TagKey<Block> f_13062_ = create(new ResourceLocation("base_stone_nether"));
    public static final TagKey<Block> f_13070_ = create(new ResourceLocation("portals"));
    /** STONE_ORE_REPLACEABLES */
    public static final TagKey<Block> f_144266_ = create(new ResourceLocation("stone_ore_replaceables"));
    /** DEEPSLATE_ORE_REPLACEABLES */
    public static final TagKey<Block> f_144267_ = create(new ResourceLocation("deepslate_ore_replaceables"));
}
