// Stand-in for Minecraft's HolderSet: plain, written from this mod's calls.
package net.minecraft.core;

public interface HolderSet<T> extends Iterable<Holder<T>> {
}
