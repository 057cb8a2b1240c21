/*
 * Lets a player add or remove a name in a barracks block's name list. The name is written and read
 * with a limit of 40 on both sides. handle accepts the edit only when the sender's open menu is a
 * BarracksMenu for the same position and the block entity there is a BarracksBlockEntity the
 * sender owns. The add flag then picks addName or removeName.
 */
package dev.elsazo.stellar.guard;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: edit the barracks name list. Checked against the open Barracks menu and its owner. */
public record GuardNamePacket(BlockPos pos, boolean add, String name) {

    public static void encode(GuardNamePacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos());
        buf.writeBoolean(pkt.add());
        buf.m_130072_(pkt.name(), 40);
    }

    public static GuardNamePacket decode(FriendlyByteBuf buf) {
        return new GuardNamePacket(buf.m_130135_(), buf.readBoolean(), buf.m_130136_(40));
    }

    public static void handle(GuardNamePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A position that does not match the open menu's position is dropped without a reply.
            if (player == null || !(player.f_36096_ instanceof BarracksMenu menu)
                    || !menu.pos().equals(pkt.pos())) return;
            BlockEntity blockEntity = player.m_284548_().m_7702_(pkt.pos());
            if (!(blockEntity instanceof BarracksBlockEntity be) || !be.isOwner(player)) return;
            if (pkt.add()) be.addName(pkt.name());
            else be.removeName(pkt.name());
        });
        ctx.get().setPacketHandled(true);
    }
}
