// Stand-in for Forge's ServerStoppedEvent: plain, written from this mod's calls.
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
