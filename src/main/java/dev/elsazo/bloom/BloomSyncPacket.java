/*
 * Carries a bloom's position, level, owner name, whether the recipient owns it, and how many of
 * the next upgrade item they hold. write and read must keep the same field order. On receipt the
 * client opens StarbloomScreen with the message on the main thread.
 */
package dev.elsazo.bloom;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A starbloom's UI state and the viewer's upgrade-material count. */
public record BloomSyncPacket(BlockPos pos, int level, String owner, boolean isOwner, int itemCount) {
    public static void write(BloomSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.level);
        // The owner string is capped at 64 on both write and read, so the two limits must stay
        // equal.
        buf.m_130072_(msg.owner, 64);
        buf.writeBoolean(msg.isOwner);
        buf.m_130130_(msg.itemCount);
    }

    public static BloomSyncPacket read(FriendlyByteBuf buf) {
        return new BloomSyncPacket(buf.m_130135_(), buf.m_130242_(), buf.m_130136_(64), buf.readBoolean(), buf.m_130242_());
    }

    public String getOwner() {
        return this.owner;
    }

    public static void handle(BloomSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client screen class from being referenced on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> dev.elsazo.client.bloom.StarbloomScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }
}
