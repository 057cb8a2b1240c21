// Stand-in for Minecraft's IdMap: plain, written from this mod's calls.
package net.minecraft.core;

import org.jetbrains.annotations.Nullable;

/** Values numbered by id. */
public interface IdMap<T> extends Iterable<T> {
    /** getId: -1 for an unknown value */
    int m_7447_(T value);

    /** byId */
    @Nullable
    T m_7942_(int id);

    /** size */
    int m_13562_();
}
