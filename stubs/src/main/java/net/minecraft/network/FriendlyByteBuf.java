// Stand-in for Minecraft's FriendlyByteBuf: plain, written from this mod's calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
