// Stand-in for DataFixerUpper's Either: plain, written from this mod's calls.
package com.mojang.datafixers.util;

public class Either<T, U> {
}
