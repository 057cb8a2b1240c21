// Stand-in for Forge's EntityRenderersEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
    public static class AddLayers {
    }
    public static class RegisterRenderers {
    }
}
