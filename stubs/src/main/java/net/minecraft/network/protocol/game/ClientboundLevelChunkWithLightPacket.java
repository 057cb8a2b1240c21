// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket {
}
