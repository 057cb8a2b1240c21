// Stand-in for Forge's NetworkEvent: plain, written from this mod's calls.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
