/*
 * Client-to-server request that either stashes the ultima item or sets its mode. handle needs a
 * sender whose main-hand item UltimaManager.isGenuineHeld accepts. A mode of MODE_RESET calls
 * stashToChest. Any other mode is clamped, stored as "UltimaMode" on the stack and in the
 * SoulLedger loaded from the server, and followed by a sound whose pitch rises with the mode.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.UltimaManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record UltimaModePacket(int mode) {

    public static final int MODE_RESET = -1;

    public static void encode(UltimaModePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.mode);
    }

    public static UltimaModePacket decode(FriendlyByteBuf buf) {
        return new UltimaModePacket(buf.m_130242_());
    }

    public static void handle(UltimaModePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) {
                return;
            }

            ItemStack held = p.m_21205_();
            if (!UltimaManager.isGenuineHeld(p, held)) {
                return;
            }

            // Only exactly -1 resets, and that path ends without any mode change or sound.
            if (pkt.mode == MODE_RESET) {
                UltimaManager.stashToChest(p);
                return;
            }

            // Any other value is clamped into 0..2, so -5 becomes 0 and 9 becomes 2.
            int safe = Math.max(0, Math.min(2, pkt.mode));

            p.m_5810_();

            held.m_41784_().m_128405_("UltimaMode", safe);
            // The ledger keeps the same clamped mode as the stack, and m_77762_ is called only
            // after the field is set.
            SoulLedger ledger = SoulLedger.load(p.f_8924_);
            ledger.mode = safe;
            ledger.m_77762_();

            // The pitch is 0.6, 0.9 or 1.2 for modes 0, 1 and 2.
            float pitch = 0.6f + safe * 0.3f;
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12376_, SoundSource.PLAYERS, 0.8f, pitch);
        });
        ctx.get().setPacketHandled(true);
    }

    public int getMode() { return mode; }
}
