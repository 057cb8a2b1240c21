// Stand-in for DataFixerUpper's Pair: plain, written from this mod's calls.
package com.mojang.datafixers.util;

public class Pair<T, U> {
    private final T first;
    private final U second;
    public Pair(T first, U second) { this.first = first; this.second = second; }
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
    public T getFirst() { return first; }
    public U getSecond() { return second; }
    @Override public boolean equals(Object o) { return o instanceof Pair<?, ?> p && java.util.Objects.equals(p.first, first) && java.util.Objects.equals(p.second, second); }
    @Override public int hashCode() { return java.util.Objects.hash(first, second); }
    @Override public String toString() { return "(" + first + ", " + second + ")"; }
}
