// Stand-in for Minecraft's ServerLevel: plain, written from this mod's calls.
package net.minecraft.server.level;

public class ServerLevel {
}
