/*
 * Handles a client request about the StellarSword held in the main hand. A negative mode activates
 * the celestial art, and the sword's celestium flag is passed along. A non-negative mode selects
 * which art is stored on the stack. Nothing happens when there is no sender, when m_5833_ is true
 * for the sender, or when the held item is not a StellarSword.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.stellar.CelestialArtAbilities;
import dev.elsazo.stellar.StellarSword;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record CelestialArtPacket(int mode) {

    public static void encode(CelestialArtPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.mode);
    }

    public static CelestialArtPacket decode(FriendlyByteBuf buf) {
        return new CelestialArtPacket(buf.m_130242_());
    }

    public static void handle(CelestialArtPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null || p.m_5833_()) return;

            ItemStack stack = p.m_21205_();
            if (stack.m_41720_() instanceof StellarSword sword) {
                // A negative mode triggers the art, otherwise it selects one
                if (pkt.mode < 0) {
                    CelestialArtAbilities.activate(p, stack, sword.getMaterial().isCelestium());
                } else if (sword.getMaterial().isCelestium()) {
                    // Only celestium swords store a selection. The value is clamped to 0 or 1
                    // under "CelestialArt", so mode 5 stores 1.
                    stack.m_41784_().m_128405_("CelestialArt", Math.max(0, Math.min(1, pkt.mode)));
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
