// Stand-in for Forge's ICapabilityProvider: plain, written from this mod's calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilityProvider {
}
