// Stand-in for Forge's TierSortingRegistry: plain, written from this mod's calls.
package net.minecraftforge.common;

public class TierSortingRegistry {
}
