/*
 * Supplies a RenderType for each glow texture, built on first request for a ResourceLocation and
 * then reused. The class extends RenderType only to reach its protected factory and state fields;
 * its private constructor is never called in this code.
 */
package dev.elsazo.client.stellar;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class ArmorGlowRenderType extends RenderType {

    // One cached render type per texture
    private static final Function<ResourceLocation, RenderType> CACHE = Util.m_143827_(location -> m_173215_(
            "elsazo_armor_glow",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new RenderStateShard.TextureStateShard(location, false, false))
                    .m_110685_(f_110135_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110669_(f_110119_)
                    .m_110691_(false)
    ));

    /**
     * Matches the superclass signature; it is private, so render types are only obtained through
     * get.
     */
    private ArmorGlowRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                                Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Called for every glowing piece each frame; equal locations reuse the cached type rather than
     * building a new one.
     */
    public static RenderType get(ResourceLocation location) {
        return CACHE.apply(location);
    }
}
