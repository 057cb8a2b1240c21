// Stand-in for Minecraft's MinecraftServer: plain, written from this mod's calls.
package net.minecraft.server;

public class MinecraftServer {
}
