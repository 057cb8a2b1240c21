// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
