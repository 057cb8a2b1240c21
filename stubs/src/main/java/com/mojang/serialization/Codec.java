// Stand-in for DataFixerUpper's Codec: plain, written from this mod's calls.
package com.mojang.serialization;

/** Turns values into a data format and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
