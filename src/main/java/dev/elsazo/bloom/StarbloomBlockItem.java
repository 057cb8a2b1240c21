/*
 * Item form of the Starbloom that displays the tier stored in its NBT. The name includes the
 * level, stacks at MAX_LEVEL glint, and the tooltip lists the level's EMC rate, that rate times
 * 3600, and an upgrade or max-level hint.
 */
package dev.elsazo.bloom;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StarbloomBlockItem extends BlockItem {
    public StarbloomBlockItem(final Block block, final Item.Properties properties) {
        super(block, properties);
    }

    @NotNull
    @Override
    public Component m_7626_(@NotNull final ItemStack stack) {
        // The translation gets the block's own name and the level as its two arguments.
        return Component.m_237110_("item.elsazo.starbloom.level", Component.m_237115_(this.m_5524_()), StarbloomLevel.getLevel(stack));
    }

    @Override
    public boolean m_5812_(@NotNull final ItemStack stack) {
        // Glints only at level 10. Because getLevel clamps, a tag above 10 also glints.
        return StarbloomLevel.getLevel(stack) >= StarbloomLevel.MAX_LEVEL;
    }

    @Override
    public void m_7373_(@NotNull final ItemStack stack, @Nullable final Level level,
                        @NotNull final List<Component> tooltip, @NotNull final TooltipFlag flag) {
        final int starLevel = StarbloomLevel.getLevel(stack);
        // Example: level 3 reads 275 from the rate table, shows 275, and passes 990,000 to
        // formatEmc.
        final long rate = StarbloomLevel.getEmcRate(starLevel);
        tooltip.add(Component.m_237110_("tooltip.elsazo.starbloom.rate",
                        String.format(Locale.ROOT, "%,d", rate),
                        StarbloomLogic.formatEmc(rate * 3600))
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.elsazo.starbloom.rules").m_130940_(ChatFormatting.GRAY));
        // The final line switches to the max-level message at level 10.
        tooltip.add(Component.m_237115_(starLevel >= StarbloomLevel.MAX_LEVEL
                        ? "tooltip.elsazo.starbloom.max"
                        : "tooltip.elsazo.starbloom.upgrade")
                .m_130940_(ChatFormatting.AQUA));
    }
}
