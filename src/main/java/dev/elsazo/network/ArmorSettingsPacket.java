/*
 * Builds and carries the armor-suit settings snapshot from server to client. open() collects which
 * stellar pieces the player wears into a bitmask, reads the enabled flags and flight values from
 * ArmorSettings, and sends the packet to that one player. encode and decode move the four fields
 * in a fixed order, and handle passes the decoded packet to ArmorSettingsScreen on the client's
 * main thread.
 */
package dev.elsazo.network;

import dev.elsazo.client.stellar.ArmorSettingsScreen;
import dev.elsazo.stellar.ArmorSettings;
import dev.elsazo.stellar.StellarArmorItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server pushes the wearer's armor-suit settings and worn-slot flags to the settings screen. */
public record ArmorSettingsPacket(int enabled, float flight, int worn, float maxFlight) {

    /** Open the screen for this player server-side: collect worn flags + current
     *  settings. No-op if none of the stellar pieces is worn. */
    public static void open(ServerPlayer sp) {
        // Each worn piece adds its bits: head sets both 1 and 2, chest 4, legs 8, feet 16, so a
        // helmet plus boots gives 1|2|16 = 19.
        int worn = 0;
        if (StellarArmorItem.isWearing(sp, EquipmentSlot.HEAD, null))  worn |= 1 | 2;
        if (StellarArmorItem.isWearing(sp, EquipmentSlot.CHEST, null)) worn |= 4;
        if (StellarArmorItem.isWearing(sp, EquipmentSlot.LEGS, null))  worn |= 8;
        if (StellarArmorItem.isWearing(sp, EquipmentSlot.FEET, null))  worn |= 16;
        // With no piece worn the mask stays 0 and nothing is sent, so the screen gets no update.
        if (worn == 0) return;
        ArmorSettings.Values v = ArmorSettings.of(sp);
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new ArmorSettingsPacket(v.enabled(), ArmorSettings.flight(sp), worn,
                        ArmorSettings.maxFlight(sp)));
    }

    public static void encode(ArmorSettingsPacket p, FriendlyByteBuf b) {
        // Field order here must match decode exactly: enabled, flight, worn, maxFlight.
        b.m_130130_(p.enabled); b.writeFloat(p.flight); b.m_130130_(p.worn); b.writeFloat(p.maxFlight);
    }
    public static ArmorSettingsPacket decode(FriendlyByteBuf b) {
        return new ArmorSettingsPacket(b.m_130242_(), b.readFloat(), b.m_130242_(), b.readFloat());
    }
    public static void handle(ArmorSettingsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the screen update onto the main thread, and the DistExecutor guard
        // keeps the client-only screen class from being touched on a server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArmorSettingsScreen.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
