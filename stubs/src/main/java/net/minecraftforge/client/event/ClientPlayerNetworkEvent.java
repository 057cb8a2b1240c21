// Stand-in for Forge's ClientPlayerNetworkEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
