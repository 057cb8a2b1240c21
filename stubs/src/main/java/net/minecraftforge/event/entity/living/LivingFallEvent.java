// Stand-in for Forge's LivingFallEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent {
}
