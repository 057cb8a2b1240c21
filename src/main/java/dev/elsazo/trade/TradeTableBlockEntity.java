/*
 * Mirrors both trade offers onto the table's block entity so nearby clients can draw them. The
 * server calls copyFrom, which snapshots the containers and triggers a block update. The update
 * tag and data packet carry the two lists under A and B. On the client, both arrive at load, which
 * replaces its lists with them.
 */
package dev.elsazo.trade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The block entity of the trade table. It holds a copy of both offers so that clients can show
 * them on the table.
 */
public class TradeTableBlockEntity extends BlockEntity {

    /**
     * Always nine entries; an empty slot holds the empty stack, never null.
     */
    public final NonNullList<ItemStack> offerA = NonNullList.m_122780_(9, ItemStack.f_41583_);
    public final NonNullList<ItemStack> offerB = NonNullList.m_122780_(9, ItemStack.f_41583_);

    public TradeTableBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(TradeItems.TRADE_TABLE_ENTITY.get(), pos, blockState);
    }

    /** Copies the current offers to the table and sends them to the clients. */
    void copyFrom(@Nullable final Container a, @Nullable final Container b) {
        for (int i = 0; i < 9; i++) {
            // Copies so the table never shares stacks with the live containers; a null container
            // shows that side as empty.
            offerA.set(i, a == null ? ItemStack.f_41583_ : a.m_8020_(i).m_41777_());
            offerB.set(i, b == null ? ItemStack.f_41583_ : b.m_8020_(i).m_41777_());
        }
        m_6596_();
        if (f_58857_ != null) {
            // A block update with the same old and new state makes the server send this entity's
            // update packet to watching clients.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    // -----------------------------------------------------------------------------------------
    // sync to the client
    // -----------------------------------------------------------------------------------------

    @NotNull
    @Override
    public CompoundTag m_5995_() {
        final CompoundTag tag = new CompoundTag();
        final CompoundTag a = new CompoundTag();
        final CompoundTag b = new CompoundTag();
        // Passing true writes the Items list even when no slot is filled, so an all-empty offer
        // still reaches the client.
        ContainerHelper.m_18976_(a, offerA, true);
        ContainerHelper.m_18976_(b, offerB, true);
        tag.m_128365_("A", a);
        tag.m_128365_("B", b);
        return tag;
    }

    @Override
    public void handleUpdateTag(final CompoundTag tag) {
        // Chunk-load sync uses the same load as the data packet.
        load(tag);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from m_5995_, so both sync paths share one format.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(final Connection net, final ClientboundBlockEntityDataPacket pkt) {
        // A packet without a tag leaves the current lists as they are.
        if (pkt.m_131708_() != null) {
            load(pkt.m_131708_());
        }
    }

    private void load(final CompoundTag tag) {
        // clear both offers before reading the new ones
        for (int i = 0; i < 9; i++) {
            offerA.set(i, ItemStack.f_41583_);
            offerB.set(i, ItemStack.f_41583_);
        }
        // Only filled slots are stored in the tag, so without the clearing above an item taken out
        // of an offer would still be shown.
        ContainerHelper.m_18980_(tag.m_128469_("A"), offerA);
        ContainerHelper.m_18980_(tag.m_128469_("B"), offerB);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // the table reaches past its own block
        return new AABB(f_58858_).m_82400_(2.0);
    }
}
