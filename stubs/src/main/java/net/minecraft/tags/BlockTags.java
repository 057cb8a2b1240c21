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
}
