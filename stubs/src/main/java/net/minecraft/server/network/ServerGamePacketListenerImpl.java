// Stand-in for Minecraft's ServerGamePacketListenerImpl: plain, written from this mod's calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
