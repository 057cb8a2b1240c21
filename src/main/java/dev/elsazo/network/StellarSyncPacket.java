/*
 * Sends a contract display state for one hand from the server to the client, which opens
 * ContractScreen with it on the main thread. Every string uses the call without an explicit bound,
 * and write and read follow the nine fields in declaration order.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.client.stellar.ContractScreen;

public record StellarSyncPacket(InteractionHand hand, boolean active, String title, String subtitle, String detail,
        String footer, boolean locked, String label, boolean visible) {

    /**
     * Shorter form that leaves visible false.
     */
    public StellarSyncPacket(InteractionHand hand, boolean active, String title, String subtitle, String detail,
            String footer, boolean locked, String label) {
        this(hand, active, title, subtitle, detail, footer, locked, label, false);
    }

    /**
     * Unlike the shorter constructor, this sets visible true, with the main hand, inactive,
     * unlocked, "0" for title and subtitle and empty text for the rest.
     */
    public static StellarSyncPacket createDefault() {
        return new StellarSyncPacket(InteractionHand.MAIN_HAND, false, "0", "0", "", "", false, "", true);
    }

    public static void write(StellarSyncPacket packet, FriendlyByteBuf buffer) {
        // The hand goes first as an enum, matched by m_130066_ with InteractionHand.class in read.
        buffer.m_130068_(packet.hand);
        buffer.writeBoolean(packet.active);
        buffer.m_130070_(packet.title);
        buffer.m_130070_(packet.subtitle);
        buffer.m_130070_(packet.detail);
        buffer.m_130070_(packet.footer);
        buffer.writeBoolean(packet.locked);
        buffer.m_130070_(packet.label);
        buffer.writeBoolean(packet.visible);
    }

    public static StellarSyncPacket read(FriendlyByteBuf buffer) {
        return new StellarSyncPacket(
                buffer.m_130066_(InteractionHand.class),
                buffer.readBoolean(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readBoolean(),
                buffer.m_130277_(),
                buffer.readBoolean());
    }

    public static void handle(StellarSyncPacket packet, Supplier<NetworkEvent.Context> context) {
        // The client-only gate keeps ContractScreen from being loaded on a dedicated server.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ContractScreen.open(packet)));

        context.get().setPacketHandled(true);
    }

}
