// Stand-in for Forge's IItemHandler: plain, written from this mod's calls.
package net.minecraftforge.items;

public interface IItemHandler {
}
