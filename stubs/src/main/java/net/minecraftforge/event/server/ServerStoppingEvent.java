// Stand-in for Forge's ServerStoppingEvent: plain, written from this mod's calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
