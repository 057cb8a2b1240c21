// Stand-in for Minecraft's Connection: plain, written from this mod's calls.
package net.minecraft.network;

public class Connection {
}
