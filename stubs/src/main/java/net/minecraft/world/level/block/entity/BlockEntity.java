// Stand-in for Minecraft's BlockEntity: real behaviour, written from this mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity implements net.minecraftforge.common.capabilities.ICapabilityProvider {
    private final BlockEntityType<?> type;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    /** remove */
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }
    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }
    /** getLevel */
    public Level m_58904_() { return f_58857_; }
    /** hasLevel */
    public boolean m_58898_() { return f_58857_ != null; }
    /** setLevel */
    public void m_142339_(Level level) { this.f_58857_ = level; }
    /** getBlockState */
    public BlockState m_58900_() { return blockState; }
    /** setBlockState */
    public void m_155250_(BlockState state) { this.blockState = state; }
    /** setChanged */
    public void m_6596_() {}
    /** isRemoved */
    public boolean m_58901_() { return f_58859_; }
    /** setRemoved */
    public void m_7651_() { f_58859_ = true; }
    /** clearRemoved */
    public void m_6339_() { f_58859_ = false; }
    /** load */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", CompoundTag.TAG_COMPOUND)) persistentData = tag.m_128469_("ForgeData");
    }
    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }
    /** saveWithoutMetadata */
    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
    /** saveWithId */
    public final CompoundTag m_187481_() {
        CompoundTag tag = m_187482_();
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        // A type with no registry key just leaves out the id in this stub; vanilla throws a
        // RuntimeException in that case.
        if (id != null) tag.m_128359_("id", id.toString());
        return tag;
    }
    /** saveWithFullMetadata */
    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187481_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }
    /** getUpdateTag */
    public CompoundTag m_5995_() { return new CompoundTag(); }
    /** getUpdatePacket */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() { return null; }
    /** triggerEvent */
    public boolean m_7531_(int id, int param) { return false; }

    // ---- Forge's IForgeBlockEntity ----
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public void handleUpdateTag(CompoundTag tag) { m_142466_(tag); }
    public void onDataPacket(net.minecraft.network.Connection net, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) m_142466_(tag);
    }
    public net.minecraft.world.phys.AABB getRenderBoundingBox() { return new net.minecraft.world.phys.AABB(f_58858_); }
    /**
     * Capabilities always come back empty and invalidateCaps and reviveCaps do nothing; Forge's
     * BlockEntity gathers attached capabilities and saves and loads them under ForgeCaps, which
     * this stub never writes or reads.
     */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }
    public void invalidateCaps() {}
    public void reviveCaps() {}
}
