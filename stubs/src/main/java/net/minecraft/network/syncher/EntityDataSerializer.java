// Stand-in for Minecraft's EntityDataSerializer: plain, written from this mod's calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** copy */
    default T m_7020_(T value) { return value; }
}
