/*
 * Carries a block position and a compound tag from the server to the client, where handle passes
 * both to HoloRenderer.applyTag on the main thread. read consumes the position, then the tag, in
 * the same order write emits them.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.client.HoloRenderer;

public record BlockDataPacket(BlockPos pos, CompoundTag tag) {
    public static void write(BlockDataPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.pos);
        buffer.m_130079_(packet.tag);
    }

    public static BlockDataPacket read(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        CompoundTag tag = buffer.m_130260_();

        // A null tag read from the buffer becomes an empty CompoundTag, so applyTag never receives
        // null.
        return new BlockDataPacket(pos, tag == null ? new CompoundTag() : tag);
    }

    public static void handle(BlockDataPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HoloRenderer.applyTag(packet.pos, packet.tag)));

        context.get().setPacketHandled(true);
    }

}
