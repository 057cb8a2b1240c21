// Stand-in for Minecraft's ClientboundBlockUpdatePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/** One block changed. */
public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState state;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** getPos */
    public BlockPos m_131749_() {
        return pos;
    }

    /** getBlockState */
    public BlockState m_131746_() {
        return state;
    }
}
