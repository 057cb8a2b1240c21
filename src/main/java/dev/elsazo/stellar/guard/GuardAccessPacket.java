/*
 * A client-to-server request that adds or removes a name on the barracks at a given position.
 * encode and decode must write and read the position, flag and name in the same order, with the
 * same bound of 40 for the name on both sides. handle runs on the main thread. It changes the
 * barracks only when the sender still has a GuardMenu open for that exact position and owns the
 * barracks block entity there.
 */
package dev.elsazo.stellar.guard;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public record GuardAccessPacket(BlockPos pos, boolean adding, String name) {

    public static void encode(GuardAccessPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeBoolean(msg.adding);
        buf.m_130072_(msg.name, 40);
    }

    public static GuardAccessPacket decode(FriendlyByteBuf buf) {
        return new GuardAccessPacket(buf.m_130135_(), buf.readBoolean(), buf.m_130136_(40));
    }

    public static void handle(GuardAccessPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The sender's current menu must be a GuardMenu whose position equals the packet's
            // position, so a request naming any other block is dropped silently.
            if (player == null || !(player.f_36096_ instanceof GuardMenu menu)
                    || !menu.getPos().equals(msg.pos)) return;
            // The owner check is a second gate. Holding the right menu is not enough if the block
            // there is no longer the sender's barracks.
            if (player.m_284548_().m_7702_(msg.pos) instanceof BarracksBlockEntity barracks
                    && barracks.isOwner((Player) player)) {
                if (msg.adding) barracks.addName(msg.name);
                else barracks.removeName(msg.name);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
