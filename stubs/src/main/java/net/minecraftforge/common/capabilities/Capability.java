// Stand-in for Forge's Capability: plain, written from this mod's calls.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
