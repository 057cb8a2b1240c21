// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) { this.pos = pos; this.tag = tag; }

    /** create: the block entity's update tag */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity be) { return new ClientboundBlockEntityDataPacket(be.m_58899_(), be.m_5995_()); }
    /** create(be, tagMaker) */
    public static ClientboundBlockEntityDataPacket m_195642_(BlockEntity be, java.util.function.Function<BlockEntity, CompoundTag> f) { return new ClientboundBlockEntityDataPacket(be.m_58899_(), f.apply(be)); }
    /** getPos */
    public BlockPos m_131705_() { return pos; }
    /** getPos, as the camouflage code names it */
    public BlockPos m_131704_() { return pos; }
    /** getTag */
    public CompoundTag m_131708_() { return tag; }
}
