// Stand-in for Forge's LivingDropsEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent {
}
