// Stand-in for Minecraft's EnumProperty: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz) { super(name, clazz); }

    /** create */
    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }

    @Override public Collection<T> m_6908_() { return Arrays.asList(m_61709_().getEnumConstants()); }
    /**
     * Uses the lower-cased constant name, where Minecraft uses each constant's serialized name.
     */
    @Override public String m_6940_(T v) { return v.name().toLowerCase(Locale.ROOT); }
    @Override public Optional<T> m_6215_(String s) { return m_6908_().stream().filter(v -> m_6940_(v).equals(s)).findFirst(); }
}
