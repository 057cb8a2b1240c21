// Stand-in for Forge's Tags: plain, written from this mod's calls.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Tags {
    /**
     * Only these six of Forge's many block tags; each uses Forge's own name.
     */
    public static class Blocks {
        public static final TagKey<Block> COBBLESTONE = tag("cobblestone");
        public static final TagKey<Block> END_STONES = tag("end_stones");
        public static final TagKey<Block> NEEDS_NETHERITE_TOOL = tag("needs_netherite_tool");
        public static final TagKey<Block> NETHERRACK = tag("netherrack");
        public static final TagKey<Block> ORES = tag("ores");
        public static final TagKey<Block> STONE = tag("stone");

        private static TagKey<Block> tag(String name) { return BlockTags.create(new ResourceLocation("forge", name)); }
    }
}
