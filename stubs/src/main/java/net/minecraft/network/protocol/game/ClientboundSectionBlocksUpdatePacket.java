// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import java.util.function.BiConsumer;

import it.unimi.dsi.fastutil.shorts.ShortSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Several blocks of one section changed. */
public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final SectionPos section;
    private final short[] positions;
    private final BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket(SectionPos section, ShortSet changed, LevelChunkSection blocks) {
        this.section = section;
        this.positions = changed.toShortArray();
        this.states = new BlockState[positions.length];
        for (int i = 0; i < positions.length; i++) {
            short p = positions[i];
            states[i] = blocks.m_62982_(p >>> 8 & 15, p & 15, p >>> 4 & 15);
        }
    }

    /** runUpdates: each changed block with its new state */
    public void m_132992_(BiConsumer<BlockPos, BlockState> consumer) {
        for (int i = 0; i < positions.length; i++) {
            short p = positions[i];
            // Each update gets a new BlockPos here, so stored positions stay valid; Minecraft
            // reuses one mutable position that the next update overwrites.
            consumer.accept(new BlockPos(section.m_123170_() * 16 + (p >>> 8 & 15),
                    section.m_123206_() * 16 + (p & 15), section.m_123222_() * 16 + (p >>> 4 & 15)), states[i]);
        }
    }
}
