// Stand-in for Minecraft's ClickEvent: plain, written from this mod's calls.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        ;
    }
}
