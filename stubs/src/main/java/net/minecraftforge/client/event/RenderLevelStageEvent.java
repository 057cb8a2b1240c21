// Stand-in for Forge's RenderLevelStageEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
    public enum Stage {
        ;
    }
}
