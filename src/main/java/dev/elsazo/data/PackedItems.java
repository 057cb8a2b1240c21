/*
 * Stamps an item stack with the packer's current persona UUID and display name, then uses that
 * stamp to refuse actions and to add a tooltip. isPackedBy and denyIfNotOwner compare the stored
 * UUID with the acting player's persona, and addTooltip shows the stored name.
 */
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
 * Пометка предмета тем, кто его упаковал.
 */
public final class PackedItems {
    public static final String TAG_PACKED_BY = "PackedBy";
    public static final String TAG_PACKED_BY_NAME = "PackedByName";

    private PackedItems() {
    }

    public static void markPacked(ItemStack stack, ServerPlayer player) {
        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        CompoundTag tag = stack.m_41784_();
        // The persona UUID from PlayerIdentity.getPlayerUuid is stored, so another persona of the
        // same player counts as a different owner.
        tag.m_128362_(TAG_PACKED_BY, uuid);
        tag.m_128359_(TAG_PACKED_BY_NAME, PlayerIdentity.displayName(player.f_8924_, uuid));
    }

    /** Предмет не помечен или помечен этим игроком. */
    public static boolean isPackedBy(ItemStack stack, UUID playerId) {
        CompoundTag tag = stack.m_41783_();
        // Unstamped stacks count as everyone's, so only a stamped stack with a different UUID is
        // refused.
        return tag == null || !tag.m_128403_(TAG_PACKED_BY) || tag.m_128342_(TAG_PACKED_BY).equals(playerId);
    }

    /** Для чужого предмета сообщает игроку об отказе и возвращает true. */
    public static boolean denyIfNotOwner(ServerPlayer player, ItemStack stack) {
        if (isPackedBy(stack, PlayerIdentity.getPlayerUuid(player))) return false;
        MessageThrottle.sendError(player, Component.m_237110_("message.elsazo.packed.not_yours",
            stack.m_41783_().m_128461_(TAG_PACKED_BY_NAME)));
        return true;
    }

    public static void addTooltip(ItemStack stack, List<Component> lines) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(TAG_PACKED_BY)) {
            lines.add(Component.m_237110_("tooltip.elsazo.packed_by", tag.m_128461_(TAG_PACKED_BY_NAME))
                .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
