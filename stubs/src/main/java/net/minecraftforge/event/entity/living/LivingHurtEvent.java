// Stand-in for Forge's LivingHurtEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent {
}
