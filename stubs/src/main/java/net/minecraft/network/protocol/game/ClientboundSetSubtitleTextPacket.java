// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket {
}
