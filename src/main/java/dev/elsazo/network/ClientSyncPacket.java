/*
 * Carries one session state from the server to the client HUD; handle hands the decoded record to
 * HudOverlay.updateSession on the client's main thread. write and read process the nine fields in
 * declaration order, and the two strings use the bound 64 on both ends.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.client.HudOverlay;

public record ClientSyncPacket(int index, String title, int count, long start, long end, int slot, String tag, int rank,
        boolean active) {
    public static void write(ClientSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.index);
        buffer.m_130072_(packet.title, 64);
        buffer.m_130130_(packet.count);
        // start and end use a different write call from the int fields, paired with m_130258_ in
        // read; changing either side alone would misalign every later field.
        buffer.m_130103_(packet.start);
        buffer.m_130103_(packet.end);
        buffer.m_130130_(packet.slot);
        buffer.m_130072_(packet.tag, 64);
        buffer.m_130130_(packet.rank);
        buffer.writeBoolean(packet.active);
    }

    public static ClientSyncPacket read(FriendlyByteBuf buffer) {
        return new ClientSyncPacket(
                buffer.m_130242_(),
                buffer.m_130136_(64),
                buffer.m_130242_(),
                buffer.m_130258_(),
                buffer.m_130258_(),
                buffer.m_130242_(),
                buffer.m_130136_(64),
                buffer.m_130242_(),
                buffer.readBoolean());
    }

    public static void handle(ClientSyncPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HudOverlay.updateSession(packet)));

        context.get().setPacketHandled(true);
    }

}
