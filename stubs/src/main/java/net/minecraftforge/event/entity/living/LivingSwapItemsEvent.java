// Stand-in for Forge's LivingSwapItemsEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingSwapItemsEvent {
    public static class Hands {
    }
}
