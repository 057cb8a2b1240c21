// Stand-in for Forge's EntityTravelToDimensionEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

public class EntityTravelToDimensionEvent {
}
