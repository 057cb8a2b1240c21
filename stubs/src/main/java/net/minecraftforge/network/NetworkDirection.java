// Stand-in for Forge's NetworkDirection: plain, written from this mod's calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    ;
}
