// Stand-in for Minecraft's ClientboundBlockUpdatePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
}
