/*
 * Central lookup for Starbloom tiers 1 to 10. Every table accessor clamps its level first, so
 * out-of-range input reads the nearest end of a table instead of failing. Index 0 of each table is
 * padding so that level n reads index n. It also reads and writes the level in a stack's NBT under
 * LEVEL_KEY, with 1 as the default.
 */
package dev.elsazo.bloom;

import dev.elsazo.registry.ItemRegistry;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Starbloom tier table: EMC rate per level, the upgrade costs out of each level and the particle
 * colour of each level.
 */
public final class StarbloomLevel {
    public static final int MAX_LEVEL = 10;
    public static final String LEVEL_KEY = "Level";

    /**
     * Eleven entries with index 0 unused. Each level is roughly 2.7 times the previous one; for
     * example, level 5 gives 5,700.
     */
    private static final long[] EMC_RATES = {0, 100, 275, 750, 2100, 5700, 15700, 43000, 120000, 330000, 900000};
    /**
     * Index 0 repeats level 1's colour. Each entry is 0xRRGGBB, split into channels by
     * StarbloomBlock.
     */
    private static final int[] PARTICLE_COLORS = {
            0xE8F4FF, 0xE8F4FF, 0xBDEBFF, 0x86D3FF, 0x5AA8FF, 0x7C7CFF,
            0xA472FF, 0xD27CFF, 0xFF7FC4, 0xFFB347, 0xFFD54A
    };

    /**
     * Keeps a supplier, so the item is looked up only when the cost is read.
     */
    public record UpgradeCost(Supplier<? extends Item> item, int count) {
    }

    // Index = CURRENT level → cost to reach the next level (null at max).
    private static final UpgradeCost[] LEVEL_UPGRADES = {
            null,
            new UpgradeCost(ItemRegistry.stellariteIngot, 2),    // 1 → 2
            new UpgradeCost(ItemRegistry.stellariteIngot, 4),    // 2 → 3
            new UpgradeCost(ItemRegistry.stellariteIngot, 8),    // 3 → 4
            new UpgradeCost(ItemRegistry.stellariteIngot, 16),   // 4 → 5
            new UpgradeCost(ItemRegistry.stellariteBlockItem, 3),// 5 → 6
            new UpgradeCost(ItemRegistry.stellariteBlockItem, 5),// 6 → 7
            new UpgradeCost(ItemRegistry.stellariteBlockItem, 8),// 7 → 8
            new UpgradeCost(ItemRegistry.stellariteBlockItem, 16),// 8 → 9
            new UpgradeCost(ItemRegistry.celestiumIngot, 1),     // 9 → 10
    };

    private StarbloomLevel() {
    }

    public static int clampLevel(final int level) {
        // Example: 0 becomes 1 and 12 becomes 10.
        return Math.max(1, Math.min(MAX_LEVEL, level));
    }

    public static long getEmcRate(final int level) {
        return EMC_RATES[clampLevel(level)];
    }

    @Nullable
    public static UpgradeCost getUpgrade(final int level) {
        final int clamped = clampLevel(level);
        // Level 10 returns null before the array is read. The upgrade table has entries only at
        // indices 0 to 9, and clamping gives level 0 the 1 to 2 cost.
        return clamped >= MAX_LEVEL ? null : LEVEL_UPGRADES[clamped];
    }

    public static int getParticleColor(final int level) {
        return PARTICLE_COLORS[clampLevel(level)];
    }

    public static int getLevel(final ItemStack stack) {
        final CompoundTag tag = stack.m_41783_();
        // A missing tag or key gives 1, and a present value is clamped.
        return tag != null && tag.m_128441_(LEVEL_KEY) ? clampLevel(tag.m_128451_(LEVEL_KEY)) : 1;
    }

    public static ItemStack createStack(final int level) {
        final ItemStack stack = new ItemStack(BloomRegistry.STARBLOOM_ITEM.get());
        // Stores the clamped value, so createStack(15) yields a level 10 stack.
        stack.m_41784_().m_128405_(LEVEL_KEY, clampLevel(level));
        return stack;
    }
}
