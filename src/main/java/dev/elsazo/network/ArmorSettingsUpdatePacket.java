/*
 * Carries a client's request for the suit settings, or a change to its enabled flags and flight
 * value, to the server. handle saves the change unless it is a bare request, then calls
 * ArmorSettingsPacket.open so the client gets the current state back.
 */
package dev.elsazo.network;

import dev.elsazo.stellar.ArmorSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client requests or updates the suit settings; server saves + resyncs. */
public record ArmorSettingsUpdatePacket(boolean request, int enabled, float flight) {

    /**
     * A pure request: the zero enabled and flight values are never saved, because handle skips set
     * when request is true.
     */
    public static ArmorSettingsUpdatePacket open() {
        return new ArmorSettingsUpdatePacket(true, 0, 0f);
    }

    public static void encode(ArmorSettingsUpdatePacket p, FriendlyByteBuf b) {
        b.writeBoolean(p.request); b.m_130130_(p.enabled); b.writeFloat(p.flight);
    }
    public static ArmorSettingsUpdatePacket decode(FriendlyByteBuf b) {
        return new ArmorSettingsUpdatePacket(b.readBoolean(), b.m_130242_(), b.readFloat());
    }
    public static void handle(ArmorSettingsUpdatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Without a sending player there is no one to save for or reply to.
            if (sp == null) return;
            if (!pkt.request) ArmorSettings.set(sp, pkt.enabled, pkt.flight); // save first
            ArmorSettingsPacket.open(sp); // always (re)send state to the screen
        });
        ctx.get().setPacketHandled(true);
    }
}
