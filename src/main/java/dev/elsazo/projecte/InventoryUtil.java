package dev.elsazo.projecte;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.emc.nbt.NBTManager;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Helpers for ProjectE's Transmutation Tablet output slots. */
public final class InventoryUtil {

    private InventoryUtil() {}

    /** A single-item stack carrying only the requested item's persistent ProjectE info. */
    public static ItemStack normalizeStack(final ItemStack requested) {
        if (requested.m_41619_()) {
            return ItemStack.f_41583_;
        }
        final ItemStack out = NBTManager.getPersistentInfo(ItemInfo.fromStack(requested)).createStack();
        // The count is forced to 1 whatever the requested stack's size.
        out.m_41764_(1);
        return out;
    }

    /**
     * Move the output slot's stack into the player's inventory slot {@code button} when that slot is
     * empty and the output may be taken.
     */
    public static void shiftMoveSlot(final Slot output, final Player player, final int button) {
        final Inventory inv = player.m_150109_();
        // Hotbar slots, or 40 for the offhand.
        if ((button < 0 || button >= Inventory.m_36059_()) && button != 40 || !output.m_6657_()
                || !inv.m_8020_(button).m_41619_() || !output.m_8010_(player)) {
            return;
        }
        final ItemStack source = output.m_7993_();
        // The whole count of the output stack is requested, not a single item.
        ItemStack moved = output.m_6201_(source.m_41613_());
        if (moved.m_41619_()) {
            return;
        }
        // This is an identity check, not equality. Only the slot's own instance is replaced before
        // it goes into the inventory.
        if (moved == source) {
            moved = moved.m_41777_();
        }
        inv.m_6836_(button, moved);
        output.m_142406_(player, moved);
    }
}
