// Stand-in for Forge's LogicalSide: plain, written from this mod's calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() { return this == SERVER; }
    public boolean isClient() { return this == CLIENT; }
}
