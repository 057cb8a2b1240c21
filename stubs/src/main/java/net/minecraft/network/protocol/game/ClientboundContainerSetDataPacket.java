// Stand-in for Minecraft's ClientboundContainerSetDataPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundContainerSetDataPacket {
}
