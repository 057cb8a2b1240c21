// Stand-in for Forge's ItemStackHandler: plain, written from this mod's calls.
package net.minecraftforge.items;

public class ItemStackHandler {
}
