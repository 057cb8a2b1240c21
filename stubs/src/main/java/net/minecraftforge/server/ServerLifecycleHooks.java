// Stand-in for Forge's ServerLifecycleHooks: plain, written from this mod's calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
    private static volatile net.minecraft.server.MinecraftServer currentServer;

    public static net.minecraft.server.MinecraftServer getCurrentServer() { return currentServer; }

    /** Set when a server starts (the stand-in server does this as it is made) and cleared when it stops. */
    public static void setCurrentServer(net.minecraft.server.MinecraftServer server) { currentServer = server; }
}
