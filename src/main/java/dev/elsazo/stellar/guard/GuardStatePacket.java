package dev.elsazo.stellar.guard;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Carries the state of one guard post from the server to its owner's client: the position, whether
 * the marker is a sentry, the sentry count, the number of markers in the army and whether the paid
 * tier is smart. sync builds the packet from ArmyData. handle opens MarkerScreen with it on the
 * client.
 */
public record GuardStatePacket(
        BlockPos pos,
        boolean sentry,
        int sentries,
        int postCount,
        boolean smart
) {
    /**
     * getOrCreate and computeIfAbsent may add an army or marker as a side effect; this method does
     * not mark the data dirty.
     */
    public static void sync(ServerPlayer player, BlockPos pos, UUID owner) {
        ArmyData.Army army = ArmyData.get(player.f_8924_).getOrCreate(owner);
        ArmyData.Marker marker = army.markers.computeIfAbsent(pos.m_121878_(), k -> new ArmyData.Marker());
        boolean smart = GuardTier.of(army.paidTier.tier()).smart();
        GuardNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuardStatePacket(pos, marker.role == ArmyData.GuardRole.SENTRY, marker.sentries, army.markers.size(), smart));
    }

    public static void encode(GuardStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeBoolean(msg.sentry);
        // Fields are read back in exactly this order by decode below.
        buf.m_130130_(msg.sentries);
        buf.m_130130_(msg.postCount);
        buf.writeBoolean(msg.smart);
    }

    public static GuardStatePacket decode(FriendlyByteBuf buf) {
        return new GuardStatePacket(buf.m_130135_(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(GuardStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor limits the screen call to the client, so a dedicated server never runs the
        // MarkerScreen code.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.stellar.guard.MarkerScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }
}
