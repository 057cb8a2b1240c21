// Stand-in for Forge's ItemTossEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent {
}
