// Stand-in for Minecraft's MultiBufferSource: plain, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NO_OP = new VertexConsumer() {
        };

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return NO_OP;
        }

        /** endBatch */
        public void m_109911_() {
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
        }
    }
}
