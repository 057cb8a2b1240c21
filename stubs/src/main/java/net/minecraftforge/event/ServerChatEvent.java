// Stand-in for Forge's ServerChatEvent: plain, written from this mod's calls.
package net.minecraftforge.event;

public class ServerChatEvent {
}
