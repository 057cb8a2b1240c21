// Stand-in for Minecraft's PacketSendListener: plain, written from this mod's calls.
package net.minecraft.network;

public class PacketSendListener {
}
