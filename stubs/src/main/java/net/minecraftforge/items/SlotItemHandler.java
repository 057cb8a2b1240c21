// Stand-in for Forge's SlotItemHandler: plain, written from this mod's calls.
package net.minecraftforge.items;

public class SlotItemHandler {
}
