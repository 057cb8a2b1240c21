// Stand-in for Minecraft's RangedAttribute: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    /**
     * Minecraft throws when min exceeds max or the default falls outside them; this constructor
     * doesn't.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** getMaxValue */
    public double m_33162_() {
        return maxValue;
    }
    /** sanitizeValue */
    public double m_6740_(double v) { return Double.isNaN(v) ? minValue : Math.max(minValue, Math.min(m_33162_(), v)); }
}
