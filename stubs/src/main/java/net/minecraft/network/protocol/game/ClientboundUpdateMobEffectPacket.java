// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket {
}
