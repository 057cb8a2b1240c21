// Stand-in for Forge's RegisterColorHandlersEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent {
    public enum Block {
        ;
    }
    public static class Item {
    }
}
