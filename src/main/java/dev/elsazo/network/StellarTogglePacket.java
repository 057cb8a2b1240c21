package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.stellar.PlayerArmor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StellarTogglePacket(boolean enabled, int slot, float amount) {

    public static StellarTogglePacket defaults() {
        return new StellarTogglePacket(true, 0, 0f);
    }

    public static void encode(StellarTogglePacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.enabled);
        buf.m_130130_(pkt.slot);
        buf.writeFloat(pkt.amount);
    }

    public static StellarTogglePacket decode(FriendlyByteBuf buf) {
        return new StellarTogglePacket(buf.readBoolean(), buf.m_130242_(), buf.readFloat());
    }

    public static void handle(StellarTogglePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            
            if (!pkt.enabled) {
                if (pkt.slot < 0 || !Float.isFinite(pkt.amount)) return;
                PlayerArmor.applyArmor(p, pkt.slot, pkt.amount);
            }
            ArmorStatePacket.syncArmor(p);
        });
        ctx.get().setPacketHandled(true);
    }

    public boolean isEnabled() { return enabled; }
    public int getSlot() { return slot; }
    public float getAmount() { return amount; }
}
