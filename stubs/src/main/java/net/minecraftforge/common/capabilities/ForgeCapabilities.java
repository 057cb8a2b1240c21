// Stand-in for Forge's ForgeCapabilities: plain, written from this mod's calls.
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
