// Stand-in for Forge's EntityItemPickupEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.player;

public class EntityItemPickupEvent {
}
