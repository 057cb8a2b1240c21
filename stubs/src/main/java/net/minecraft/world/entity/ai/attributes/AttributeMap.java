// Stand-in for Minecraft's AttributeMap: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
    private final java.util.function.Function<Attribute, AttributeInstance> lookup;
    /** The attribute instances of one living entity. */
    public AttributeMap(java.util.function.Function<Attribute, AttributeInstance> lookup) { this.lookup = lookup; }
    /** getInstance */
    public AttributeInstance m_22146_(Attribute a) { return lookup.apply(a); }
    /** getValue */
    public double m_22181_(Attribute a) { return lookup.apply(a).m_22135_(); }
    /** getBaseValue */
    public double m_22185_(Attribute a) { return lookup.apply(a).m_22115_(); }
}
