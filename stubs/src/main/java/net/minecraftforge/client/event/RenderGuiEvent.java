// Stand-in for Forge's RenderGuiEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class RenderGuiEvent {
    public static class Post {
    }
}
