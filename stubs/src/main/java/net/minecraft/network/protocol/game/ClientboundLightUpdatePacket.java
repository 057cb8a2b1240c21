// Stand-in for Minecraft's ClientboundLightUpdatePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundLightUpdatePacket {
}
