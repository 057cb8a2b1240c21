// Stand-in for Forge's RenderLivingEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class RenderLivingEvent {
    public static class Pre<T, U> {
    }
}
