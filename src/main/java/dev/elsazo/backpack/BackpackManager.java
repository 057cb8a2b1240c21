package dev.elsazo.backpack;

import com.mojang.datafixers.util.Pair;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.event.ServerEventHandler;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.ultima.SoulItem;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.UltimaManager;
import dev.elsazo.ultima.rift.RiftManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * When a survival player logs out, their inventory is moved into a
 * {@link BackpackStore} entry and a {@link BackpackEntity} marker is spawned
 * where they stood (or at their mining or realm return position). On login
 * the contents are given back. Backpacks left unclaimed for
 * {@link #RETENTION_MS} are removed.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class BackpackManager {

    /** Live switch for storing backpacks on logout. */
    public static boolean enabled = true;

    /** Default abandonment window: 3 weeks. */
    public static long RETENTION_MS = 21L * 24L * 60L * 60L * 1000L;

    /**
     * Set from ServerStoppingEvent until the next ServerStartedEvent. While it is set, logouts
     * store no backpack and inventories stay untouched.
     */
    private static boolean serverStopping;

    private BackpackManager() {}

    /**
     * Move the player's inventory into a new backpack entry. Protected items
     * stay in the inventory; ULTIMA items are left out of the container and
     * stowed separately. Returns whether a backpack was placed.
     */
    public static boolean storeOnLogout(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        BackpackStore store = BackpackStore.get(server);

        // One backpack per player: a leftover one is removed first.
        BackpackStore.BackpackEntry old = store.packs.remove(player.m_20148_());
        if (old != null) {
            removeEntity(server, old);
        }

        // Prefer the mining-world or realm return position over the current one.
        Pair<ResourceKey<Level>, Vec3> spawn = MiningWorld.returnPoint(player);
        if (spawn == null) {
            spawn = RealmTeleport.getReturnPosition(player);
        }
        BackpackStore.BackpackEntry entry = spawn != null
                ? store.createPack(player.m_20148_(), PlayerIdentity.getPlayerUuid(player), player.m_36316_().getName(),
                        spawn.getFirst(), spawn.getSecond())
                : store.createPack(player.m_20148_(), PlayerIdentity.getPlayerUuid(player), player.m_36316_().getName(),
                        player.m_9236_().m_46472_(), player.m_20182_());
        Inventory inventory = player.m_150109_();

        // Flattened as main, armor, then offhand slot 0, giving indices 0-35, 36-39 and 40.
        // restoreOnLogin, expireAbandoned and BackpackMenu rely on this 41-slot layout.
        List<ItemStack> all = new ArrayList<>(inventory.f_35974_);
        all.addAll(inventory.f_35975_);
        all.add(inventory.f_35976_.get(0));

        ItemStack[] held = new ItemStack[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ItemStack stack = all.get(i);
            // Protected items go back into the inventory. ULTIMA items leave their container slot
            // empty, since stowInBackpack handles them.
            boolean keep = ServerEventHandler.isProtectedItem(stack);
            held[i] = keep ? stack.m_41777_() : ItemStack.f_41583_;
            entry.items.m_6836_(i, (keep || UltimaManager.isUltima(stack)) ? ItemStack.f_41583_ : stack.m_41777_());
        }
        // Called while the inventory is still intact, before it is cleared below.
        entry.ultima = UltimaManager.stowInBackpack(player);

        // Clear everything, then put the protected items back in their original slots using the
        // same index layout.
        inventory.m_6211_();
        for (int i = 0; i < held.length; i++) {
            if (held[i].m_41619_()) {
                continue;
            }
            if (i < 36) {
                inventory.f_35974_.set(i, held[i]);
            } else if (i < 40) {
                inventory.f_35975_.set(i - 36, held[i]);
            } else {
                inventory.f_35976_.set(0, held[i]);
            }
        }

        // With nothing stored, the fresh entry is dropped and no marker spawns, but any older
        // backpack was still removed above.
        if (entry.canRemove()) {
            store.packs.remove(player.m_20148_());
            store.m_77762_();
            return false;
        }

        spawnEntity(server, entry);
        ZoneManager.get(server).log("backpack: " + entry.name + " logged out at "
                + BlockPos.m_274446_(entry.position).m_123344_() + (entry.ultima ? " (with ULTIMA)" : ""));
        return true;
    }

    /** Return the player's backpack contents. Returns whether there was one. */
    public static boolean restoreOnLogin(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        BackpackStore store = BackpackStore.get(server);
        // The entry is taken out first, so from now on its marker fails the owner check as well as
        // being removed directly.
        BackpackStore.BackpackEntry entry = store.packs.remove(player.m_20148_());
        if (entry == null) {
            return false;
        }
        store.m_77762_();
        removeEntity(server, entry);

        // Items that found their way into the player while logged out beat
        // the backpack to their slot; everything else returns where it was.
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < 41; i++) {
            ItemStack stored = entry.items.m_8016_(i);
            if (stored.m_41619_()) {
                continue;
            }
            ItemStack current = i < 36 ? inventory.f_35974_.get(i)
                    : i < 40 ? inventory.f_35975_.get(i - 36) : inventory.f_35976_.get(0);
            if (current.m_41619_()) {
                if (i < 36) {
                    inventory.f_35974_.set(i, stored);
                } else if (i < 40) {
                    inventory.f_35975_.set(i - 36, stored);
                } else {
                    inventory.f_35976_.set(0, stored);
                }
            } else if (!inventory.m_36054_(stored)) {
                player.m_36176_(stored, false);
            }
        }
        if (entry.ultima) {
            UltimaManager.retrieveFromBackpack(player, entry.identity);
        }
        player.f_36095_.m_150429_();
        return true;
    }

    private static void spawnEntity(MinecraftServer server, BackpackStore.BackpackEntry entry) {
        ServerLevel level = server.m_129880_(entry.dimension);
        if (level == null) {
            return; // dimension missing; the entry still holds the contents
        }
        level.m_46865_(BlockPos.m_274446_(entry.position)); // load the chunk first
        BackpackEntity entity = new BackpackEntity(BackpackRegistries.BACKPACK_ENTITY.get(), level);
        entity.m_7678_(entry.position.f_82479_, entry.position.f_82480_, entry.position.f_82481_, 0, 0);
        entity.setOwner(entry.owner);
        level.m_7967_(entity);
        // The entry remembers only this marker's id. getOwnerEntry compares against it, so any
        // older marker of the same owner despawns.
        entry.entityId = entity.m_20148_();
        BackpackStore.get(server).m_77762_();
    }

    private static void removeEntity(MinecraftServer server, BackpackStore.BackpackEntry entry) {
        ServerLevel level = server.m_129880_(entry.dimension);
        // Only a marker in an existing, loaded level can be found here. One not found despawns by
        // itself once it ticks and fails its owner check.
        if (level != null && entry.entityId != null
                && level.m_8791_(entry.entityId) instanceof BackpackEntity entity) {
            entity.m_146870_();
        }
    }

    /**
     * Whether the player may open this backpack. The owner and players
     * passing {@link CleaningMode#canClean} always may; others are refused
     * by the guild no-raid check, and inside an active ward only the ward
     * owner or an ally with basic access may.
     */
    public static boolean canAccess(ServerPlayer player, BackpackStore.BackpackEntry entry) {
        if (CleaningMode.isCleaningActive(player) || player.m_20148_().equals(entry.owner)) {
            return true;
        }
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        long now = zones.now();
        UUID actor = PlayerIdentity.getPlayerUuid(player);
        if (entry.identity != null && GuildManager.isNoRaid(player.f_8924_, actor, entry.identity)) {
            return false;
        }
        // zonesNear may return zones that do not hold the point, so dimension, ward state and bounds
        // are checked again. The first active ward holding the backpack decides; with none, access
        // is open.
        for (ZoneState zone : zones.zonesNear(entry.dimension, entry.position.f_82479_, entry.position.f_82481_)) {
            if (!zone.dimension.equals(entry.dimension) || !WardGuard.isWardActive(zone, now)
                    || !zone.isWithinZone(BlockPos.m_274446_(entry.position))) {
                continue;
            }
            // Compared with the player identity UUID, not the account UUID used in the owner test
            // above.
            if (zone.ownerId.equals(actor)) {
                return true;
            }
            AccessSettings ally = zone.getAlly(actor);
            return ally != null && ally.canAccess(ChestTier.BASIC);
        }
        return true;
    }

    /** Open the backpack screen if the player may access it. */
    static void openScreen(ServerPlayer player, BackpackEntity entity) {
        BackpackStore.BackpackEntry entry = entity.getOwnerEntry(player.f_8924_);
        if (entry == null) {
            return;
        }
        // This refusal returns quietly, before the warded message that canAccess failures get.
        if (!CleaningMode.isCleaningActive(player) && !player.m_20148_().equals(entry.owner)
                && entry.identity != null && GuildManager.checkNoRaid(player, entry.identity)) {
            return;
        }
        if (!canAccess(player, entry)) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.backpack.warded"));
            return;
        }
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (containerId, inventory, p) -> new BackpackMenu(containerId, inventory, entry, entity),
                Component.m_237110_("gui.elsazo.backpack.title", entry.name)),
                buf -> {
                    // Field order and the 32 limit must match BackpackMenu.fromNetwork.
                    buf.m_130072_(entry.name, 32);
                    buf.writeBoolean(entry.ultima);
                });
        player.m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    /** Hand a stowed ULTIMA to a player with access to the backpack. */
    static void returnItemsIfPossible(ServerPlayer player, BackpackStore.BackpackEntry entry) {
        if (!entry.ultima || !canAccess(player, entry)) {
            return;
        }
        if (UltimaManager.retrieveFromBackpack(player, entry.identity)) {
            // The flag clears only on success, so a failed retrieval leaves the ULTIMA for a later
            // attempt or the owner's login.
            entry.ultima = false;
            BackpackStore.get(player.f_8924_).m_77762_();
        }
    }

    /**
     * Lowest priority, so higher-priority logout handlers see the inventory before it is moved
     * away.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!enabled || serverStopping) {
            return;
        }
        // Only live survival players that are not fake players get a backpack. Anyone else keeps
        // their inventory as it is.
        if (event.getEntity() instanceof ServerPlayer player
                && !(player instanceof FakePlayer)
                && player.f_8941_.m_9290_() == GameType.SURVIVAL
                && player.m_6084_()) {
            // Move the carried item into the inventory, if it fits, so the
            // backpack gets it.
            ItemStack cursor = player.f_36096_.m_142621_();
            // An ULTIMA on the cursor stays there. Otherwise the cursor empties only when the add
            // reports success.
            if (!cursor.m_41619_() && !UltimaManager.isUltima(cursor)
                    && player.m_150109_().m_36054_(cursor)) {
                player.f_36096_.m_142503_(ItemStack.f_41583_);
            }
            storeOnLogout(player);
        }
    }

    /**
     * High priority, so the inventory is restored before normal-priority login handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && restoreOnLogin(player)) {
            player.m_213846_(Component.m_237115_("message.elsazo.backpack.back").m_130940_(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        serverStopping = true;
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        serverStopping = false;
    }

    /** Every 1200 ticks: expire backpacks left unclaimed. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs in the END phase only, and only when the tick count is a multiple of 1200, which is
        // about once a minute at 20 ticks per second.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 1200 != 0) {
            return;
        }
        // Wall-clock milliseconds, compared with entry.created.
        expireAbandoned(event.getServer(), System.currentTimeMillis());
    }

    /**
     * Remove every backpack older than the retention window. A stowed
     * ULTIMA is passed to {@link UltimaManager#onBackpackAbandoned}, and
     * any soul items inside have their souls released.
     */
    public static void expireAbandoned(MinecraftServer server, long now) {
        BackpackStore store = BackpackStore.get(server);
        Iterator<Map.Entry<UUID, BackpackStore.BackpackEntry>> it = store.packs.entrySet().iterator();
        while (it.hasNext()) {
            BackpackStore.BackpackEntry entry = it.next().getValue();
            // An entry younger than RETENTION_MS survives. With the default of 21 days =
            // 1,814,400,000 ms, an entry last seen exactly that long ago is removed.
            if (now - entry.created < RETENTION_MS) {
                continue;
            }
            // Removing through the iterator keeps the loop valid while entries go.
            it.remove();
            store.m_77762_();
            removeEntity(server, entry);
            if (entry.ultima) {
                UltimaManager.onBackpackAbandoned(server, entry.identity);
            }

            SoulLedger ledger = SoulLedger.load(server);
            // Only souls whose id is in the ledger are released. Other soul items stay in the
            // discarded container.
            for (int i = 0; i < 41; i++) {
                ItemStack stack = entry.items.m_8020_(i);
                if (UltimaManager.isSoul(stack)) {
                    SoulLedger.SoulEntry soul = ledger.souls.get(SoulItem.getSoulId(stack));
                    if (soul != null) {
                        UltimaManager.releaseSoul(server, soul, "its backpack was abandoned");
                    }
                }
            }
            ZoneManager.get(server).log("backpack of " + entry.name + " gone after 3 weeks");
        }
    }

    /**
     * Move every backpack in the rift dimension to the zone of its linked
     * player, or to the world spawn if there is none.
     */
    public static void relocateFromRift(MinecraftServer server) {
        BackpackStore store = BackpackStore.get(server);
        // Iterates over a snapshot of the values.
        for (BackpackStore.BackpackEntry entry : new ArrayList<>(store.packs.values())) {
            if (!entry.dimension.equals(RiftManager.RIFT_LEVEL_KEY)) {
                continue;
            }
            removeEntity(server, entry);
            ZoneState house = ZoneManager.get(server).getZone(entry.identity);
            // level stays null both when the linked player has no zone and when that zone's
            // dimension is not loaded. Both cases use the fallback below.
            ServerLevel level = house == null ? null : server.m_129880_(house.dimension);
            BlockPos pos;
            if (level != null) {
                // One block above the zone's pos.
                pos = house.pos.m_7494_();
            } else {
                level = server.m_129783_();
                pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        level.m_220360_());
            }
            entry.dimension = level.m_46472_(); // point the entry at the new resting place
            entry.position = Vec3.m_82539_(pos);
            // Spawns a new marker and records its id, so the entry follows the move.
            spawnEntity(server, entry);
        }
    }

    /**
     * Keyed by the account UUID used in storeOnLogout, which is also the owner a marker stores.
     */
    @Nullable
    public static BackpackStore.BackpackEntry getEntry(MinecraftServer server, UUID ownerId) {
        return BackpackStore.get(server).packs.get(ownerId);
    }
}
