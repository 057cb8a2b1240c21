/*
 * Collects the Forge event handlers that apply the realm rules, mostly by reading
 * RealmBoss.getCurrent() and RealmTeleport. The server tick drives the current fight every tick
 * and BossEvents once every 20 ticks. Blocks that fighters place are claimed on the fight and
 * released when they are broken, so fighters can only break what was placed in the fight. A death
 * in a realm saves kept items under REALM_KEEP_KEY in the player's persistent data, and the clone
 * after respawn reads them back and removes the key. On startup, an event left active by a
 * shutdown is moved a day later.
 */
package dev.elsazo.boss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rules for the boss realms: limits on items, blocks and interactions, damage filtering,
 * no other mobs, no explosions, and keeping items across a death in a realm.
 */

@Mod.EventBusSubscriber(modid = "elsazo")
public final class RealmEventHandler {

    /**
     * Sources of this damage type are cancelled outright in realms by onAttack.
     */
    private static final ResourceKey<DamageType> PLAYER_ATTACK_KEY = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("projecte", "player_attack"));
    /**
     * Sub-key of the PlayerPersisted compound, written by onDeath and consumed and removed by
     * onClone.
     */
    static final String REALM_KEEP_KEY = "elsazo_realm_keep";

    private RealmEventHandler() {}

    // whether the entity is in a realm dimension
    private static boolean isInRealm(Entity entity) {
        return RealmTeleport.isRealm(entity.m_9236_());
    }

    /**
     * Anything in the elsazo or projecte namespaces is restricted in realms, except the guide
     * book. An empty stack never is.
     */
    static boolean isRestrictedItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_150930_(dev.elsazo.registry.ItemRegistry.guideBook.get())) return false;
        // An item with no registry id counts as unrestricted.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && (id.m_135827_().equals("elsazo") || id.m_135827_().equals("projecte"));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire at both START and END; keeping only END runs the fight logic once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        RealmBoss k = RealmBoss.getCurrent();
        if (k != null) k.tick(server);
        // With 20 ticks per second, the scheduled-event check runs about once a second.
        if (server.m_129921_() % 20 == 0) BossEvents.tick(server);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Boundary checks run only on even player ticks, halving their cost.
        if (player.f_19797_ % 2 != 0) return;
        if (isInRealm(player)) RealmTeleport.checkBoundary(player);
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        BossSaveData data = BossSaveData.get(event.getServer());
        // A recorded active realm at startup means the server stopped during an event. The event
        // is rescheduled with its seed, logged, cleared, and the save data is marked dirty so the
        // clearing is written.
        if (data.activeRealm != null) {
            BossTimes.rescheduleNextDay(data, data.activeRealm, data.activeSeed);
            dev.elsazo.data.ZoneManager.get(event.getServer()).log("realm event " + data.activeRealm.key() + " cancelled by a restart - moved a day");
            data.activeRealm = null;
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        RealmBoss.shutdown(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isInRealm(player)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(player)) return;
        RealmBoss k = RealmBoss.getCurrent();
        // Multi-block placements report every replaced position, and all of them must pass; a
        // single failing position cancels the whole placement.
        List<BlockSnapshot> snapshots = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                ? multi.getReplacedBlockSnapshots() : List.of(event.getBlockSnapshot());
        // Starts true only for an active fighter in a running fight. Each position then also needs
        // the state read there to be in the minecraft namespace, to lie inside the build area, and
        // to not replace an arena block.
        boolean ok = k != null && k.isActiveFighter(player.m_20148_());
        for (BlockSnapshot snapshot : snapshots) {
            BlockState state = player.m_9236_().m_8055_(snapshot.getPos());
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            ok &= id != null && id.m_135827_().equals("minecraft")
                    && ArenaGeometry.isBuildArea(snapshot.getPos())
                    && !ArenaGeometry.isArenaBlock(snapshot.getReplacedBlock());
        }
        if (!ok) {
            event.setCanceled(true);
            RealmTeleport.sendRateLimited(player, "message.elsazo.realm.no_place");
            return;
        }
        // k is non-null here because ok required it; the claims are what later let onBreak allow
        // breaking these positions.
        for (BlockSnapshot snapshot : snapshots) k.claimBlock(player.m_20148_(), snapshot.getPos());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!isInRealm(player)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(player)) return;
        RealmBoss k = RealmBoss.getCurrent();
        // Breaking needs a running fight, fighter status (not only active fighter) and a claimed
        // position; everything else in a realm is unbreakable.
        if (k == null || !k.isFighter(player.m_20148_()) || !k.isClaimed(event.getPos())) {
            event.setCanceled(true);
            RealmTeleport.sendRateLimited(player, "message.elsazo.realm.no_break");
            return;
        }
        // The other half of a two-high block is released too. A released position can no longer be
        // broken by a fighter.
        k.releaseBlock(event.getPos());
        BlockState broken = event.getState();
        // Example: breaking the lower half of a two-high block at y=70 releases both 70 and 71, so
        // the remaining half can't be broken by a fighter afterwards.
        boolean twoHigh = broken.m_61138_(BlockStateProperties.f_61401_);
        if (twoHigh && broken.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER) k.releaseBlock(event.getPos().m_7494_());
        if (twoHigh && broken.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) k.releaseBlock(event.getPos().m_7495_());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!isInRealm(player)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(player)) return;
        ItemStack stack = event.getItemStack();
        BlockState state = event.getLevel().m_8055_(event.getPos());
        // The item part of the click is denied for restricted items, for every bucket but one, for
        // flint and steel, for fire charges and for one further listed item. The block itself may
        // still react.
        if (isRestrictedItem(stack)
                || (stack.m_41720_() instanceof BucketItem && !stack.m_150930_(Items.f_42446_))
                || stack.m_41720_() instanceof FlintAndSteelItem
                || stack.m_41720_() instanceof FireChargeItem
                || stack.m_150930_(Items.f_42729_)) {
            event.setUseItem(Event.Result.DENY);
        }
        // Beds and respawn anchors in a realm can't be clicked, whatever item is held.
        if (state.m_60734_() instanceof BedBlock
                || state.m_60734_() instanceof RespawnAnchorBlock) {
            event.setUseBlock(Event.Result.DENY);
        }
        RealmBoss k = RealmBoss.getCurrent();
        // While a fight runs, a non-fighter gets both parts denied, overriding the results set
        // above.
        if (k != null && !k.isFighter(player.m_20148_())) {
            event.setUseItem(Event.Result.DENY);
            event.setUseBlock(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (!isInRealm(player)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(player)) return;
        ItemStack stack = event.getItemStack();
        if (isRestrictedItem(stack)) {
            event.setCanceled(true);
            // Only server players get the message; the client-side copy of the event is cancelled
            // silently.
            if (player instanceof ServerPlayer sp) RealmTeleport.sendRateLimited(sp, "message.elsazo.realm.no_abilities");
            return;
        }
        // Other buckets are cancelled without a message.
        if (stack.m_41720_() instanceof BucketItem && !stack.m_150930_(Items.f_42446_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !RealmTeleport.isRealm(event.getLevel())) return;
        // Every mob that isn't a boss is kept from joining a realm level; players and item
        // entities aren't mobs and pass.
        if (event.getEntity() instanceof Mob mob && !(mob instanceof BossEntity)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        Entity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !isInRealm(entity)) return;
        DamageSource source = event.getSource();
        // These listed damage sources and tag are cancelled for every entity in a realm, bosses
        // included, before any fight checks.
        if (source.m_276093_(PLAYER_ATTACK_KEY) || source.m_276093_(dev.elsazo.ultima.UltimaAbility.ULTIMA_DAMAGE)
                || source.m_276093_(dev.elsazo.ultima.UltimaAbility.ULTIMA_SWORD_DAMAGE)
                || source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_276093_(dev.elsazo.ultima.UltimaScythe.WRAITH_DAMAGE_TYPE)) {
            event.setCanceled(true);
            return;
        }
        RealmBoss k = RealmBoss.getCurrent();
        Entity attacker = source.m_7639_();
        // Player-versus-player damage is cancelled, but a player's own damage to themselves still
        // goes through.
        if (entity instanceof Player && (attacker instanceof Player && attacker != entity)) { event.setCanceled(true); return; }
        // Spectators of the fight can't be hurt at all.
        if (entity instanceof ServerPlayer sp && k != null && k.isSpectator(sp.m_20148_())) { event.setCanceled(true); return; }
        // Players who aren't fighters can't hurt a boss unless cleaning mode is on for them;
        // without a running fight there is no such filter.
        if (entity instanceof BossEntity && attacker instanceof Player p && k != null) {
            if (!k.isFighter(p.m_20148_()) && !dev.elsazo.admin.CleaningMode.isCleaningActive(p)) event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Start event) {
        if (RealmTeleport.isRealm(event.getLevel())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTotem(LivingUseTotemEvent event) {
        if (event.getEntity().m_9236_().m_46472_().equals(BossType.STELLARITE.realm)) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer sp) RealmTeleport.sendRateLimited(sp, "message.elsazo.realm.no_totem");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isInRealm(player)) return;
        BossType k = BossType.ofRealm(player.m_9236_().m_46472_());
        RealmBoss fight = RealmBoss.getCurrent();
        if (fight != null) {
            // The dead player's placed blocks are removed and they leave the fight before their
            // items are handled.
            fight.clearBlocksOf(player.m_284548_(), player.m_20148_());
            fight.leave(player.m_20148_());
        }
        // the stellarite realm keeps the whole inventory and experience; the others keep only protected items
        boolean consequences = k == BossType.STELLARITE;
        Inventory inventory = player.m_150109_();
        ListTag items = new ListTag();
        // Each kept stack is saved with its slot index; for example, a protected item in slot 7 is
        // stored as one tag with Slot 7.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (!consequences && !dev.elsazo.event.ServerEventHandler.isProtectedItem(stack)) continue;
            CompoundTag tag = stack.m_41739_(new CompoundTag());
            tag.m_128405_("Slot", slot);
            items.add(tag);
        }
        CompoundTag keep = new CompoundTag();
        keep.m_128365_("Items", items);
        if (consequences) {
            // Level, progress and total experience are saved only in the stellarite realm; their
            // presence is what onClone checks.
            keep.m_128405_("Level", player.f_36078_);
            keep.m_128350_("Progress", player.f_36080_);
            keep.m_128405_("Total", player.f_36079_);
        }
        // After saving, the inventory is emptied and experience zeroed, so stacks that weren't
        // saved are gone rather than kept.
        inventory.m_6211_();
        player.f_36078_ = 0;
        player.f_36080_ = 0.0f;
        player.f_36079_ = 0;
        // A missing PlayerPersisted compound comes back empty and unattached, so it is stored back
        // explicitly.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(REALM_KEEP_KEY, keep);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only clones caused by death restore anything; a clone after leaving the End keeps its
        // data its own way.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag old = event.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
        if (!old.m_128441_(REALM_KEEP_KEY)) return;
        CompoundTag keep = old.m_128469_(REALM_KEEP_KEY);
        Inventory inventory = player.m_150109_();
        // Type 10 is the NBT compound tag, matching how onDeath wrote the list.
        for (Tag tag : keep.m_128437_("Items", 10)) {
            CompoundTag itemTag = (CompoundTag) tag;
            ItemStack stack = ItemStack.m_41712_(itemTag);
            int slot = itemTag.m_128451_("Slot");
            // An invalid slot index, or a slot the new player already filled, sends the stack to
            // the first free space instead of overwriting anything.
            if (slot < 0 || slot >= inventory.m_6643_() || !inventory.m_8020_(slot).m_41619_()) inventory.m_150079_(stack);
            else inventory.m_6836_(slot, stack);
        }
        if (keep.m_128441_("Level")) {
            player.f_36078_ = keep.m_128451_("Level");
            player.f_36080_ = keep.m_128457_("Progress");
            player.f_36079_ = keep.m_128451_("Total");
        }
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // The key is removed so a later death outside a realm can't restore the same items again.
        persisted.m_128473_(REALM_KEEP_KEY);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    // players with a saved return point are handled by the realm teleport on respawn
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isEndConquered()) return;
        if (BossSaveData.get(player.f_8924_).returnPoints.containsKey(player.m_20148_())) {
            RealmTeleport.respawnAtSpawn(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isInRealm(player)) return;
        // Logging in while still in a realm only sends a message.
        RealmTeleport.sendRateLimited(player, "message.elsazo.realm.no_event");
    }

    /**
     * HIGH priority runs this cleanup before normal-priority logout handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isInRealm(player)) {
            RealmBoss k = RealmBoss.getCurrent();
            if (k != null) {
                k.clearBlocksOf(player.m_284548_(), player.m_20148_());
                k.leave(player.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only moves from a realm dimension to a non-realm one count. Players with a return point
        // are sent through leaveRealm, and their stash is restored if the return point says it was
        // stashed.
        if (RealmTeleport.isRealmKey(event.getFrom()) && !RealmTeleport.isRealmKey(event.getTo())) {
            if (BossSaveData.get(player.f_8924_).returnPoints.containsKey(player.m_20148_())) {
                BossSaveData.RealmReturnPoint back = BossSaveData.get(player.f_8924_).returnPoints.get(player.m_20148_());
                RealmTeleport.leaveRealm(player, null);
                if (back != null && back.stashed()) RealmTeleport.restoreStash(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPickup(EntityItemPickupEvent event) {
        ItemEntity item = event.getItem();
        if (!isInRealm(item)) return;
        if (!isRealmKeyItem(item.m_32055_())) return;
        RealmBoss k = RealmBoss.getCurrent();
        // Heart items in a realm can only be picked up during the HEART phase by a fighter;
        // otherwise they stay on the ground.
        if (k == null || k.getPhase() != RealmBoss.Phase.HEART || !k.isFighter(event.getEntity().m_20148_())) {
            event.setCanceled(true);
        }
    }

    // picking up a heart item in a realm is passed on to the current fight
    @SubscribeEvent
    public static void onPickedUp(PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isInRealm(player)) return;
        if (!isRealmKeyItem(event.getStack())) return;
        RealmBoss k = RealmBoss.getCurrent();
        if (k != null) k.onHeartStruck(player);
    }

    static boolean isRealmKeyItem(ItemStack stack) {
        return stack.m_150930_(BossRegistry.stellariteHeart.get()) || stack.m_150930_(BossRegistry.celestiumHeart.get());
    }

    static void broadcast(MinecraftServer server, Component message) {
        // The gold style is applied to a copy, so the caller's component is left untouched; false
        // sends it as a chat line, not an overlay.
        server.m_6846_().m_240416_(message.m_6881_().m_130940_(ChatFormatting.GOLD), false);
    }

    static BlockPos blockPosOf(double x, double y, double z) {
        // Rounds each coordinate down, for example (1.7, -0.2, 3.0) gives (1, -1, 3).
        return BlockPos.m_274561_(x, y, z);
    }
}
