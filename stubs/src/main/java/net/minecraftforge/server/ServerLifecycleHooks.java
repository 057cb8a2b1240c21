// Stand-in for Forge's ServerLifecycleHooks: plain, written from this mod's calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
