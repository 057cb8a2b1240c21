// Stand-in for Minecraft's ClientboundSetTitleTextPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket {
}
