// Stand-in for Minecraft's ClientboundSetExperiencePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetExperiencePacket {
}
