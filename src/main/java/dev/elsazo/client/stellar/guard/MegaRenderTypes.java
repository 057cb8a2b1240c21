/*
 * Defines two quad render types for the mega guard, GLOW and BODY, built with the same vertex
 * format, 65536 buffer size, sort flag and m_110691_(false) setting. Extending RenderType lets the
 * builders name its inherited state fields without qualification.
 */
package dev.elsazo.client.stellar.guard;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

public final class MegaRenderTypes extends RenderType {

    /**
     * Private and only forwarding to super, so the class serves as a holder for its two static
     * constants.
     */
    private MegaRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /**
     * Uses f_110136_ and f_110115_ where BODY uses f_110139_ and f_110114_; every other argument
     * is the same.
     */
    public static final RenderType GLOW = RenderType.m_173215_(
            "elsazo_mega_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                    .m_110687_(f_110115_).m_110691_(false));

    public static final RenderType BODY = RenderType.m_173215_(
            "elsazo_mega_body", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110687_(f_110114_).m_110691_(false));
}
