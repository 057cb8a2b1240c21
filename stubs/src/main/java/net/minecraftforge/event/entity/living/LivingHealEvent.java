// Stand-in for Forge's LivingHealEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingHealEvent {
}
