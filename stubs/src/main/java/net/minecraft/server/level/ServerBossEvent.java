// Stand-in for Minecraft's ServerBossEvent: plain, written from this mod's calls.
package net.minecraft.server.level;

public class ServerBossEvent {
}
