package dev.elsazo.core;

import dev.elsazo.boss.BossRegistry;
import dev.elsazo.data.AllyPerms;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.registry.ModBlocks;
import dev.elsazo.registry.ModItems;
import dev.elsazo.stellar.CelestiumMultitoolItem;
import dev.elsazo.stellar.ContractItem;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarPickaxeItem;
import dev.elsazo.stellar.StellarSwordItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Valuables never leave an Emc core's reach.
 *
 * Stellarite and Celestium materials, the Stellarite and Celestium Hearts, the stellar tools and armour,
 * signed contracts, and container items holding any of them, may only be stored inside a zone where the
 * player has standing:
 *   - closing a container and logging out sweep the open menu, bouncing the items back to the player;
 *   - placing storage, filling item frames and armour stands, and tossing items are checked;
 *   - loaded chunks (and a periodic sweep around players) purge valuables from block entities outside
 *     any claimed ground.
 *
 * A deliberately broken zone keeps its ground claimed for a while, see {@link #freed(CoreRecord)}.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class StashRules {

    /** Tag an item the first time it hits the ground, so its time there is known. Internal only. */
    private static final String BORN = "elsazo_stash_born";
    /** How long a valuable may lie on the ground before it is removed on reload. */
    private static final long GROUND_MS = 10L * 60_000;

    private StashRules() {
    }

    /** Items that may never be stored outside a core's reach. */
    public static boolean restricted(ItemStack s) {
        // Empty stacks never count, which also ends the nested check at empty container slots.
        if (s.m_41619_()) return false;
        if (s.m_150930_(ModItems.STELLARITE_BIT.get())
                || s.m_150930_(ModItems.STELLARITE_INGOT.get())
                || s.m_150930_(ModItems.STELLARITE_BLOCK.get())
                || s.m_150930_(ModItems.CELESTIUM_INGOT.get())
                || s.m_150930_(ModItems.CELESTIUM_BLOCK.get())
                || s.m_150930_(BossRegistry.STELLARITE_HEART.get())
                || s.m_150930_(BossRegistry.CELESTIUM_HEART.get())
                || s.m_41720_() instanceof StellarArmorItem
                || s.m_41720_() instanceof StellarSwordItem
                || s.m_41720_() instanceof StellarPickaxeItem
                || s.m_41720_() instanceof CelestiumMultitoolItem
                || (s.m_41720_() instanceof ContractItem && ContractItem.isSigned(s))) {
            return true;
        }
        // Container items whose stored NBT contents hold valuables count too.
        return holdsRestricted(s, 0);
    }

    /**
     * Whether a container item's stored contents (its BlockEntityTag items) hold valuables, looking a
     * few levels deep into nested containers.
     */
    private static boolean holdsRestricted(ItemStack s, int depth) {
        CompoundTag tag = s.m_41783_();
        if (depth > 2 || tag == null || !tag.m_128425_("BlockEntityTag", 10)) {
            return false;
        }
        // Only compound entries under BlockEntityTag.Items are read. Contents stored any other way
        // are not seen.
        ListTag items = tag.m_128469_("BlockEntityTag").m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            ItemStack inner = ItemStack.m_41712_(items.m_128728_(i));
            if (restricted(inner) || holdsRestricted(inner, depth + 1)) return true;
        }
        return false;
    }

    /** The single rule every check is judged by: the owner or an ally who may open basic chests here. */
    public static boolean mayStoreAt(ServerPlayer p, ResourceKey<Level> dim, BlockPos pos) {
        CoreRecord zone = EmcRegistry.get(p.f_8924_).zoneContaining(dim, pos);
        // Ground outside every standing zone refuses everyone, and a broken zone's grace period
        // does not apply here.
        if (zone == null) return false;
        UUID me = Identity.uuid(p);
        if (zone.owner.equals(me)) return true;
        AllyPerms ally = zone.ally(me);
        // Allies pass only with permission to open basic chests.
        return ally != null && ally.mayOpen(ChestTier.BASIC);
    }

    // ---- menus: if the viewer has no standing here, the valuables go back to them ----

    /** Closing is when an opened menu settles. Runs at low priority so other handlers finish first. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer p) sweepMenu(p, event.getContainer());
    }

    /** A disconnect leaves the open menu behind, so sweep it too. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // When the open menu is the player's own inventory menu, no other container is open.
        if (event.getEntity() instanceof ServerPlayer p && p.f_36096_ != p.f_36095_) {
            sweepMenu(p, p.f_36096_);
        }
    }

    static void sweepMenu(ServerPlayer p, AbstractContainerMenu menu) {
        // The player's inventory menu and this mod's own menus are exempt.
        if (menu == p.f_36095_ || menu.getClass().getName().startsWith("dev.elsazo")) return;
        // These portable stores may never hold the valuables, zone or not. Matched by class name.
        final String cls = menu.getClass().getName();
        // Names are matched by suffix, so these class names are caught in any package.
        final boolean never = cls.endsWith("AlchBagContainer") || cls.endsWith("MercurialEyeContainer");
        int back = 0;
        for (Slot slot : menu.f_38839_) {
            // Slots backed by the player's own inventory, result slots that only show an output
            // made from other slots, empty slots and ordinary items are skipped.
            if (slot.f_40218_ == p.m_150109_() || slot.f_40218_ instanceof ResultContainer
                    || !slot.m_6657_() || !restricted(slot.m_7993_())) continue;
            // An ender chest is the player's private storage, not a zone container, so a place test
            // alone would let valuables rest in it; it is always refused.
            boolean ender = slot.f_40218_ instanceof PlayerEnderChestContainer;
            // Judged at the container's position, or the player's if it has none, in the player's
            // current dimension.
            if (!never && !ender && mayStoreAt(p, p.m_9236_().m_46472_(), where(slot, p))) continue;
            ItemStack taken = slot.m_6201_(slot.m_7993_().m_41613_());
            // A slot that refuses removal keeps its stack.
            if (taken.m_41619_()) continue;
            // Items taken out go back to the player rather than being destroyed.
            p.m_150109_().m_150079_(taken);
            back += taken.m_41613_();
        }
        // One chat message per sweep, carrying the total item count.
        if (back > 0) {
            p.m_5661_(Component.m_237110_("message.elsazo.stash.bounced", back)
                    .m_130940_(ChatFormatting.RED), false);
        }
    }

    /** The place a menu slot's container stands; the player's spot for anything else. */
    private static BlockPos where(Slot slot, ServerPlayer p) {
        if (slot.f_40218_ instanceof BlockEntity be) return be.m_58899_();
        if (slot.f_40218_ instanceof Entity e) return e.m_20183_();
        // Containers with no place of their own are judged where the player stands.
        return p.m_20183_();
    }

    // ---- the world: placing, displays, dropping ----

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(event.getLevel() instanceof ServerLevel lvl)) return;
        // Read after placement, so a container placed from an item with saved contents is judged
        // by those contents.
        BlockEntity be = lvl.m_7702_(event.getPos());
        // Valuable blocks are refused by what they are; containers by what is already inside.
        boolean valuableBlock = event.getPlacedBlock().m_60713_(ModBlocks.STELLARITE_BLOCK.get())
                || event.getPlacedBlock().m_60713_(ModBlocks.CELESTIUM_BLOCK.get());
        boolean storesValuables = valuableBlock || (be != null && holdsAny(be));
        if (storesValuables && !mayStoreAt(p, lvl.m_46472_(), event.getPos())) {
            event.setCanceled(true);
            // The true flag shows the message above the hotbar. sweepMenu passes false, which
            // sends its message to chat.
            p.m_5661_(Component.m_237115_("message.elsazo.stash.no_place")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    /** Item frames and armour stands may only take valuables where the player may store them. */
    @SubscribeEvent
    public static void onFrame(PlayerInteractEvent.EntityInteract event) {
        guardDisplay(event, event.getTarget());
    }

    /**
     * Both interaction events are guarded because armour stands are used through the
     * position-specific one.
     */
    @SubscribeEvent
    public static void onStand(PlayerInteractEvent.EntityInteractSpecific event) {
        guardDisplay(event, event.getTarget());
    }

    private static void guardDisplay(PlayerInteractEvent event, Entity target) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(target instanceof ItemFrame
                || target instanceof ArmorStand)) return;
        // Only the stack in the hand being used is checked.
        if (restricted(p.m_21120_(event.getHand()))
                && !mayStoreAt(p, p.m_9236_().m_46472_(), target.m_20183_())) {
            event.setCanceled(true);
            p.m_5661_(Component.m_237115_("message.elsazo.stash.no_display")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p) || !restricted(event.getEntity().m_32055_())) return;
        // Cancelling the toss alone would destroy the stack, so it is first put back into the
        // player's inventory, and the throw is cancelled only once all of it fitted.
        ItemStack rest = event.getEntity().m_32055_().m_41777_();
        // Adding shrinks rest to whatever did not fit.
        p.m_150109_().m_36054_(rest);
        if (rest.m_41619_()) {
            // Cancelled only once the whole stack is back, so nothing is lost.
            event.setCanceled(true);
        } else {                                     // not everything had room: the remainder drops
            event.getEntity().m_32045_(rest);
        }
        p.f_36095_.m_38946_();                       // push the inventory change to the client
        p.m_5661_(Component.m_237115_("message.elsazo.stash.no_drop")
                .m_130940_(ChatFormatting.RED), true);
    }

    /** Whether a container standing outside any claimed ground must refuse this stack. */
    public static boolean refusesValuable(Container destination, ItemStack stack) {
        // Unlike mayStoreAt, this judges the ground and not a player. Any claimed ground accepts,
        // including a broken zone during its grace period.
        if (!restricted(stack)) return false;
        Level level;
        BlockPos pos;
        if (destination instanceof BlockEntity be) {
            level = be.m_58904_();
            pos = be.m_58899_();
        } else if (destination instanceof Entity e) {
            level = e.m_9236_();
            pos = e.m_20183_();
        } else {
            // Containers that are neither block entities nor entities never refuse.
            return false;
        }
        // Off the server level, nothing is refused.
        return level instanceof ServerLevel lvl
                && !claimed(lvl.m_7654_(), lvl.m_46472_(), pos);
    }

    /**
     * Valuables on the ground are stamped when they first appear; once reloaded from disk after
     * GROUND_MS they are removed.
     */
    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ItemEntity item)
                || !restricted(item.m_32055_())) return;
        CompoundTag data = item.getPersistentData();
        long now = System.currentTimeMillis();
        // The stamp lives in persistent entity data, so it survives saving and reloading.
        if (!data.m_128441_(BORN)) {
            data.m_128356_(BORN, now);               // first contact with the ground
        } else if (event.loadedFromDisk() && now - data.m_128454_(BORN) > GROUND_MS) {
            event.setCanceled(true);                 // stale item from an old save
        }
    }

    // ---- chunks: nothing valuable stays stored outside a zone ----

    /** A recently broken zone whose ground counts as claimed until {@code until}. */
    private record Freed(ResourceKey<Level> dim, BlockPos centre, int size, long until) {
    }

    /** Deliberately broken zones keep their ground claimed for a while, so the owner can recover. */
    private static final List<Freed> FREED = TransientState.track(new ArrayList<>());
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    private static final long FREED_MS = 30 * 60_000L;

    // chunks waiting to be swept, worked off a few per tick
    private static final Deque<ChunkRef> QUEUE = TransientState.track(new ArrayDeque<>());
    private static final Set<Long> QUEUED = TransientState.track(new HashSet<>());
    /**
     * A radius of 4 is a 9 × 9 square, 81 chunks per player.
     */
    private static final int AROUND = 4;         // chunk radius swept around each player
    /**
     * 20 × 300 = 6,000 ticks, which is 5 min at 20 ticks per second.
     */
    private static final int EVERY = 20 * 300;   // ...repeated every 5 min
    /**
     * At this rate, the 81 chunks around one player take six ticks.
     */
    private static final int PER_TICK = 16;      // chunks swept per tick

    private record ChunkRef(ResourceKey<Level> dim, long pos) {
    }

    /** Called when a zone is broken on purpose: its ground still counts as claimed for FREED_MS. */
    public static void freed(CoreRecord c) {
        long now = System.currentTimeMillis();
        // Expired entries are only dropped when another zone is freed. Until then, claimed skips
        // them by their time.
        FREED.removeIf(f -> f.until() < now);
        FREED.add(new Freed(c.dimension, c.pos, c.zoneSize, now + FREED_MS));
    }

    /**
     * Ground inside a standing zone, or inside a recently broken one whose grace has not lapsed.
     */
    static boolean claimed(MinecraftServer server, ResourceKey<Level> dim, BlockPos pos) {
        if (EmcRegistry.get(server).zoneContaining(dim, pos) != null) return true;
        long now = System.currentTimeMillis();
        for (Freed f : FREED) {
            if (f.until() > now && f.dim().equals(dim) && ZoneMath.contains(f.centre(), f.size(), pos)) {
                return true;
            }
        }
        return false;
    }

    /** Every loaded chunk is queued for a sweep. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel lvl && event.getChunk() instanceof LevelChunk chunk) {
            queue(lvl, chunk.m_7697_());
        }
    }

    private static void queue(ServerLevel lvl, ChunkPos pos) {
        // The chunk position is XORed with the dimension name's hash shifted up 42 bits. This
        // keeps equal coordinates in different dimensions apart, and onServerTick must build the
        // same key to release it.
        long key = pos.m_45588_() ^ ((long) lvl.m_46472_().m_135782_().hashCode() << 42);
        // A chunk that is already queued is not added twice.
        if (QUEUED.add(key)) {
            QUEUE.add(new ChunkRef(lvl.m_46472_(), pos.m_45588_()));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        // Chunks that stay loaded are only checked once on load, so the chunks around each player
        // are re-queued periodically.
        if (server.m_129921_() % EVERY == 0) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                ChunkPos c = p.m_146902_();
                for (int dx = -AROUND; dx <= AROUND; dx++) {
                    for (int dz = -AROUND; dz <= AROUND; dz++) {
                        queue(p.m_284548_(), new ChunkPos(c.f_45578_ + dx, c.f_45579_ + dz));
                    }
                }
            }
        }

        for (int i = 0; i < PER_TICK && !QUEUE.isEmpty(); i++) {
            ChunkRef ref = QUEUE.poll();
            ServerLevel lvl = server.m_129880_(ref.dim());
            ChunkPos pos = new ChunkPos(ref.pos());
            // Removed from the set before sweeping, so the chunk can be queued again at once.
            QUEUED.remove(pos.m_45588_() ^ ((long) ref.dim().m_135782_().hashCode() << 42));
            LevelChunk chunk =
                    lvl == null ? null : lvl.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk != null) sweepChunk(server, lvl, chunk);
        }
    }

    /**
     * Purges valuables from every block entity in this chunk that stands on unclaimed ground. Loose
     * items on the floor are not touched here.
     */
    static int sweepChunk(MinecraftServer server, ServerLevel lvl, LevelChunk chunk) {
        int gone = 0;
        // Copied first so the loop does not run over the chunk's live map.
        for (BlockEntity be : new ArrayList<>(chunk.m_62954_().values())) {
            // This mod's own block entities are left alone.
            if (be.m_58901_() || be.getClass().getName().startsWith("dev.elsazo")
                    || claimed(server, lvl.m_46472_(), be.m_58899_())) continue;
            gone += purge(be);
        }
        if (gone > 0) {
            // Only chunks where something was removed are audited.
            EmcRegistry.get(server).audit("stash: " + gone + " valuable(s) removed from storage "
                    + "outside any zone in chunk " + chunk.m_7697_() + " (" + lvl.m_46472_().m_135782_() + ")");
        }
        return gone;
    }

    /** Removes every restricted stack from the block entity; returns how many items were removed. */
    static int purge(BlockEntity be) {
        int gone = 0;
        IItemHandler handler = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                .resolve().orElse(null);
        if (handler != null) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack s = handler.getStackInSlot(i);
                if (restricted(s)) {
                    // Purged stacks are destroyed, not dropped or returned.
                    ItemStack out = handler.extractItem(i, s.m_41613_(), false);
                    // If the handler refuses extraction, the slot is emptied directly through the
                    // Container. This assumes handler slot i matches container slot i.
                    if (out.m_41619_() && be instanceof Container c) {
                        out = c.m_8016_(i);
                    }
                    gone += out.m_41613_();
                }
            }
        } else if (be instanceof Container c) {
            for (int i = 0; i < c.m_6643_(); i++) {
                if (restricted(c.m_8020_(i))) gone += c.m_8016_(i).m_41613_();
            }
        }
        // Marks the block entity changed so the removal is saved.
        if (gone > 0) be.m_6596_();
        return gone;
    }

    private static boolean holdsAny(BlockEntity be) {
        IItemHandler handler = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                .resolve().orElse(null);
        // When a handler exists, the Container view is not consulted.
        if (handler != null) {
            for (int i = 0; i < handler.getSlots(); i++) {
                if (restricted(handler.getStackInSlot(i))) return true;
            }
            return false;
        }
        if (be instanceof Container c) {
            for (int i = 0; i < c.m_6643_(); i++) {
                if (restricted(c.m_8020_(i))) return true;
            }
        }
        return false;
    }

    /** Drops the core's modules and storage contents above its position and empties them. */
    public static void dropCoreLoot(ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof CoreBlockEntity core)) return;
        for (ItemStackHandler handler : new ItemStackHandler[]{
                core.modules(), core.storage()}) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack s = handler.getStackInSlot(i);
                if (s.m_41619_()) continue;
                // A copy drops centred one block above the core, and the slot is emptied
                // afterwards.
                Containers.m_18992_(level,
                        pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, s.m_41777_());
                handler.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }
}
