// Stand-in for Minecraft's Property: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * No equals override, so properties compare by identity, unlike Minecraft's equality by name and
 * value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    /** getName */
    public String m_61708_() { return name; }
    /** getValueClass */
    public Class<T> m_61709_() { return clazz; }
    /** getPossibleValues */
    public abstract Collection<T> m_6908_();
    /** getName(value) */
    public abstract String m_6940_(T value);
    /** getValue(name) */
    public abstract Optional<T> m_6215_(String name);

    @Override public String toString() { return name; }
}
