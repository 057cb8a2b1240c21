// Stand-in for Minecraft's ClientboundSoundPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
