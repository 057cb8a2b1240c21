// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket {
}
