// Stand-in for Forge's AttackEntityEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent {
}
