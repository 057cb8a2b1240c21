// Stand-in for Minecraft's HoverEvent: plain, written from this mod's calls.
package net.minecraft.network.chat;

public class HoverEvent {
    public enum Action {
        ;
    }
}
