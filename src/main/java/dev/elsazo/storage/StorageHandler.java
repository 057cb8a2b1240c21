package dev.elsazo.storage;

import dev.elsazo.book.BookItem;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.event.ServerEventHandler;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.ultima.SoulItem;
import dev.elsazo.ultima.UltimaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side logic for the storage chests (data model in
 * {@link ItemStorage}/{@link VaultSavedData}): permission checks, the
 * per-chest screen, and all vault actions (deposit / withdraw / sort /
 * delete).
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class StorageHandler {
    /** Open vault menus are checked for changes every 4 ticks. */
    private static final int SYNC_INTERVAL = 4;

    private StorageHandler() {
    }

    /** Effective rights for one chest and one player. */
    public record Permissions(boolean canDeposit, boolean canWithdraw, boolean canView) {
        public static final Permissions NONE = new Permissions(false, false, false);
        public static final Permissions FULL_ACCESS = new Permissions(true, true, true);

        /**
         * True if either item flow is allowed. canView alone does not count, so a view-only result
         * cannot open the chest.
         */
        public boolean canInteract() {
            return canDeposit || canWithdraw;
        }
    }

    /** Rights for one specific chest and one player. */
    public static Permissions resolvePermissions(ServerPlayer player, UUID owner, ChestType type,
                                                 net.minecraft.resources.ResourceKey<Level> dimension, BlockPos pos) {
        // The owner gets every right, whatever the zone or ward state.
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        if (owner.equals(playerId)) {
            return Permissions.FULL_ACCESS;
        }

        ZoneManager zoneManager = ZoneManager.get(player.f_8924_);
        ZoneState zone = zoneManager.getZone(owner);
        // An owner without a zone, or a player who is not an ally there, is treated as tier 0.
        AccessSettings access = zone == null ? null : zone.getAlly(playerId);
        int tier = access == null ? 0 : access.storageTier;

        // Example: a tier 2 ally may withdraw from a Stellarite chest but not a Celestium one.
        // Deposit needs tier 1 for both tiers.
        boolean canDeposit = tier >= 1;
        boolean canWithdraw = tier >= (type == ChestType.CELESTIUM ? 3 : 2);
        // inside the owner's zone with an active ward, the tier rights apply
        boolean warded = zone != null
                && zone.dimension.equals(dimension)
                && zone.isWithinZone(pos)
                && WardGuard.isWardActive(zone, zoneManager.now());
        // canView is false for every non-owner in both branches. Outside an active warded zone the
        // withdraw flag is always true, while deposit still follows the tier.
        return warded
                ? new Permissions(canDeposit, canWithdraw, false)
                : new Permissions(canDeposit, true, false);
    }

    /** Convenience wrapper for interactions with a concrete chest block entity. */
    public static Permissions resolvePermissionsFor(ServerPlayer player, VaultBlockEntity chest) {
        UUID owner = chest.getOwner();
        // A chest with no owner or no level grants nothing.
        if (owner == null || chest.m_58904_() == null) {
            return Permissions.NONE;
        }
        return resolvePermissions(player, owner, chest.getVaultType(), chest.m_58904_().m_46472_(), chest.m_58899_());
    }

    /** One of a kind: why this placement is refused, or null when allowed. */
    @Nullable
    public static String checkPlacement(ServerPlayer player, ChestType type, BlockPos pos) {
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        ZoneState zone = ZoneManager.get(player.f_8924_).getZone(playerId);
        // Placement is allowed only inside the placer's own zone and in that zone's dimension.
        if (zone == null || !zone.dimension.equals(player.m_9236_().m_46472_()) || !zone.isWithinZone(pos)) {
            return "message.elsazo.storage.outside_zone";
        }
        // At most one placed vault per player and tier.
        ItemStorage existing = VaultSavedData.get(player.f_8924_).getVault(playerId, type);
        if (existing != null && existing.isPlaced()) {
            // a registered chest whose block is verifiably gone is released
            // instead of blocking the player; an unloaded chunk counts as present
            ServerLevel level = player.f_8924_.m_129880_(existing.dimension());
            // A missing level counts as not there, so the slot is released.
            boolean stillThere = level != null
                    && (!level.m_46749_(existing.pos())
                    || level.m_7702_(existing.pos()) instanceof VaultBlockEntity);
            if (stillThere) {
                return "message.elsazo.storage.one_each";
            }
            // Clearing the stale record lets this placement proceed.
            existing.clear();
        }
        return null;
    }

    /** Registers a freshly placed chest and upgrades automatically if possible. */
    public static void placeChest(ServerPlayer player, ChestType type, ServerLevel level, BlockPos pos) {
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        // The owner is set only if a vault block entity exists at pos; the vault record is placed
        // either way.
        if (level.m_7702_(pos) instanceof VaultBlockEntity chest) {
            chest.setOwner(playerId);
        }
        VaultSavedData data = VaultSavedData.get(player.f_8924_);
        ItemStorage vault = data.getOrCreateVault(playerId, type);
        vault.place(level.m_46472_(), pos);

        // A fresh Celestium chest receives the contents of an unplaced Stellarite chest.
        int moved = 0;
        // Only a Celestium placement triggers this, and only when the Stellarite vault exists, is
        // not placed and is not full.
        if (type == ChestType.CELESTIUM) {
            ItemStorage stellarite = data.getVault(playerId, ChestType.STELLARITE);
            if (stellarite != null && !stellarite.isPlaced() && !stellarite.isFull()) {
                moved = stellarite.absorb(vault);
            }
        }

        level.m_5594_(null, pos, type == ChestType.CELESTIUM
                ? SoundEvents.f_11736_ : SoundEvents.f_144243_, SoundSource.BLOCKS,
                1.0F, type == ChestType.CELESTIUM ? 1.2F : 0.9F);
        // The count is grouped with the root locale, so 1234567 shows as 1,234,567.
        MessageThrottle.sendSuccess(player, moved > 0
                ? Component.m_237110_("message.elsazo.storage.upgraded", String.format(Locale.ROOT, "%,d", moved))
                : Component.m_237110_("message.elsazo.storage.placed", Component.m_237115_(type.translationKey())));
    }

    /** Frees the one-of-a-kind slot again when a chest is destroyed. */
    static void unregisterChest(ServerLevel level, BlockPos pos, UUID owner, ChestType type) {
        ItemStorage vault = VaultSavedData.get(level.m_7654_()).getVault(owner, type);
        // Clears only when the record points at this exact dimension and position. Breaking a
        // block at an old spot cannot free the slot of a chest placed elsewhere.
        if (vault != null && vault.isAt(level.m_46472_(), pos)) {
            vault.clear();
        }
    }

    /**
     * Lets the owner pick the chest up as an item; refused while it still
     * holds valuables.
     */
    public static boolean pickUpChest(ServerPlayer player, VaultBlockEntity chest) {
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        // Every path returns true, so the use counts as handled even when the pickup is refused.
        if (!playerId.equals(chest.getOwner())) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.chest.not_owner"));
            return true;
        }
        ItemStorage vault = VaultSavedData.get(player.f_8924_).getVault(chest.getOwner(), chest.getVaultType());
        if (vault != null && vault.hasValuables()) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.storage.pickup_valuables"));
            return true;
        }
        ChestType type = chest.getVaultType();
        BlockPos pos = chest.m_58899_();
        ServerLevel level = player.m_284548_();
        // The block is removed before the item is handed out.
        level.m_7471_(pos, false);
        player.m_150109_().m_150079_(new ItemStack(StorageRegistration.chestItems.get(type).get()));
        level.m_5594_(null, pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0F, 0.8F);
        level.m_5594_(null, pos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.7F, 1.2F);
        MessageThrottle.sendSuccess(player,
                Component.m_237110_("message.elsazo.storage.picked_up", Component.m_237115_(type.translationKey())));
        return true;
    }

    /** Message naming the first of the zone owner's chests placed inside the zone, or null. */
    @Nullable
    public static Component findCorePickup(MinecraftServer server, ZoneState zone) {
        VaultSavedData data = VaultSavedData.get(server);
        // Tiers are checked in declaration order, so Stellarite is named first when both lie
        // inside the zone.
        for (ChestType type : ChestType.values()) {
            ItemStorage vault = data.getVault(zone.ownerId, type);
            if (vault != null && vault.isPlaced()
                    && vault.dimension().equals(zone.dimension)
                    && zone.isWithinZone(vault.pos())) {
                return Component.m_237110_("message.elsazo.storage.core_pickup",
                        Component.m_237115_(type.translationKey()));
            }
        }
        return null;
    }

    /** Opens the chest screen for a player (called from the block use). */
    public static void openChest(ServerPlayer player, VaultBlockEntity chest) {
        // Rights are resolved once here and handed to both the server menu and the client open
        // data.
        Permissions perms = resolvePermissionsFor(player, chest);
        if (!perms.canInteract()) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.ward.blocked"));
            return;
        }
        ChestType type = chest.getVaultType();
        BlockPos pos = chest.m_58899_();
        UUID owner = chest.getOwner();
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inv, p) -> VaultMenu.create(id, inv, chest, owner, perms),
                        Component.m_237115_(type.translationKey())),
                buf -> VaultMenu.writeOpenData(buf, pos, type, perms));

        // Non-owners always get a hint: deposit without withdraw gives deposit_only, both flags
        // give ally, withdraw alone gives raid.
        if (!perms.canView()) {
            Component hint = Component.m_237115_(perms.canDeposit() && !perms.canWithdraw()
                    ? "message.elsazo.storage.deposit_only"
                    : perms.canDeposit() ? "message.elsazo.storage.ally" : "message.elsazo.storage.raid")
                    .m_130940_(ChatFormatting.GOLD);
            player.m_5661_(hint, true);
        }
    }

    // ------------------------------------------------------------------
    // Deposit
    // ------------------------------------------------------------------

    /** Items that must never end up inside a vault. */
    public static boolean isStorable(ItemStack stack) {
        // Empty stacks are never storable.
        if (stack.m_41619_()) {
            return false;
        }
        // Books, Ultima items, souls and protected items stay with their bearer.
        return !(stack.m_41720_() instanceof BookItem)
                && !(stack.m_41720_() instanceof UltimaItem)
                && !(stack.m_41720_() instanceof SoulItem)
                && !ServerEventHandler.isProtectedItem(stack);
    }

    /**
     * Empties as much of the stack as possible into the chest; returns the
     * number of items taken.
     */
    static int depositStack(ServerPlayer player, VaultMenu menu, ItemStack stack) {
        if (!menu.getSettings().canDeposit() || stack.m_41619_()) {
            return 0;
        }
        if (!isStorable(stack)) {
            MessageThrottle.sendError(player,
                    Component.m_237110_("message.elsazo.storage.not_storable", stack.m_41786_()));
            return 0;
        }
        ItemStorage vault = menu.getVault();
        if (vault == null) {
            return 0;
        }
        // insert reports how many it accepted; the stack shrinks by that many and keeps the rest.
        int accepted = vault.insert(stack);
        stack.m_41774_(accepted);
        if (accepted == 0) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.storage.full"));
        }
        return accepted;
    }

    // ------------------------------------------------------------------
    // Menu actions
    // ------------------------------------------------------------------

    static void handleAction(ServerPlayer player, VaultMenu menu, VaultActionPacket pkt) {
        ItemStorage vault = menu.getVault();
        if (vault == null) {
            return;
        }
        switch (pkt.action()) {
            case SORT -> {
                if (menu.getSettings().canView()) {
                    vault.setSorted(!vault.isSorted());
                }
            }
            case DEPOSIT_CARRIED -> {
                ItemStack carried = menu.m_142621_();
                if (carried.m_41619_()) {
                    return;
                }
                // Button 1 is the right mouse button.
                if (pkt.button() == 1) {
                    // right-click: deposit only one item
                    ItemStack single = carried.m_255036_(1);
                    if (depositStack(player, menu, single) > 0) {
                        // depositStack shrank the copy, not the carried stack, so carried is
                        // reduced here only if the copy was taken.
                        carried.m_41774_(1);
                    }
                } else {
                    depositStack(player, menu, carried);
                }
                // Writes the carried stack back, as an empty stack once it is used up.
                menu.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
            }
            case DEPOSIT_ALL -> {
                if (!menu.getSettings().canDeposit()) {
                    return;
                }
                Inventory inv = player.m_150109_();
                // Unstorable items in these slots are skipped without a message.
                for (int slot = 9; slot < 36; slot++) { // main inventory, not the hotbar
                    ItemStack stack = inv.f_35974_.get(slot);
                    if (isStorable(stack)) {
                        stack.m_41774_(vault.insert(stack));
                    }
                }
            }
            case TAKE -> takeItems(player, menu, vault, pkt);
            case DELETE -> {
                if (!menu.getSettings().canView()) {
                    return;
                }
                // Summed as long because vault counts are long.
                long removed = 0;
                for (ItemStack stack : pkt.items()) {
                    if (!stack.m_41619_()) {
                        removed += vault.delete(ItemStorage.ItemKey.of(stack));
                    }
                }
                if (removed > 0) {
                    player.m_9236_().m_5594_(null, menu.getPos(), SoundEvents.f_12031_,
                            SoundSource.BLOCKS, 0.6F, 1.2F);
                    MessageThrottle.sendSuccess(player,
                            Component.m_237110_("message.elsazo.storage.deleted", String.format(Locale.ROOT, "%,d", removed)));
                }
            }
        }
        // Early returns inside the switch skip this call.
        menu.m_38946_();
    }

    private static void takeItems(ServerPlayer player, VaultMenu menu, ItemStorage vault, VaultActionPacket pkt) {
        if (!menu.getSettings().canWithdraw() || pkt.stack().m_41619_()) {
            return;
        }
        ItemStorage.ItemKey key = ItemStorage.ItemKey.of(pkt.stack());
        long available = vault.countOf(key);
        if (available <= 0) {
            return;
        }
        // At most one full stack per take, capped by the stored count. Example: 100 stored of a
        // 64-stack item gives 64, and a right-click gives 32.
        int amount = (int) Math.min(key.maxStack, available);
        if (pkt.quickMove()) {
            ItemStack stack = key.toStack(vault.extract(key, amount));
            // The inventory takes what fits; any remainder goes back into the vault.
            player.m_150109_().m_36054_(stack);
            if (!stack.m_41619_()) {
                vault.insert(stack); // inventory full — put it back
            }
        } else if (menu.m_142621_().m_41619_()) {
            // right-click withdraws half, rounded up
            if (pkt.button() == 1) {
                // Example: 5 gives 3.
                amount = (amount + 1) / 2;
            }
            menu.m_142503_(key.toStack(vault.extract(key, amount)));
        }
    }

    // ------------------------------------------------------------------
    // Every chest the player owns inside their own zone
    // ------------------------------------------------------------------

    public static List<ItemStorage> listOwnedChests(ServerPlayer player) {
        List<ItemStorage> chests = new ArrayList<>(2);
        UUID playerId = PlayerIdentity.getPlayerUuid(player);
        ZoneState zone = ZoneManager.get(player.f_8924_).getZone(playerId);
        if (zone == null) {
            return chests;
        }
        VaultSavedData data = VaultSavedData.get(player.f_8924_);
        // Celestium is listed first, with at most one entry per tier.
        for (ChestType type : new ChestType[] { ChestType.CELESTIUM, ChestType.STELLARITE }) {
            ItemStorage vault = data.getVault(playerId, type);
            if (vault != null && vault.isPlaced()
                    && vault.dimension().equals(zone.dimension)
                    && zone.isWithinZone(vault.pos())) {
                chests.add(vault);
            }
        }
        return chests;
    }

    /** Periodic sync: only menus with a new content revision receive packets. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase on ticks divisible by SYNC_INTERVAL, for example 0, 4 and 8.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % SYNC_INTERVAL != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (player.f_36096_ instanceof VaultMenu menu) {
                ItemStorage vault = menu.getVault();
                // Unchanged vaults send nothing. Recording the value before sending means each
                // update is sent once.
                if (vault != null && vault.getLastUpdate() != menu.syncedIndex) {
                    menu.syncedIndex = vault.getLastUpdate();
                    syncMenu(player, menu, vault);
                }
            }
        }
    }

    static void syncMenu(ServerPlayer player, VaultMenu menu, ItemStorage vault) {
        // Every part carries this menu's id, read back on the client as the menu id.
        for (StorageSyncPacket packet : StorageSyncPacket.split(menu.f_38840_, vault)) {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
