/*
 * Three chest tiers, each with a slot capacity, a per-owner cap and a serialized name that also
 * builds the block id and translation key; for example CRYSTAL gives "crystal_chest" and
 * "block.elsazo.crystal_chest".
 */
package dev.elsazo.data;

import net.minecraft.util.StringRepresentable;

public enum ChestTier implements StringRepresentable {
    /**
     * Declaration order matters: AccessSettings.canAccess maps ordinals 0..2 to levels 1..3, so
     * BASIC needs chestTier 1 and GOD needs 3.
     */
    BASIC("basic", 5, 4),
    CRYSTAL("crystal", 50, 1),
    /**
     * unlimited() tests for exactly this value, so GOD is the only tier it reports as uncapped.
     */
    GOD("god", 100, Integer.MAX_VALUE); // без ограничения числа

    private final String name;
    private final int capacity;
    private final int maxOwned;

    ChestTier(String name, int capacity, int maxOwned) {
        this.name = name;
        this.capacity = capacity;
        this.maxOwned = maxOwned;
    }

    public int capacity() {
        return this.capacity;
    }

    public int maxOwned() {
        return this.maxOwned;
    }

    public boolean unlimited() {
        return this.maxOwned == Integer.MAX_VALUE;
    }

    public String blockId() {
        return this.name + "_chest";
    }

    public String translationKey() {
        return "block.elsazo." + this.blockId();
    }

    @Override
    public String m_7912_() {
        return this.name;
    }

    public static ChestTier byName(String name) {
        for (ChestTier tier : values()) {
            if (tier.name.equals(name)) return tier;
        }
        // Names that match no tier fall back to BASIC.
        return BASIC;
    }
}
