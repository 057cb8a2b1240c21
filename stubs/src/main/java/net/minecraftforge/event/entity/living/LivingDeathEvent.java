// Stand-in for Forge's LivingDeathEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent {
}
