// Stand-in for Minecraft's IntegerProperty: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();
    /** min */
    public final int f_223000_;
    /** max */
    public final int f_223001_;

    /**
     * No bounds check here, where Minecraft throws when min is negative or max is not above min.
     */
    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        this.f_223000_ = min;
        this.f_223001_ = max;
        for (int i = min; i <= max; i++) values.add(i);
    }

    /** create */
    public static IntegerProperty m_61631_(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override public Collection<Integer> m_6908_() { return values; }
    @Override public String m_6940_(Integer v) { return v.toString(); }
    @Override public Optional<Integer> m_6215_(String s) {
        try { int v = Integer.parseInt(s); return v >= f_223000_ && v <= f_223001_ ? Optional.of(v) : Optional.empty(); }
        catch (NumberFormatException e) { return Optional.empty(); }
    }
}
