// Stand-in for Forge's ClientPlayerNetworkEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
