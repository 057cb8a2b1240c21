/*
 * Menu for a vault screen that holds only the player's inventory slots, while vault contents reach
 * the client as entry lists through applySync. The server builds it with create(), which links the
 * block entity and owner and counts the player as an opener. The client builds it in fromNetwork()
 * from what writeOpenData() sent, with no block entity or owner. Shift-clicks deposit into storage
 * through StorageHandler, stillValid refreshes permissions, and closing the menu releases the
 * opener.
 */
package dev.elsazo.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaultMenu extends AbstractContainerMenu {
    public static final int COLUMNS = 9;
    public static final int ROWS = 6;
    public static final int SLOT_SIZE = 18;
    public static final int GUI_WIDTH = 188;
    public static final int LEFT_PADDING = 8;
    public static final int TOP_OFFSET = 32;
    public static final int SIDE_PANEL_Y = 143;
    public static final int SIDE_PANEL_X = 151;
    public static final int PLAYER_INV_Y = 162;
    public static final int GUI_HEIGHT = 244;
    private final BlockPos pos;
    private final ChestType type;
    private StorageHandler.Permissions settings;
    @Nullable
    private final VaultBlockEntity vault;
    @Nullable
    private final UUID owner;
    int syncedIndex = -1;
    /**
     * Last fully received entry list; it is replaced as a whole and never edited in place.
     */
    private List<ItemStorage.Entry> entries = List.of();
    /**
     * Entries collected from sync parts until the final part arrives.
     */
    private final List<ItemStorage.Entry> pending = new ArrayList<>();
    private boolean hasMore = true;
    private long lastUpdate;
    private int revision;

    private VaultMenu(int containerId, Inventory inventory, BlockPos pos, ChestType type,
                      StorageHandler.Permissions settings, @Nullable VaultBlockEntity vault, @Nullable UUID owner) {
        super(StorageRegistration.chestMenu.get(), containerId);
        this.pos = pos;
        this.type = type;
        this.settings = settings;
        this.vault = vault;
        this.owner = owner;
        // Slots 0–26 map to inventory indices 9–35 in three rows starting at y 162; slots 27–35
        // are the hotbar, indices 0–8, at y 220.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, 8 + column * 18, PLAYER_INV_Y + 58));
        }
        // Only the server instance has a block entity, so the opener count changes only there.
        if (vault != null) {
            vault.onOpen(inventory.f_35978_);
        }
    }

    static VaultMenu create(int containerId, Inventory inventory, VaultBlockEntity vault, UUID owner, StorageHandler.Permissions settings) {
        return new VaultMenu(containerId, inventory, vault.m_58899_(), vault.getVaultType(), settings, vault, owner);
    }

    /**
     * Field order must match fromNetwork(): position, type ordinal, then the deposit, withdraw and
     * view flags, which are passed to the Permissions constructor in that order.
     */
    static void writeOpenData(FriendlyByteBuf buf, BlockPos pos, ChestType type, StorageHandler.Permissions settings) {
        buf.m_130064_(pos);
        buf.m_130130_(type.ordinal());
        buf.writeBoolean(settings.canDeposit());
        buf.writeBoolean(settings.canWithdraw());
        buf.writeBoolean(settings.canView());
    }

    public static VaultMenu fromNetwork(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        ChestType type = ChestType.byOrdinal(buf.m_130242_());
        StorageHandler.Permissions settings = new StorageHandler.Permissions(
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        return new VaultMenu(containerId, inventory, pos, type, settings, null, null);
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public ChestType getVaultType() {
        return this.type;
    }

    public StorageHandler.Permissions getSettings() {
        return this.settings;
    }

    @Nullable
    ItemStorage getVault() {
        // Returns null on the client and whenever the block entity has no level; otherwise it
        // looks up the owner's vault of this type without creating one.
        if (this.owner == null || this.vault == null || this.vault.m_58904_() == null) {
            return null;
        }
        return VaultSavedData.get(this.vault.m_58904_().m_7654_()).getVault(this.owner, this.type);
    }

    public void applySync(StorageSyncPacket packet) {
        // Entries arrive in parts; the visible list is replaced once the last part is in.
        if (packet.getPartIndex() == 0) {
            this.pending.clear();
        }
        this.pending.addAll(packet.entries());
        if (packet.getPartIndex() == packet.partCount() - 1) {
            this.entries = List.copyOf(this.pending);
            this.pending.clear();
            this.hasMore = packet.sorted();
            this.lastUpdate = packet.revision();
            // The revision goes up once per completed sync, giving callers a cheap change counter.
            this.revision++;
        }
    }

    public List<ItemStorage.Entry> getEntries() {
        return this.entries;
    }

    /** Stacks in use as the screen shows them: each kind rounded up to whole stacks. */
    public long usedStacks() {
        long stacks = 0;
        for (ItemStorage.Entry entry : this.entries) {
            // Ceiling division per entry: 100 items of a kind that stacks to 64 take (100 + 63) /
            // 64 = 2 stacks.
            stacks += (entry.count() + entry.key().maxStack - 1) / entry.key().maxStack;
        }
        return stacks;
    }

    public boolean isMoreAvailable() {
        return this.hasMore;
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    public int getRevision() {
        return this.revision;
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        // Only the server acts, and only on a valid slot index; the slot is marked changed when
        // any items went into storage.
        if (player instanceof ServerPlayer serverPlayer && index >= 0 && index < this.f_38839_.size()) {
            Slot slot = this.f_38839_.get(index);
            if (slot.m_6657_() && StorageHandler.depositStack(serverPlayer, this, slot.m_7993_()) > 0) {
                slot.m_6654_();
            }
        }
        // Returning an empty stack makes each shift-click call this method only once.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // The client copy has no block entity and is always treated as valid, leaving the decision
        // to the server.
        if (!(player instanceof ServerPlayer serverPlayer) || this.vault == null) {
            return true;
        }
        // The menu closes when the block entity is removed, when the player is in another level,
        // or when the player is more than 8 blocks from the center (64 is the squared distance).
        // It also closes when the vault's owner differs from the one captured at open.
        if (this.vault.m_58901_()
                || serverPlayer.m_9236_() != this.vault.m_58904_()
                || serverPlayer.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) > 64.0
                || !Objects.equals(this.vault.getOwner(), this.owner)) {
            return false;
        }
        // Permissions are recomputed every 10 ticks rather than on every check, and the last
        // result stands between refreshes.
        if (serverPlayer.f_19797_ % 10 == 0) {
            this.settings = StorageHandler.resolvePermissionsFor(serverPlayer, this.vault);
        }
        return this.settings.canInteract();
    }

    @Override
    public void m_6877_(@NotNull Player player) {
        super.m_6877_(player);
        if (this.vault != null) {
            this.vault.onClose(player);
        }
    }
}
