/*
 * Sets up the "elsazo:guards" network channel and registers its packet types with their encoders,
 * decoders and main-thread handlers. It also offers helpers to send a SyncPacket to players near
 * its first point and to send any packet from the client to the server. registerMessages must run
 * before any packet is sent, and it must register in the same order on both sides.
 */
package dev.elsazo.stellar.guard;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import dev.elsazo.stellar.guard.mega.MegaPacket;

public final class GuardNetwork {

    /**
     * Both acceptance checks are PROTOCOL_VERSION::equals, so client and server connect on this
     * channel only when both report exactly "3".
     */
    private static final String PROTOCOL_VERSION = "3";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("elsazo", "guards"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private GuardNetwork() {}

    public static void registerMessages() {
        // Message ids come from this counter in registration order. Inserting or reordering a
        // registration shifts every later id.
        int id = 0;
        CHANNEL.messageBuilder(SyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncPacket::write).decoder(SyncPacket::read)
                .consumerMainThread(SyncPacket::handle).add();
        CHANNEL.messageBuilder(GuardAccessPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GuardAccessPacket::encode).decoder(GuardAccessPacket::decode)
                .consumerMainThread(GuardAccessPacket::handle).add();
        CHANNEL.messageBuilder(GuardStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuardStatePacket::encode).decoder(GuardStatePacket::decode)
                .consumerMainThread(GuardStatePacket::handle).add();
        CHANNEL.messageBuilder(GuardActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GuardActionPacket::encode).decoder(GuardActionPacket::decode)
                .consumerMainThread(GuardActionPacket::handle).add();
        CHANNEL.messageBuilder(MegaPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MegaPacket::encode)
                .decoder(MegaPacket::decode)
                .consumerMainThread(MegaPacket::handle).add();
    }

    public static void sendToNearby(ServerLevel level, SyncPacket pkt) {
        for (ServerPlayer player : level.m_6907_()) {
            // This compares squared distance with 64 * 64 = 4096, which means within 64 blocks of
            // the packet's (x1, y1, z1). Other players in the level get nothing.
            if (player.m_20275_(pkt.x1(), pkt.y1(), pkt.z1()) < 64 * 64) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
            }
        }
    }

    public static void sendToServer(Object pkt) {
        CHANNEL.sendToServer(pkt);
    }
}
