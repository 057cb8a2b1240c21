// Stand-in for Minecraft's ClientGamePacketListener: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
