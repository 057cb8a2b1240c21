/*
 * Server-to-client request for a screen shake with a strength, a duration in ticks and a color.
 * handle gives these values to ScreenShake.shake on the client main thread.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TimedEffectPacket(float strength, int durationTicks, int color) {

    public static void encode(TimedEffectPacket pkt, FriendlyByteBuf buf) {
        buf.writeFloat(pkt.strength);
        buf.m_130130_(pkt.durationTicks);
        buf.m_130130_(pkt.color);
    }

    public static TimedEffectPacket decode(FriendlyByteBuf buf) {
        return new TimedEffectPacket(buf.readFloat(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The three values arrive unchecked, and the call runs only on the client dist.
     */
    public static void handle(TimedEffectPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.ScreenShake.shake(pkt.strength, pkt.durationTicks, pkt.color)));
        ctx.get().setPacketHandled(true);
    }
}
