/*
 * Client-to-server armor settings message. When request is true it only asks for the current
 * state. Otherwise it first applies the sent flags and flight speed through
 * PlayerArmor.applyArmor. In both cases the server replies through ArmorStatePacket.syncArmor.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.stellar.PlayerArmor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StellarTogglePacket(boolean request, int flags, float flight) {

    /**
     * Builds a plain state request whose zeroed flags and flight are never read, because request
     * is true.
     */
    public static StellarTogglePacket defaults() {
        return new StellarTogglePacket(true, 0, 0f);
    }

    public static void encode(StellarTogglePacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.request);
        buf.m_130130_(pkt.flags);
        buf.writeFloat(pkt.flight);
    }

    public static StellarTogglePacket decode(FriendlyByteBuf buf) {
        return new StellarTogglePacket(buf.readBoolean(), buf.m_130242_(), buf.readFloat());
    }

    public static void handle(StellarTogglePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            
            if (!pkt.request) {
                // Negative flags and NaN or infinite flight end the task before applyArmor.
                // Because of the return, the reply sync is skipped as well.
                if (pkt.flags < 0 || !Float.isFinite(pkt.flight)) return;
                PlayerArmor.applyArmor(p, pkt.flags, pkt.flight);
            }
            ArmorStatePacket.syncArmor(p);
        });
        ctx.get().setPacketHandled(true);
    }

    public boolean isRequest() { return request; }
    public int getFlags() { return flags; }
    public float getFlight() { return flight; }
}
