// Stand-in for DataFixerUpper's Pair: plain, written from this mod's calls.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
