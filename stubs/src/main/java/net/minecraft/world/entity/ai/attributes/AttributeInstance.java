// Stand-in for Minecraft's AttributeInstance: real behaviour, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final java.util.Map<java.util.UUID, AttributeModifier> modifiers = new java.util.LinkedHashMap<>();
    private final java.util.Set<java.util.UUID> permanent = new java.util.HashSet<>();
    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.baseValue = attribute.m_22082_(); }
    /** getAttribute */
    public Attribute m_22099_() { return attribute; }
    /** getBaseValue */
    public double m_22115_() { return baseValue; }
    /** setBaseValue */
    public void m_22100_(double v) { baseValue = v; }
    /** getModifiers */
    public java.util.Set<AttributeModifier> m_22122_() { return new java.util.LinkedHashSet<>(modifiers.values()); }
    /** getModifier */
    public AttributeModifier m_22111_(java.util.UUID id) { return modifiers.get(id); }
    /** hasModifier */
    public boolean m_22109_(AttributeModifier m) { return modifiers.containsKey(m.m_22209_()); }
    /** addTransientModifier */
    public void m_22118_(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    /** addPermanentModifier */
    public void m_22125_(AttributeModifier m) { m_22118_(m); permanent.add(m.m_22209_()); }
    /** removeModifier */
    public void m_22130_(AttributeModifier m) { m_22120_(m.m_22209_()); }
    /** removeModifier(id) */
    public void m_22120_(java.util.UUID id) { modifiers.remove(id); permanent.remove(id); }
    /** removeModifiers */
    public void m_22132_() { modifiers.clear(); permanent.clear(); }
    /** getValue */
    public double m_22135_() {
        // Recomputed on every call: Minecraft caches the value and, on a change, calls a dirty
        // callback used for syncing, which this stub has none of.
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) v += base * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) v *= 1.0 + m.m_22218_();
        return attribute instanceof RangedAttribute r ? r.m_6740_(v) : v;
    }
}
