// Stand-in for Minecraft's ClientboundSetEquipmentPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEquipmentPacket {
}
