/*
 * Carries stellar armor state from the server to a single client. syncArmor builds a mask from the
 * stellar pieces worn, then reads the stored flags, flight speed and boots bonus from PlayerArmor
 * and sends them to that player only. On the client, handle passes the packet to
 * ArmorSettingsScreen.openOrUpdate. encode and decode must keep the same field order, flags,
 * flight, slotMask, maxFlight, with each read matching its write.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.stellar.PlayerArmor;
import dev.elsazo.stellar.StellarArmorItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record ArmorStatePacket(int flags, float flight, int slotMask, float maxFlight) {

    public static void syncArmor(ServerPlayer player) {
        // Each worn piece ORs its flags into the mask. For example, a helmet and boots give
        // FLAG_NIGHT_VISION | FLAG_AIR | FLAG_FLIGHT.
        int mask = 0;

        if (StellarArmorItem.isWearingPiece(player, EquipmentSlot.HEAD, null)) mask |= PlayerArmor.FLAG_NIGHT_VISION | PlayerArmor.FLAG_AIR;
        if (StellarArmorItem.isWearingPiece(player, EquipmentSlot.CHEST, null)) mask |= PlayerArmor.FLAG_SHIELD;
        if (StellarArmorItem.isWearingPiece(player, EquipmentSlot.LEGS, null)) mask |= PlayerArmor.FLAG_FIRE;
        if (StellarArmorItem.isWearingPiece(player, EquipmentSlot.FEET, null)) mask |= PlayerArmor.FLAG_FLIGHT;

        // A player wearing none of the four pieces is sent nothing at all.
        if (mask == 0) return;

        PlayerArmor.ArmorState s = PlayerArmor.getArmorState(player);
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ArmorStatePacket(s.flags(),
                        PlayerArmor.getFlightSpeed(player),
                        mask,
                        PlayerArmor.getBootsBonus(player))
        );
    }

    public static void encode(ArmorStatePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.flags);
        buf.writeFloat(pkt.flight);
        buf.m_130130_(pkt.slotMask);
        buf.writeFloat(pkt.maxFlight);
    }

    public static ArmorStatePacket decode(FriendlyByteBuf buf) {
        return new ArmorStatePacket(
                buf.m_130242_(),
                buf.readFloat(),
                buf.m_130242_(),
                buf.readFloat()
        );
    }

    /**
     * The work is queued onto the main thread. unsafeRunWhenOn keeps the client screen call from
     * running on a dedicated server.
     */
    public static void handle(ArmorStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> dev.elsazo.client.stellar.ArmorSettingsScreen.openOrUpdate(pkt)));
        ctx.get().setPacketHandled(true);
    }

    public int getFlags() { return flags; }
}
