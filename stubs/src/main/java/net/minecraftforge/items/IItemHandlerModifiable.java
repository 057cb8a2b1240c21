// Stand-in for Forge's IItemHandlerModifiable: plain, written from this mod's calls.
package net.minecraftforge.items;

public class IItemHandlerModifiable {
}
