// Stand-in for Forge's IForgeMenuType: plain, written from this mod's calls.
package net.minecraftforge.common.extensions;

public class IForgeMenuType {
}
