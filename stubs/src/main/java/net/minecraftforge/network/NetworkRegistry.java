// Stand-in for Forge's NetworkRegistry: plain, written from this mod's calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
