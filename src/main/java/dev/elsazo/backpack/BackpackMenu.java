package dev.elsazo.backpack;

import dev.elsazo.ultima.UltimaManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The backpack screen as a container: 36 stored main-inventory slots and a
 * row of 5 stored armor/offhand slots, both take-only, above the player's
 * own inventory and hotbar. Taking a soul item out of a stored slot binds
 * it to the taker. Quick-move only moves stored items into the player's
 * inventory.
 */
public class BackpackMenu extends AbstractContainerMenu {

    public static final int STORAGE_ROW_Y = 18;
    public static final int HOTBAR_Y = 96;
    public static final int PLAYER_INVENTORY_Y = 128;

    private final Container container;
    @Nullable
    private final BackpackStore.BackpackEntry entry;
    @Nullable
    private final BackpackEntity owner;
    private final boolean withUltima;
    private final String ownerName;

    /** Client-side constructor from extra data. */
    public static BackpackMenu fromNetwork(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // Reads in the same order, and with the same 32 limit, as the extra data written in
        // BackpackManager.openScreen.
        String ownerName = buf.m_130136_(32);
        boolean withUltima = buf.readBoolean();
        // 41 empty slots keep the slot indices in step with the server. With no entry or marker
        // here, button presses do nothing and the distance check always passes.
        return new BackpackMenu(containerId, inventory,
                new SimpleContainer(41), null, null,
                withUltima, ownerName);
    }

    /** Server-side constructor bound to the live stored inventory. */
    BackpackMenu(int containerId, Inventory inventory, BackpackStore.BackpackEntry entry,
                 BackpackEntity owner) {
        this(containerId, inventory, entry.items, entry, owner, entry.ultima, entry.name);
    }

    private BackpackMenu(int containerId, Inventory inventory, Container container,
                         @Nullable BackpackStore.BackpackEntry entry, @Nullable BackpackEntity owner,
                         boolean withUltima, String ownerName) {
        super(BackpackRegistries.BACKPACK_MENU.get(), containerId);
        this.container = container;
        this.entry = entry;
        this.owner = owner;
        this.withUltima = withUltima;
        this.ownerName = ownerName;

        // Stored slot i sits at column i % 9 and row i / 9, so i = 10 gives x = 26, y = 36.
        int backX = 8;
        // The stored body: main 3x9, hotbar 1x9, armor and offhand 1x5.
        for (int i = 0; i < 36; i++) {
            m_38897_(new LockedSlot(container, i, backX + (i % 9) * 18, STORAGE_ROW_Y + (i / 9) * 18));
        }
        // Stored indices 36 to 40 share one row.
        for (int i = 0; i < 5; i++) {
            m_38897_(new LockedSlot(container, 36 + i, backX + i * 18, HOTBAR_Y));
        }

        // The player's own three rows and hotbar (not locked).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, backX + col * 18,
                        PLAYER_INVENTORY_Y + row * 18));
            }
        }
        // The hotbar row sits at y = 128 + 58 = 186.
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, backX + col * 18, PLAYER_INVENTORY_Y + 58));
        }
    }

    public boolean hasUltima() {
        return withUltima;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Take-only slot: nothing can be placed into it, and a soul item taken
     * out of it is bound to the taker.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public void m_142406_(@NotNull Player player, @NotNull ItemStack stack) {
            if (player instanceof ServerPlayer serverPlayer && UltimaManager.isSoul(stack)) {
                UltimaManager.bindSoul(serverPlayer, stack);
            }
            super.m_142406_(player, stack);
        }
    }

    /**
     * Button 0 on the server hands back a stowed ULTIMA if access allows, then closes the screen.
     */
    @Override
    public boolean m_6366_(@NotNull Player player, int buttonId) {
        if (buttonId == 0 && entry != null && player instanceof ServerPlayer serverPlayer) {
            BackpackManager.returnItemsIfPossible(serverPlayer, entry);
            serverPlayer.m_6915_();
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = f_38839_.get(index);
        // Player-side slots return empty, so nothing quick-moves into the take-only storage.
        if (index >= 41 || !slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (!m_38903_(stack, 41, f_38839_.size(), true)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // Gets the pre-move copy, so a soul item moved this way is bound just as one taken by
        // click.
        slot.m_142406_(player, copy);
        return copy;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Client menus have no marker and never close here. Server menus close once the marker is
        // gone or m_20280_ to it reaches 64.0.
        return owner == null || (owner.m_6084_() && player.m_20280_(owner) < 64.0);
    }
}
