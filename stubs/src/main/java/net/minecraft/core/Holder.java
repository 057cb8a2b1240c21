// Stand-in for Minecraft's Holder: plain, written from this mod's calls.
package net.minecraft.core;

public class Holder<T> {
    public static class Reference {
    }
}
