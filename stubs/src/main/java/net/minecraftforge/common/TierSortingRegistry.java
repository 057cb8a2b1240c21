// Stand-in for Forge's TierSortingRegistry: the tiers in order, and a tier may drop a block that no higher tier's tag claims.
package net.minecraftforge.common;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Tier;

public class TierSortingRegistry {
    /** The tiers from lowest to highest: the vanilla ones, then each registered one after the tiers it names. */
    private static final List<Tier> SORTED = new java.util.ArrayList<>(List.of(net.minecraft.world.item.Tiers.WOOD, net.minecraft.world.item.Tiers.GOLD,
            net.minecraft.world.item.Tiers.STONE, net.minecraft.world.item.Tiers.IRON, net.minecraft.world.item.Tiers.DIAMOND, net.minecraft.world.item.Tiers.NETHERITE));

    public static Tier registerTier(Tier tier, ResourceLocation name, List<Object> after, List<Object> before) {
        int at = 0;
        for (Object lower : after) at = Math.max(at, SORTED.indexOf(lower) + 1);
        SORTED.add(at, tier);
        return tier;
    }

    /** False where the block is in the tag of a tier above this one. */
    public static boolean isCorrectTierForDrops(Tier tier, net.minecraft.world.level.block.state.BlockState state) {
        for (Tier higher : SORTED.subList(SORTED.indexOf(tier) + 1, SORTED.size())) {
            if (higher.getTag() != null && state.m_204336_(higher.getTag())) return false;
        }
        return true;
    }
}
