package dev.elsazo.client.stellar;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types for the Stellar worn glow. The glow is drawn with additive blending: fully-transparent texels add nothing
 * and only the lit parts composite up. No culling, colour writes only. One render type is cached per texture.
 */
public final class StellarRenderTypes extends RenderType {

    /**
     * Never constructed; extending RenderType gives access to the protected state shards used
     * below.
     */
    private StellarRenderTypes(String name, VertexFormat fmt, VertexFormat.Mode mode, int buf, boolean crumb, boolean sort,
                               Runnable setup, Runnable clear) {
        super(name, fmt, mode, buf, crumb, sort, setup, clear);
    }

    /**
     * Memoised per texture, so the same location always yields the same RenderType and shares one
     * buffer. Buffer size is 256; the sort-on-upload flag is true.
     */
    private static final Function<ResourceLocation, RenderType> ARMOR_GLOW = Util.m_143827_(tex -> m_173215_("elsazo_armor_glow",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new RenderStateShard.TextureStateShard(tex, false, false))
                    .m_110685_(f_110135_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110669_(f_110119_)
                    .m_110691_(false)));

    /** The additive worn glow for an armour texture. */
    public static RenderType armorGlow(ResourceLocation tex) {
        return ARMOR_GLOW.apply(tex);
    }
}
