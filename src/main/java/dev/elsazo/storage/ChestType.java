package dev.elsazo.storage;

/**
 * The two tiers of the storage chest. The capacity is counted in stacks.
 */
public enum ChestType {
    STELLARITE("stellarite_chest", 20 * 27),
    /**
     * Capacities: 540 stacks for Stellarite, 27000 for Celestium.
     */
    CELESTIUM("celestium_chest", 1000 * 27);

    public final String id;
    public final int stacks;

    ChestType(String id, int stacks) {
        this.id = id;
        this.stacks = stacks;
    }

    public String translationKey() {
        return "block.elsazo." + id;
    }

    public static ChestType byOrdinal(int ordinal) {
        ChestType[] values = values();
        // Out-of-range ordinals are clamped: negatives give STELLARITE, values that are too large
        // give CELESTIUM.
        return values[Math.max(0, Math.min(values.length - 1, ordinal))];
    }
}
