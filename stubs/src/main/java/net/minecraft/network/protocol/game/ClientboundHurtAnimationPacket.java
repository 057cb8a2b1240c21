// Stand-in for Minecraft's ClientboundHurtAnimationPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundHurtAnimationPacket {
}
