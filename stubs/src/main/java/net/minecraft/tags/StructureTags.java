// Stand-in for Minecraft's StructureTags: plain, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public class StructureTags {
    private static final ResourceKey<Registry<Structure>> STRUCTURE = ResourceKey.m_135788_(new ResourceLocation("worldgen/structure"));

    /** EYE_OF_ENDER_LOCATED */
    public static final TagKey<Structure> f_215882_ = TagKey.m_203882_(STRUCTURE, new ResourceLocation("eye_of_ender_located"));
}
