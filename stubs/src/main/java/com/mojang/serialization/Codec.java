// Stand-in for DataFixerUpper's Codec: plain, written from this mod's calls.
package com.mojang.serialization;

public class Codec<T> {
}
