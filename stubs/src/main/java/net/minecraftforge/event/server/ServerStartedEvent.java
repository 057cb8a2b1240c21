// Stand-in for Forge's ServerStartedEvent: plain, written from this mod's calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
