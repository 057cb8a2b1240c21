// Stand-in for Forge's NetworkHooks: plain, written from this mod's calls.
package net.minecraftforge.network;

public class NetworkHooks {
}
