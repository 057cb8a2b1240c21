/*
 * Holds a placed Starbloom's tier, owner UUID and owner name, saves them to NBT, and sends only
 * the level and name to clients. setOwner is the only mutator. In a server level it also pushes
 * the level into the block state or, if the state already matches, issues a block update with flag
 * 3, so the new data reaches clients in both cases.
 */
package dev.elsazo.bloom;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StarbloomBlockEntity extends BlockEntity {
    private int starLevel = 1;
    @Nullable
    private UUID owner;
    private String ownerName = "";

    public StarbloomBlockEntity(final BlockPos pos, final BlockState state) {
        super(BloomRegistry.STARBLOOM_BLOCK_ENTITY.get(), pos, state);
    }

    public int getStarLevel() {
        return this.starLevel;
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    /**
     * Package-private and called from StarbloomBlock on placement. The level is clamped first, so
     * 0 becomes 1 and 15 becomes 10.
     */
    void setOwner(final UUID owner, final String name, final int starLevel) {
        this.owner = owner;
        this.ownerName = name;
        this.starLevel = StarbloomLevel.clampLevel(starLevel);
        this.m_6596_();
        if (this.m_58904_() != null && !this.m_58904_().f_46443_) {
            final BlockState state = this.m_58900_();
            // Writing a changed LEVEL state already notifies clients. Otherwise an update with the
            // unchanged state is sent so the new owner name still goes out.
            if (state.m_61138_(StarbloomBlock.LEVEL) && state.m_61143_(StarbloomBlock.LEVEL) != this.starLevel) {
                this.m_58904_().m_7731_(this.f_58858_, state.m_61124_(StarbloomBlock.LEVEL, this.starLevel), 3);
            } else {
                this.m_58904_().m_7260_(this.f_58858_, state, state, 3);
            }
        }
    }

    @Override
    protected void m_183515_(@NotNull final CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(StarbloomLevel.LEVEL_KEY, this.starLevel);
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128359_("OwnerName", this.ownerName);
    }

    @Override
    public void m_142466_(@NotNull final CompoundTag tag) {
        super.m_142466_(tag);
        // Saved levels outside 1 to 10 are clamped on load.
        this.starLevel = StarbloomLevel.clampLevel(tag.m_128451_(StarbloomLevel.LEVEL_KEY));
        // The owner is optional on disk: it is written only when set and read back as null when
        // absent.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.ownerName = tag.m_128461_("OwnerName");
    }

    @NotNull
    @Override
    public CompoundTag m_5995_() {
        // The client copy carries only the level and name, so the owner UUID stays on the server.
        final CompoundTag tag = new CompoundTag();
        tag.m_128405_(StarbloomLevel.LEVEL_KEY, this.starLevel);
        tag.m_128359_("OwnerName", this.ownerName);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from the update tag above, so clients receive the same two fields.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
