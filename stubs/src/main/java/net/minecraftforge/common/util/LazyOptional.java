// Stand-in for Forge's LazyOptional: plain, written from this mod's calls.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
