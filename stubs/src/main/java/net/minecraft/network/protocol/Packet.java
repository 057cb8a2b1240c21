// Stand-in for Minecraft's Packet: plain, written from this mod's calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
