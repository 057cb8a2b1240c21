package dev.elsazo.core;

import java.util.UUID;

import dev.elsazo.boss.BossRegistry;
import dev.elsazo.bloom.NovaItem;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.CelestiumContract;
import dev.elsazo.stellar.CelestiumMultitool;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarAxeItem;
import dev.elsazo.stellar.StellarPickaxe;
import dev.elsazo.stellar.StellarSword;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps stash items (stellarite, celestium and the gear made from them) inside
 * zones. Stash items are bounced out of foreign menus back to the player,
 * placing or displaying them where the player has no zone access is blocked,
 * tossing them is refused, dropped stash items expire, and block entity storage
 * outside any zone is swept clean of them.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class StashProtection {

    /**
     * Static members only; never instantiated.
     */
    private StashProtection() {}

    /** Persistent-data key holding the time a stash item entity was first seen. */
    private static final String STASH_BORN_TAG = "elsazo_stash_born";
    /**
     * 10 × 60,000 ms = 600,000 ms, ten minutes of wall-clock time.
     */
    private static final long STASH_TIMEOUT_MS = 10 * 60_000L;

    /**
     * True if the stack is a stash item, or a container item holding one
     * (nested containers are checked up to three levels deep).
     */
    public static boolean isStashItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_150930_(ItemRegistry.stellariteBit.get())
                || stack.m_150930_(ItemRegistry.stellariteIngot.get())
                || stack.m_150930_(ItemRegistry.stellariteBlockItem.get())
                || stack.m_150930_(ItemRegistry.celestiumIngot.get())
                || stack.m_150930_(ItemRegistry.celestiumBlockItem.get())
                || stack.m_150930_(BossRegistry.stellariteHeart.get())
                || stack.m_150930_(BossRegistry.celestiumHeart.get())
                || stack.m_41720_() instanceof StellarArmorItem
                || stack.m_41720_() instanceof StellarSword
                || stack.m_41720_() instanceof StellarPickaxe
                || stack.m_41720_() instanceof StellarAxeItem
                || stack.m_41720_() instanceof CelestiumMultitool
                || stack.m_41720_() instanceof CelestiumContract
                    && CelestiumContract.isSignedContract(stack)
                || stack.m_41720_() instanceof NovaItem) return true;
        return containsStashItem(stack, 0);
    }

    /**
     * Only items stored as block entity data are looked into. Each inner stack is tested in full,
     * and its own contents are searched one level deeper.
     */
    private static boolean containsStashItem(ItemStack stack, int depth) {
        CompoundTag tag = stack.m_41783_();
        // Type 10 is the NBT compound id. A missing tag or a tag of another type means nothing is
        // stored inside.
        if (depth > 2 || tag == null || !tag.m_128425_("BlockEntityTag", 10)) return false;
        ListTag items = tag.m_128469_("BlockEntityTag").m_128437_("Items", 10);
        for (int i = 0; i < items.size(); ++i) {
            ItemStack inner = ItemStack.m_41712_(items.m_128728_(i));
            if (isStashItem(inner) || containsStashItem(inner, depth + 1)) return true;
        }
        return false;
    }

    /**
     * True if the player owns the zone at the position, or is an ally there with
     * BASIC access or a storage tier of at least 1.
     */
    public static boolean canAccess(ServerPlayer player, ResourceKey<Level> dim, BlockPos pos) {
        // Outside any zone there is no owner or ally, so no one has access there.
        ZoneState zone = ZoneManager.get(player.f_8924_).getZoneAt(dim, pos);
        if (zone == null) return false;
        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        if (zone.ownerId.equals(uuid)) return true;
        dev.elsazo.data.AccessSettings as = zone.getAlly(uuid);
        // Either grant is enough for an ally. An ally with neither is treated like a stranger.
        return as != null && (as.canAccess(ChestTier.BASIC) || as.storageTier >= 1);
    }

    /**
     * Bounce stash items out of any menu that is not the player's inventory and
     * not one of this mod's own menus when it closes.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void onClose(net.minecraftforge.event.entity.player.PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer sp)
            returnStashedItems(sp, event.getContainer());
    }

    /** Logging out with a menu open does not fire the close event. */
    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && sp.f_36096_ != sp.f_36095_)
            returnStashedItems(sp, sp.f_36096_);
    }

    static void returnStashedItems(ServerPlayer player, AbstractContainerMenu menu) {
        if (menu == player.f_36095_) return;   // the player's own inventory menu
        // This mod's own menus handle stash items themselves and are never bounced.
        if (menu.getClass().getName().startsWith("dev.elsazo")) return;  // ours
        // For these menus, zone access at the slot's position does not exempt the items.
        String menuCls = menu.getClass().getName();
        boolean storeInternal = menuCls.endsWith("AlchBagContainer")
                || menuCls.endsWith("MercurialEyeContainer");

        // Counts only what actually left a slot, for the chat message.
        int bounced = 0;
        for (Slot slot : menu.f_38839_) {
            // The player's own slots in a foreign menu are left alone.
            if (slot.f_40218_ == player.m_150109_()) continue;   // the player's own inventory
            // A result slot only shows an output made from other slots; taking it would skip the recipe.
            if (slot.f_40218_ instanceof net.minecraft.world.inventory.ResultContainer) continue;
            if (slot.m_6657_() && isStashItem(slot.m_7993_())) {
              boolean enderChest = slot.f_40218_ instanceof net.minecraft.world.inventory.PlayerEnderChestContainer;
                // Storage inside a zone the player may access keeps its items;
                // ender chests never do.
                if (!storeInternal && !enderChest
                        && canAccess(player, player.m_9236_().m_46472_(), getSlotPos(slot, player))) continue;
                // Takes the whole stack out of the slot. An empty result means nothing was taken,
                // and nothing is counted.
                ItemStack core = slot.m_6201_(slot.m_7993_().m_41613_());
                if (!core.m_41619_()) {
                    // Read before the stack goes to the inventory, which may change it.
                    int count = core.m_41613_();
                    player.m_150109_().m_150079_(core);
                    bounced += count;
                }
            }
        }
        // Silent when nothing was bounced.
        if (bounced > 0) player.m_5661_(
                Component.m_237110_("message.elsazo.stash.bounced", bounced).m_130940_(ChatFormatting.RED), false);
    }

    // Position of the slot's container, falling back to the player's position.
    private static BlockPos getSlotPos(Slot slot, ServerPlayer player) {
        // Slots of any other container are checked at the player's position.
        if (slot.f_40218_ instanceof BlockEntity be) return be.m_58899_();
        if (slot.f_40218_ instanceof Entity e) return e.m_20183_();
        return player.m_20183_();
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Stash blocks themselves, or placed blocks whose storage already holds stash items.
        BlockEntity placed = level.m_7702_(event.getPos());
        // Stash blocks are guarded even when they have no storage.
        boolean watchablePlace = event.getPlacedBlock().m_60713_(BlockRegistry.stellariteBlock.get())
                || event.getPlacedBlock().m_60713_(BlockRegistry.celestiumBlock.get());
        // A placed container whose storage already holds stash items counts too. Otherwise items
        // carried inside a container item could be set down outside a zone.
        if (!watchablePlace
                && (placed == null || !StashProtection.holdsStashItem(placed))) return;
        ResourceKey<Level> dim = level.m_46472_();
        // Placing inside a zone the player may access is always allowed.
        if (canAccess(sp, dim, event.getPos())) return;
        event.setCanceled(true);
        // Shown on the action bar, not in chat.
        sp.m_5661_(Component.m_237115_("message.elsazo.stash.no_place").m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Both interact events go through the same guard. Item frames and armor stands may arrive
     * through either one.
     */
    @SubscribeEvent
    public static void onFrame(PlayerInteractEvent.EntityInteract event) {
        guardDisplayInteract(event, event.getTarget());
    }

    @SubscribeEvent
    public static void onStand(PlayerInteractEvent.EntityInteractSpecific event) {
        guardDisplayInteract(event, event.getTarget());
    }

    // Item frames and armor stands may not be given stash items outside the player's zones.
    private static void guardDisplayInteract(PlayerInteractEvent event, Entity target) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(target instanceof net.minecraft.world.entity.decoration.ItemFrame)
                && !(target instanceof net.minecraft.world.entity.decoration.ArmorStand)) return;
        // Only the item in the interacting hand is checked; the other hand is not.
        if (!isStashItem(sp.m_21120_(event.getHand()))) return;
        if (canAccess(sp, sp.m_9236_().m_46472_(), target.m_20183_())) return;
        event.setCanceled(true);
        sp.m_5661_(Component.m_237115_("message.elsazo.stash.no_display").m_130940_(ChatFormatting.RED), true);
    }

    // Tossed stash items go back into the inventory; only what does not fit is thrown.
    @SubscribeEvent
    public static void onToss(net.minecraftforge.event.entity.item.ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        if (!isStashItem(event.getEntity().m_32055_())) return;
        // Works on a copy. The thrown entity's stack changes only if a remainder is set back on
        // it.
        ItemStack bounce = event.getEntity().m_32055_().m_41777_();
        sp.m_150109_().m_36054_(bounce);          // leaves the remainder in the stack
        // Fully stored, so the toss is cancelled and no entity is left behind.
        if (bounce.m_41619_()) event.setCanceled(true);
        else event.getEntity().m_32045_(bounce);  // the remainder is still thrown
        // Resync the inventory menu.
        sp.f_36095_.m_38946_();
        sp.m_5661_(Component.m_237115_("message.elsazo.stash.no_drop").m_130940_(ChatFormatting.RED), true);
    }

    /**
     * True if a stash item may not be inserted into the container: a block entity
     * or entity on a server level that is neither inside a zone nor a temporary zone.
     */
    public static boolean isBlockedInsert(net.minecraft.world.Container container, ItemStack stack) {
        if (!isStashItem(stack)) return false;
        Level level; BlockPos pos;
        // Storage that is neither a block entity nor an entity is never blocked.
        if (container instanceof BlockEntity be) { level = be.m_58904_(); pos = be.m_58899_(); }
        else if (container instanceof Entity e) { level = e.m_9236_(); pos = e.m_20183_(); }
        else return false;
        // Client levels are never blocked. On the server, zones and unexpired temporary zones both
        // allow the insert.
        return level instanceof ServerLevel sl && !isInTempZone(sl.m_7654_(), sl.m_46472_(), pos);
    }

    // Stash item entities expire: one loaded from disk more than ten minutes
    // after it was first seen does not join the level.
    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;   // server side only
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        if (!isStashItem(item.m_32055_())) return;
        CompoundTag data = item.getPersistentData();
        long now = System.currentTimeMillis();
        // The stamp goes into persistent data, so it stays with the entity when it is saved and
        // loaded.
        if (!data.m_128441_(STASH_BORN_TAG)) {
            data.m_128356_(STASH_BORN_TAG, now);   // first seen: record the time
        } else if (event.loadedFromDisk() && now - data.m_128454_(STASH_BORN_TAG) > STASH_TIMEOUT_MS) {
            event.setCanceled(true);
        }
    }

    /*
     * Temporary zones: for a while after being added, a zone's area still counts
     * as protected storage for the sweep and for insert checks.
     */
    private record TempZone(ResourceKey<Level> dimension, BlockPos center, int radius, long expiresAt) {}

    private static final java.util.List<TempZone> tempZones = dev.elsazo.core.TrackedCollections.registerCollection(new java.util.ArrayList<>());

    /**
     * 30 × 60,000 ms = 1,800,000 ms, thirty minutes.
     */
    private static final long TEMP_ZONE_LIFETIME_MS = 30 * 60_000L;

    public static void addTempZone(ZoneState zone) {
        long now = System.currentTimeMillis();
        // Expired entries are pruned only here. Lookups skip them on their own.
        tempZones.removeIf(z -> z.expiresAt() < now);
        tempZones.add(new TempZone(zone.dimension, zone.pos, zone.zoneSize, now + TEMP_ZONE_LIFETIME_MS));
    }

    // True if the position lies in a zone or in an unexpired temporary zone.
    static boolean isInTempZone(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        // A real zone always counts, whatever the temporary list holds.
        if (ZoneManager.get(server).getZoneAt(dimension, pos) != null) return true;
        long now = System.currentTimeMillis();
        for (TempZone z : tempZones)
            if (z.expiresAt() > now && z.dimension().equals(dimension)
                    && ZoneGeometry.isInRange(z.center(), z.radius(), pos)) return true;
        return false;
    }

    /*
     * Chunks are queued for a storage sweep when they load, and periodically
     * around every online player; a limited number is swept each tick.
     */
    private static final int CHUNK_RADIUS = 4;   // 9x9 chunks around each player
    /**
     * At 20 ticks per second, 6000 ticks is a rescan every five minutes.
     */
    private static final int CHECK_INTERVAL_TICKS = 6000;
    /**
     * A radius of 4 gives 81 chunks per player, so each player adds about six ticks of sweeping.
     */
    private static final int CHUNKS_PER_TICK = 16;

    private record PendingChunk(ResourceKey<Level> dimension, long chunkKey) {}
    private static final java.util.Deque<PendingChunk> pendingChunks = dev.elsazo.core.TrackedCollections.registerCollection(new java.util.ArrayDeque<>());
    private static final java.util.Set<Long> queuedChunks = dev.elsazo.core.TrackedCollections.registerCollection(new java.util.HashSet<>());

    /** A chunk already waiting in the queue is not queued again. */
    private static void queueChunk(ServerLevel level, net.minecraft.world.level.ChunkPos pos) {
        // This key must be built the same way as the one released in onServerTick. Otherwise a
        // chunk would stay marked as queued and never be queued again.
        long key = pos.m_45588_() ^ ((long) level.m_46472_().m_135782_().hashCode() << 42);
        if (queuedChunks.add(key)) pendingChunks.add(new PendingChunk(level.m_46472_(), pos.m_45588_()));
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getChunk() instanceof LevelChunk chunk)
            queueChunk(level, chunk.m_7697_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        // Chunks that are already waiting are not added twice, so overlapping players add no extra
        // work.
        if (server.m_129921_() % CHECK_INTERVAL_TICKS == 0) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                ChunkPos c = p.m_146902_();
                for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++)
                    for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++)
                        queueChunk(p.m_284548_(), new ChunkPos(c.f_45578_ + dx, c.f_45579_ + dz));
            }
        }
        for (int i = 0; i < CHUNKS_PER_TICK && !pendingChunks.isEmpty(); i++) {
            PendingChunk next = pendingChunks.poll();
            ServerLevel level = server.m_129880_(next.dimension());
            ChunkPos pos = new ChunkPos(next.chunkKey());
            // Popped, so a later load may queue it again.
            queuedChunks.remove(pos.m_45588_() ^ ((long) next.dimension().m_135782_().hashCode() << 42));
            // An unknown dimension or a missing chunk is skipped. Its key is already released, so
            // it can be queued again.
            LevelChunk chunk = level == null ? null
                : level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk != null) purgeChunk(server, level, chunk);
        }
    }

    /**
     * Remove stash items from the storage of block entities in the chunk that are
     * outside any zone and not this mod's own; returns how many were removed.
     */
    static int purgeChunk(MinecraftServer server, ServerLevel level, LevelChunk chunk) {
        int removed = 0;
        // Copy, since removing items may touch the block entity map.
        for (BlockEntity be : new java.util.ArrayList<>(chunk.m_62954_().values())) {
            if (be.m_58901_()) continue;
            // This mod's own block entities keep their contents.
            if (be.getClass().getName().startsWith("dev.elsazo")) continue;
            // Storage in a zone or an unexpired temporary zone keeps its contents.
            if (isInTempZone(server, level.m_46472_(), be.m_58899_())) continue;
            removed += removeStashItems(be);
        }
        // One log line per chunk, and only when something was removed.
        if (removed > 0) ZoneManager.get(server).log("stash: " + removed
            + " valuable(s) removed from storage outside any zone in chunk "
            + chunk.m_7697_() + " (" + level.m_46472_().m_135782_() + ")");
        return removed;
    }

    /**
     * Strip every stash item from a block entity's storage, through its item
     * handler if it has one, else through its container. Returns how many were removed.
     */
    static int removeStashItems(BlockEntity be) {
        int removed = 0;
        // The item handler takes precedence. The container path is used only when no handler is
        // present.
        var handlerCap = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve().orElse(null);
        if (handlerCap != null) {
            for (int s = 0; s < handlerCap.getSlots(); s++) {
                ItemStack held = handlerCap.getStackInSlot(s);
                if (!isStashItem(held)) continue;
                // If the handler refuses extraction, fall back to the container slot.
                ItemStack pulled = handlerCap.extractItem(s, held.m_41613_(), false);
                // The fallback uses the handler's slot index as the container slot index.
                if (pulled.m_41619_() && be instanceof net.minecraft.world.Container cc) pulled = cc.m_8016_(s);
                removed += pulled.m_41613_();
            }
        } else if (be instanceof net.minecraft.world.Container cc) {
            for (int s = 0; s < cc.m_6643_(); s++)
                if (isStashItem(cc.m_8020_(s)))
                    removed += cc.m_8016_(s).m_41613_();
        }
        // Marked as changed only when something was taken out.
        if (removed > 0) be.m_6596_();
        return removed;
    }

    private static boolean holdsStashItem(BlockEntity be) {
        // Checks in the same order as removeStashItems: the handler first, then the container.
        var cap = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve().orElse(null);
        if (cap != null) {
            for (int s = 0; s < cap.getSlots(); s++)
                if (isStashItem(cap.getStackInSlot(s))) return true;
        } else if (be instanceof net.minecraft.world.Container cc) {
            for (int s = 0; s < cc.m_6643_(); s++)
                if (isStashItem(cc.m_8020_(s))) return true;
        }
        return false;
    }

    // Drops the contents of a core's two inventories at the position and empties them.
    public static void dropStashContents(ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof dev.elsazo.core.CoreBlockEntity core)) return;
        // The secondary inventory is dropped before the primary one. Every non-empty stack is
        // dropped, not only stash items.
        for (var handler : new net.minecraftforge.items.ItemStackHandler[]{
                core.getModuleHandler(), core.getFuelHandler()}) {
            for (int s = 0; s < handler.getSlots(); s++) {
                ItemStack st = handler.getStackInSlot(s);
                if (st.m_41619_()) continue;
                // Dropped at the block's center, one block above its base. For example, pos (10,
                // 64, -3) drops at (10.5, 65.0, -2.5).
                net.minecraft.world.Containers.m_18992_(level, pos.m_123341_() + 0.5,
                    pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, st.m_41777_());
                // Each slot is emptied after its copy is dropped, so the same items cannot be
                // dropped twice.
                handler.setStackInSlot(s, ItemStack.f_41583_);
            }
        }
    }
}
