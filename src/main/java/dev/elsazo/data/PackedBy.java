package dev.elsazo.data;

import dev.elsazo.core.MessageThrottle;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Who packed an item, so only that identity may place it.
 */
public final class PackedBy {
    /**
     * Renaming either key turns existing stamped items into unstamped ones, which mayPlace lets
     * anyone place.
     */
    public static final String TAG = "PackedBy";
    public static final String NAME = "PackedByName";

    private PackedBy() {}

    /** Stamp who packed this. The uuid is authoritative and gates placement; the
     *  name is for tooltips and error messages, where a uuid is unreadable. */
    public static void stamp(ItemStack stack, ServerPlayer packer) {
        // The persona is stamped, not the account, so another persona of the same account is
        // refused.
        UUID who = Identity.uuid(packer);
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(TAG, who);
        // The name is fixed at packing time.
        tag.m_128359_(NAME, Identity.name(packer.f_8924_, who));
    }

    /** May this identity place it? Unstamped items are unrestricted. */
    public static boolean mayPlace(ItemStack stack, UUID who) {
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128403_(TAG) || tag.m_128342_(TAG).equals(who);
    }

    /** Denies the player with a message and returns true if they may not place it. */
    public static boolean refuse(ServerPlayer player, ItemStack stack) {
        if (mayPlace(stack, Identity.uuid(player))) return false;
        // Reaching here means mayPlace saw a tag holding TAG, so m_41783_() is non-null.
        MessageThrottle.sendError(player, Component.m_237110_("message.elsazo.packed.not_yours",
            stack.m_41783_().m_128461_(NAME)));
        return true;
    }

    /** Adds a "packed by" line for stamped items. */
    public static void tooltip(ItemStack stack, List<Component> tooltip) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(TAG))
            tooltip.add(Component.m_237110_("tooltip.elsazo.packed_by", tag.m_128461_(NAME)).m_130940_(ChatFormatting.DARK_GRAY));
    }
}
