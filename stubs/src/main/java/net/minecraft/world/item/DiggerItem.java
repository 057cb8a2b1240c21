// Stand-in for Minecraft's DiggerItem: the correct tool for a block of its tag that its tier may drop; otherwise plain.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;

    public DiggerItem(float attackDamage, float attackSpeed, Tier tier, TagKey<Block> blocks, Item.Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
    }

    /** Forge's isCorrectToolForDrops: a block of its tag that no higher tier's tag claims. */
    @Override public boolean isCorrectToolForDrops(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return blocks != null && state.m_204336_(blocks) && net.minecraftforge.common.TierSortingRegistry.isCorrectTierForDrops(m_43314_(), state);
    }
}
