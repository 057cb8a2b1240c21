/*
 * Holds two render type constants that are built once when the class loads. Both use the same
 * vertex format, quad mode and 65536 buffer size, and they differ only in two composite states.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * Extends RenderType only to hold these constants; the private constructor just forwards to the
 * superclass, and nothing here calls it.
 */
public final class GlowRenderType extends RenderType {

    public static final RenderType GLOW_TYPE = RenderType.m_173215_("elsazo_mega_glow",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173104_)
                    .m_110685_(RenderType.f_110136_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110691_(false));

    /**
     * Differs from GLOW_TYPE only in passing f_110139_ and f_110114_ where GLOW_TYPE passes
     * f_110136_ and f_110115_; every other argument matches.
     */
    public static final RenderType BODY_TYPE = RenderType.m_173215_("elsazo_mega_body",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173104_)
                    .m_110685_(RenderType.f_110139_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110691_(false));

    private GlowRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int buf, boolean np, boolean warm, Runnable setup, Runnable tearDown) {
        super(name, format, mode, buf, np, warm, setup, tearDown);
    }
}
