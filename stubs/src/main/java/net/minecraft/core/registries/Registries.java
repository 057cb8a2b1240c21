// Stand-in for Minecraft's Registries: plain, written from this mod's calls.
package net.minecraft.core.registries;

public class Registries {
    /** DIMENSION */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.Level>> f_256858_ = net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("dimension"));
    /** DAMAGE_TYPE */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.damagesource.DamageType>> f_268580_ = net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("damage_type"));
    /** BIOME */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome>> f_256952_ = net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("worldgen/biome"));
    /** PLACED_FEATURE */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature>> f_256988_ = net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("worldgen/placed_feature"));
    /** CREATIVE_MODE_TAB */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.item.CreativeModeTab>> f_279569_ = net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("creative_mode_tab"));
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.Level>> DIMENSION = f_256858_;
}
