// Stand-in for Forge's InputEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class Key {
    }
}
