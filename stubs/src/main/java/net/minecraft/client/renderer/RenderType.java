// Stand-in for Minecraft's RenderType: plain, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    /**
     * Every factory here returns a new type that carries only its name, with no vertex format,
     * always quads, and no state.
     */
    private static RenderType plain(String name) {
        return new RenderType(name, null, VertexFormat.Mode.QUADS, 256, false, false, () -> { }, () -> { }) {
        };
    }

    /** create */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return plain(name);
    }

    /** energySwirl */
    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        // The texture and offsets are ignored, as are the textures in the factories below.
        return plain("energy_swirl");
    }

    /** entityCutoutNoCull */
    public static RenderType m_110452_(ResourceLocation texture) {
        return plain("entity_cutout_no_cull");
    }

    /** entityTranslucent */
    public static RenderType m_110458_(ResourceLocation texture) {
        return plain("entity_translucent");
    }

    /** translucent */
    public static RenderType m_110466_() {
        // Minecraft returns one shared instance here, as it does for lightning, lines and debug
        // quads; this stub makes a new one per call.
        return plain("translucent");
    }

    /** eyes */
    public static RenderType m_110488_(ResourceLocation texture) {
        return plain("eyes");
    }

    /** lightning */
    public static RenderType m_110502_() {
        return plain("lightning");
    }

    /** lines */
    public static RenderType m_110504_() {
        return plain("lines");
    }

    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) {
        return plain("entity_translucent_emissive");
    }

    /** debugQuads */
    public static RenderType m_269166_() {
        return plain("debug_quads");
    }

    public static final class CompositeState {
        private CompositeState() {
        }

        /** builder */
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            /** setShaderState */
            public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shard) { return this; }
            /** setTextureState */
            public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard shard) { return this; }
            /** setTransparencyState */
            public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard shard) { return this; }
            /** setCullState */
            public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard shard) { return this; }
            /** setDepthTestState */
            public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard shard) { return this; }
            /** setWriteMaskState */
            public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard shard) { return this; }
            /** setLayeringState */
            public CompositeStateBuilder m_110669_(RenderStateShard.LayeringStateShard shard) { return this; }
            /** setLineState */
            public CompositeStateBuilder m_110673_(RenderStateShard.LineStateShard shard) { return this; }
            /** setOutputState */
            public CompositeStateBuilder m_110675_(RenderStateShard.OutputStateShard shard) { return this; }

            /** createCompositeState */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
