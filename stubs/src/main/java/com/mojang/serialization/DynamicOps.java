// Stand-in for DataFixerUpper's DynamicOps: plain, written from this mod's calls.
package com.mojang.serialization;

/** A data format codecs read and write (NBT here). */
public interface DynamicOps<T> {
}
