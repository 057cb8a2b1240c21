// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSectionBlocksUpdatePacket {
}
