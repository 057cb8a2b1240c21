/*
 * Carries one marker's settings from the server to the client for the marker screen. open reads
 * the owner's army and creates the marker entry if it is missing. It then sends the player whether
 * the post is a sentry, its sentry count, the army's total marker count and whether the paid tier
 * is smart. decode must read the fields in the order encode writes them, and handle passes the
 * packet to MarkerScreen.receive only on the client.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.client.stellar.guard.MarkerScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: opens the marker screen for a post with its current settings. */
public record GuardMarkerPacket(BlockPos pos, boolean sentry, int sentries, int markers, boolean smart) {

    public static void open(ServerPlayer sp, BlockPos pos, UUID owner) {
        ArmyLedger.Army army = ArmyLedger.get(sp.f_8924_).of(owner);
        ArmyLedger.Marker m = army.markers.computeIfAbsent(pos.m_121878_(), k -> new ArmyLedger.Marker());
        boolean smart = GuardTier.of(army.paidTier.tier()).smart();
        // The markers count is taken after computeIfAbsent, so it includes an entry that open
        // itself just created.
        GuardNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new GuardMarkerPacket(pos, m.role == ArmyLedger.Role.SENTRY, m.sentries,
                        army.markers.size(), smart));
    }

    public static void encode(GuardMarkerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos()); buf.writeBoolean(pkt.sentry()); buf.m_130130_(pkt.sentries());
        buf.m_130130_(pkt.markers()); buf.writeBoolean(pkt.smart());
    }

    public static GuardMarkerPacket decode(FriendlyByteBuf buf) {
        return new GuardMarkerPacket(buf.m_130135_(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean());
    }

    public static void handle(GuardMarkerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client-only MarkerScreen reference from running on a dedicated
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> MarkerScreen.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
