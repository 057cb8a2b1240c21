/*
 * Opens the guide screen when the book is used and adds a gray tooltip line, and it never shows
 * the enchantment glint. The screen opens only when level.f_46443_ is set and only on the client
 * dist, and the held stack is returned either way.
 */
package dev.elsazo.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Guide — a book that opens the guide screen on the client.
 */
public class GuideBookItem extends Item {

    public GuideBookItem(Properties properties) {
        super(properties);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
            @NotNull InteractionHand hand) {
        // When level.f_46443_ is false, nothing is opened and the method goes straight to the
        // return.
        if (level.f_46443_) {
            // Lambda referenced so the client class is never linked on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> dev.elsazo.client.guide.GuideScreen::open);
        }
        // Returns the stack from the used hand unchanged, and passes level.f_46443_ along as the
        // holder's flag, so the two sides produce different results.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    /** Never shows the enchantment glint. */
    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return false;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.guide_book").m_130940_(ChatFormatting.GRAY));
    }
}
