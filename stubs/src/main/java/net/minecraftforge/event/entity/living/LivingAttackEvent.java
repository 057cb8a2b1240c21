// Stand-in for Forge's LivingAttackEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent {
}
