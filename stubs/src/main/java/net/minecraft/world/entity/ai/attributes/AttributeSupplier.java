// Stand-in for Minecraft's AttributeSupplier: real behaviour, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    AttributeSupplier(Map<Attribute, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    /** builder */
    public static Builder m_22244_() { return new Builder(); }

    /** getBaseValue */
    public double m_22245_(Attribute a) {
        Double v = baseValues.get(a);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + a.m_22087_());
        return v;
    }

    /** hasAttribute */
    public boolean m_22258_(Attribute a) { return baseValues.containsKey(a); }

    /** The base value of an attribute, or null when this supplier has none. */
    public Double baseValueOrNull(Attribute a) { return baseValues.get(a); }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        /** add(attribute) */
        public Builder m_22266_(Attribute a) { values.put(a, a.m_22082_()); return this; }
        /** add(attribute, value) */
        public Builder m_22268_(Attribute a, double v) { values.put(a, v); return this; }
        /** build */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
