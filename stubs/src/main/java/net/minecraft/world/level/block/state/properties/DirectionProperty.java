// Stand-in for Minecraft's DirectionProperty: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Direction;

/**
 * Extends Property directly, unlike Minecraft's DirectionProperty, which extends EnumProperty, so
 * instanceof EnumProperty is false here.
 */
public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, Collection<Direction> values) { super(name, Direction.class); this.values = new ArrayList<>(values); }

    /** create */
    public static DirectionProperty m_156949_(String name, Direction... values) { return new DirectionProperty(name, Arrays.asList(values)); }
    /** create(name, filter) */
    public static DirectionProperty m_61546_(String name, Predicate<Direction> filter) { return new DirectionProperty(name, Arrays.stream(Direction.values()).filter(filter).toList()); }
    /** create(name, collection) */
    public static DirectionProperty m_61549_(String name, Collection<Direction> values) { return new DirectionProperty(name, values); }

    @Override public Collection<Direction> m_6908_() { return values; }
    @Override public String m_6940_(Direction v) { return v.m_122433_(); }
    @Override public Optional<Direction> m_6215_(String s) { return values.stream().filter(d -> d.m_122433_().equals(s)).findFirst(); }
}
