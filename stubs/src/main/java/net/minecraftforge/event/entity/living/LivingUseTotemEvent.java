// Stand-in for Forge's LivingUseTotemEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingUseTotemEvent {
}
