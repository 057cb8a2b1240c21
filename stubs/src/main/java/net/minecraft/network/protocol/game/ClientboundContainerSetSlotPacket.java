// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundContainerSetSlotPacket {
}
