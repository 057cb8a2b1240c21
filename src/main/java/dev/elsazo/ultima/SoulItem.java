package dev.elsazo.ultima;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The soul, as an item: unstackable, fire-resistant and epic. It cannot be dropped with Q, and both ticking in a
 * server player's inventory and right-clicking hand it to {@link UltimaManager}.
 */
public class SoulItem extends Item {

    /** NBT key holding the soul id. */
    public static final String SOUL_ID_KEY = "SoulId";

    /** NBT key holding the captured soul's name. */
    public static final String SOUL_OF_KEY = "SoulOf";

    public SoulItem(Item.Properties properties) {
        // Stack size 1 means each soul is its own stack, so one soul id per stack.
        super(properties.m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    /** The soul id stored on this stack. */
    public static @Nullable UUID getSoulId(ItemStack stack) {
        // Null when the stack has no tag or the tag lacks the soul id key.
        return stack.m_41783_() != null && stack.m_41783_().m_128403_(SOUL_ID_KEY) ? stack.m_41783_().m_128342_(SOUL_ID_KEY) : null;
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // "?" is used only when the stack has no tag at all.
        String soulOf = stack.m_41783_() == null ? "?" : stack.m_41783_().m_128461_(SOUL_OF_KEY);
        return Component.m_237110_("item.elsazo.soul.named", soulOf).m_130940_(ChatFormatting.DARK_AQUA);
    }

    /** Refuse dropping — the soul can never be cast out via Q. */
    @Override
    public boolean onDroppedByPlayer(@NotNull ItemStack stack, @NotNull Player player) {
        return false;
    }

    /** Keeps the soul out of container items. */
    @Override
    public boolean m_142095_() {
        return false;
    }

    /** Lets {@link UltimaManager} check the soul while it sits in a server player's inventory. */
    @Override
    public void m_6883_(@NotNull ItemStack stack, @NotNull Level level, @NotNull Entity entity, int slot, boolean selected) {
        // Runs every tick on the server for each soul in a server player's inventory. Client ticks
        // are ignored.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            UltimaManager.ownsSoul(player, stack);
        }
    }

    /** Right-click hands the held soul to {@link UltimaManager}. */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                               @NotNull InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            UltimaManager.freeSoulByOwner(serverPlayer, held);
        }
        // The client side reports success and the server side consumes, so the arm swings once.
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.soul").m_130940_(ChatFormatting.GRAY));
    }
}
