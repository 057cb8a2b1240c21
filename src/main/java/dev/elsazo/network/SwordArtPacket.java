/*
 * Takes a sword-art request from a client and applies it to the sender's main-hand stellar sword
 * on the server thread. A negative value casts that sword's art, and any other value is stored as
 * the celestial-art choice, but only on celestium swords.
 */
package dev.elsazo.network;

import dev.elsazo.stellar.StellarSwordItem;
import dev.elsazo.stellar.SwordArts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: a negative value casts the held stellar sword's art; otherwise it selects
 * the celestial art on a celestium sword.
 */
public record SwordArtPacket(int select) {

    public static void encode(SwordArtPacket pkt, FriendlyByteBuf buf) { buf.m_130130_(pkt.select); }

    public static SwordArtPacket decode(FriendlyByteBuf buf) { return new SwordArtPacket(buf.m_130242_()); }

    public static void handle(SwordArtPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            var sp = ctx.get().getSender();
            // Drops the request when no sender is attached or when the m_5833_ check is true.
            if (sp == null || sp.m_5833_()) return;
            ItemStack held = sp.m_21205_();
            // Nothing happens unless the held item is a StellarSwordItem.
            if (!(held.m_41720_() instanceof StellarSwordItem sword)) return;
            // The celestium flag is passed on so cast can tell the two tiers apart.
            if (pkt.select < 0) SwordArts.cast(sp, held, sword.tier().isCelestium());
            else if (sword.tier().isCelestium()) {
                // Clamps to 0 or 1, so 5 stores 1. A non-negative value sent while holding a
                // non-celestium sword is ignored.
                held.m_41784_().m_128405_("CelestialArt", Math.max(0, Math.min(1, pkt.select)));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
