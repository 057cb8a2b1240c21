/*
 * Enforces the boss-realm rules through Forge event handlers on the game event bus: each handler
 * first checks that the entity or level is a realm and, for most player actions, that the player
 * is not in cleaning mode, then cancels or denies the action. Many handlers consult the single
 * active RealmEvent, when there is one, to tell fighters from spectators, to record and forget
 * blocks fighters placed, and to advance the heart phase. Realm deaths span three events: onDeath
 * stashes what is kept under KEEP_KEY in persisted player data, onClone restores it on the new
 * player and removes the key, and onRespawn hands a player with a pending return to RealmService.
 */
package dev.elsazo.boss;

import dev.elsazo.data.EmcRegistry;
import dev.elsazo.event.ServerEvents;
import dev.elsazo.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game rules enforced inside the boss realms.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class RealmRules {

    /** ProjectE's player attack damage type. */
    private static final ResourceKey<DamageType> PE_ATTACK = ResourceKey.m_135785_(
        Registries.f_268580_, new ResourceLocation("projecte", "player_attack"));

    /**
     * Key in the player's persisted data where onDeath stores the kept items and experience and
     * from which onClone reads and removes them, so both handlers depend on this one name.
     */
    static final String KEEP_KEY = "elsazo_realm_keep";

    // === Rules ===

    private RealmRules() {}

    /**
     * True when the entity's current level is one of the realms; shared by handlers that test a
     * player, an attack target or a dropped item entity.
     */
    private static boolean realm(net.minecraft.world.entity.Entity entity) {
        return RealmService.isRealm(entity.m_9236_());
    }

    /** Any elsazo or ProjectE item except the guide book. */
    static boolean ability(ItemStack stack) {
        if (stack.m_41619_() || stack.m_150930_(ModItems.GUIDE_BOOK.get())) return false;
        // The item's registry id decides by namespace alone, so every item of either mod counts;
        // an item with no registered id is never an ability.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && (id.m_135827_().equals("elsazo")
            || id.m_135827_().equals("projecte"));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in two phases; acting only on END runs the event and the clock once
        // per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        RealmEvent ev = RealmEvent.active();
        // With no active event only the boss clock keeps running.
        if (ev != null) ev.tick(server);
        // Once a second.
        if (server.m_129921_() % 20 == 0) BossClock.tick(server);
    }

    // === Rule 1: the arena is a prison ===

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Only server players are confined, so the same hook firing for client-side players does
        // nothing.
        if (!(event.player instanceof ServerPlayer p)) return;
        // Confinement runs only on ticks where the counter is even, halving the checks per player;
        // a player outside a realm is never confined.
        if (p.f_19797_ % 2 == 0 && realm(p)) RealmService.confine(p);
    }

    // === Realm event lifecycle ===

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // A fight interrupted by a restart is cancelled and moved a day.
        BossState st = BossState.get(event.getServer());
        // After a restart the saved state may still name an active fight; it is rescheduled,
        // written to the audit log, and the active slot is cleared.
        if (st.active != null) {
            // Rescheduling runs before active is cleared because it needs both the interrupted
            // boss and its scheduled value.
            BossSchedule.nextDay(st, st.active, st.activeScheduled);
            EmcRegistry.get(event.getServer()).audit("realm event " + st.active.key()
                + " cancelled by a restart - moved a day");
            st.active = null;
            st.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // All shutdown handling for a running event is left to RealmEvent.
        RealmEvent.onServerStopping(event.getServer());
    }

    // === Rule 2: building only for fighters allowed to place ===

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by non-players or outside realms pass through untouched.
        if (!(event.getEntity() instanceof ServerPlayer p) || !realm(p)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(p)) return;
        RealmEvent ev = RealmEvent.active();
        // A multi-place reports every replaced position; otherwise the single snapshot becomes a
        // one-element list, so both loops below handle either case.
        List<BlockSnapshot> placed = (Object) event instanceof BlockEvent.EntityMultiPlaceEvent multi
            ? multi.getReplacedBlockSnapshots() : List.of(event.getBlockSnapshot());
        // Permission starts from whether there is an event and the player may place in it; with no
        // event ok is false and every placement is refused.
        boolean ok = ev != null && ev.mayPlace(p.m_20148_());
        for (BlockSnapshot snapshot : placed) {
            // Only vanilla blocks on the arena floor, never replacing an arena block.
            BlockState state = p.m_9236_().m_8055_(snapshot.getPos());
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            // The &= keeps ok false once any position fails, so one bad half cancels the whole
            // placement; a block without a registry id fails too.
            ok &= id != null && id.m_135827_().equals("minecraft")
                && Arena.onFloor(snapshot.getPos()) && !Arena.isArenaBlock(snapshot.getReplacedBlock());
        }
        if (!ok) {
            event.setCanceled(true);
            RealmService.tell(p, "message.elsazo.realm.no_place");
            return;
        }
        // Reached only when ok is true, which needs ev to be non-null; each position is recorded
        // so a fighter may later break it in onBreak.
        for (BlockSnapshot snapshot : placed) {
            ev.recordPlaced(p.m_20148_(), snapshot.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p) || !realm(p)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(p)) return;
        RealmEvent ev = RealmEvent.active();
        // Breaking is allowed only for a fighter of the active event at a position recorded as
        // placed; everything else, including any break with no event, reaches the cancel below.
        if (ev != null && ev.isFighter(p.m_20148_()) && ev.placedHere(event.getPos())) {
            ev.forgetPlaced(event.getPos());
            // For a two-block-tall block, the recorded position of its other half is dropped too.
            BlockState broken = event.getState();
            // Example: a door broken at its lower half at y=64 also forgets y=65, and broken at
            // its upper half at y=65 it forgets y=64.
            if (broken.m_61138_(BlockStateProperties.f_61401_)) {
                ev.forgetPlaced(broken.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER
                    ? event.getPos().m_7494_() : event.getPos().m_7495_());
            }
            return;
        }
        event.setCanceled(true);
        RealmService.tell(p, "message.elsazo.realm.no_break");
    }

    // === Rule 3: no abilities, no tools ===

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Player p = event.getEntity();
        if (!realm(p)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(p)) return;
        ItemStack held = event.getItemStack();
        // The clicked block is read up front so bed and respawn anchor use is judged independently
        // of the held item.
        BlockState state = event.getLevel().m_8055_(event.getPos());

        // Ability items, filled buckets and fire starters are not used on blocks.
        if (ability(held)
            || held.m_41720_() instanceof net.minecraft.world.item.BucketItem
                && !held.m_150930_(net.minecraft.world.item.Items.f_42446_)
            || held.m_41720_() instanceof net.minecraft.world.item.FlintAndSteelItem
            || held.m_41720_() instanceof net.minecraft.world.item.FireChargeItem
            || held.m_150930_(net.minecraft.world.item.Items.f_42729_)) {
            // Only the item's use is denied here; the block's own interaction is decided
            // separately below.
            event.setUseItem(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
        if (state.m_60734_() instanceof net.minecraft.world.level.block.BedBlock
            || state.m_60734_() instanceof net.minecraft.world.level.block.RespawnAnchorBlock) {
            // Bed and respawn anchor interactions are refused whatever is held.
            event.setUseBlock(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
        RealmEvent ev = RealmEvent.active();
        // During an event a non-fighter may use neither items nor blocks; with no event this check
        // is skipped and only the rules above apply.
        if (ev != null && !ev.isFighter(p.m_20148_())) {
            event.setUseItem(net.minecraftforge.eventbus.api.Event.Result.DENY);
            event.setUseBlock(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        Player p = event.getEntity();
        if (!realm(p)) return;
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(p)) return;
        ItemStack held = event.getItemStack();
        // Ability items are cancelled everywhere, but the message is sent only when the player is
        // a server player, so the client-side copy of the event is cancelled silently.
        if (ability(held)) {
            event.setCanceled(true);
            if (p instanceof ServerPlayer sp) {
                RealmService.tell(sp, "message.elsazo.realm.no_abilities");
            }
        } else if (held.m_41720_() instanceof net.minecraft.world.item.BucketItem
            && !held.m_150930_(net.minecraft.world.item.Items.f_42446_)) {
            event.setCanceled(true); // no pouring out a filled bucket
        }
    }

    // === No mobs but the bosses ===

    @SubscribeEvent
    public static void onJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        // Client levels are skipped so only the server decides which entities may join.
        if (event.getLevel().f_46443_) return;
        if (!RealmService.isRealm(event.getLevel())) return;
        // Every mob that is not a RealmBoss is refused on joining a realm level; entities that are
        // not mobs, such as dropped items, still join.
        if (event.getEntity() instanceof net.minecraft.world.entity.Mob mob
            && !(mob instanceof RealmBoss)) {
            event.setCanceled(true);
        }
    }

    // === Rule 4: damage inside the realm ===

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        net.minecraft.world.entity.Entity target = event.getEntity();
        // Highest priority lets these cancellations happen before other handlers see the attack.
        if (target.m_9236_().f_46443_ || !realm(target)) return;
        net.minecraft.world.damagesource.DamageSource src = event.getSource();
        // ProjectE, Ultima, wraith and tagged damage never lands here.
        if (src.m_276093_(PE_ATTACK) || src.m_276093_(dev.elsazo.ultima.UltimaCombat.DAMAGE)
            || src.m_276093_(dev.elsazo.ultima.UltimaCombat.SWORD_DAMAGE) || src.m_269533_(
                net.minecraft.tags.DamageTypeTags.f_268415_)
            || src.m_276093_(dev.elsazo.ultima.ScytheService.WRAITH_DAMAGE)) {
            event.setCanceled(true);
            return;
        }
        RealmEvent ev = RealmEvent.active();
        // The attacker may be null, and a null attacker fails every instanceof test below.
        net.minecraft.world.entity.Entity attacker = src.m_7639_();
        // No PvP.
        if (target instanceof Player victim && attacker instanceof Player
            && attacker != victim) {
            // Damage a player deals to themself is not treated as PvP, since attacker equals
            // victim.
            event.setCanceled(true);
            return;
        }
        // Spectators take no damage.
        if (target instanceof ServerPlayer victimPlayer
            && ev != null && ev.isSpectator(victimPlayer.m_20148_())) {
            event.setCanceled(true);
            return;
        }
        // During an event only its fighters may hurt a boss.
        if (target instanceof RealmBoss && attacker instanceof Player attackerPlayer
            && (ev != null && !ev.isFighter(attackerPlayer.m_20148_()))
            && !dev.elsazo.admin.CleaningMode.isCleaningActive(attackerPlayer)) {
            // A non-fighter in cleaning mode may still hurt a boss, and with no active event any
            // player may.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(net.minecraftforge.event.level.ExplosionEvent.Start event) {
        // Every explosion in any realm is stopped before it starts, whatever its source.
        if (RealmService.isRealm(event.getLevel())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTotem(net.minecraftforge.event.entity.living.LivingUseTotemEvent event) {
        // Only the Stellarite realm disables totems, for any living entity and not just players;
        // players also get a message.
        if (event.getEntity().m_9236_().m_46472_().equals(BossKind.STELLARITE.realm)) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer p) {
                RealmService.tell(p, "message.elsazo.realm.no_totem");
            }
        }
    }

    // === Rule 5: what a realm death keeps ===

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Lowest priority puts this after other death handlers; a death cancelled by them never
        // reaches here.
        if (!(event.getEntity() instanceof ServerPlayer p) || !realm(p)) return;
        BossKind kind = BossKind.ofRealm(p.m_9236_().m_46472_());
        RealmEvent ev = RealmEvent.active();
        if (ev != null) {
            // The dead fighter's placed blocks are cleared and they leave the event before the
            // inventory is processed.
            ev.clearPlacedBy(p.m_284548_(), p.m_20148_());
            ev.left(p.m_20148_());
        }

        // The Stellarite realm keeps the whole inventory and experience;
        // other realms keep only soulbound items. The rest is cleared.
        boolean keepAll = kind == BossKind.STELLARITE;
        net.minecraft.world.entity.player.Inventory inv = p.m_150109_();
        net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
        // Each kept stack is saved with its slot index so onClone can put it back in the same
        // slot.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            // Example: in a non-Stellarite realm with a soulbound item in slot 3 and a plain item
            // in slot 5, only slot 3 is saved; the slot-5 item is cleared below with everything
            // else.
            if (!stack.m_41619_() && (keepAll || ServerEvents.soulbound(stack))) {
                net.minecraft.nbt.CompoundTag tag = stack.m_41739_(new net.minecraft.nbt.CompoundTag());
                tag.m_128405_("Slot", i);
                items.add(tag);
            }
        }
        CompoundTag keep = new CompoundTag();
        keep.m_128365_("Items", items);
        // Experience is saved only for Stellarite, and the presence of Level is what onClone tests
        // before restoring it.
        if (keepAll) {
            keep.m_128405_("Level", p.f_36078_);
            keep.m_128350_("Progress", p.f_36080_);
            keep.m_128405_("Total", p.f_36079_);
        }
        // The inventory and all three experience fields are emptied on the dying player after the
        // stash is built, so the dying player carries none of it.
        inv.m_6211_();
        p.f_36078_ = 0;
        p.f_36080_ = 0;
        p.f_36079_ = 0;

        // The persisted subtag is fetched, written and stored back; storing it back covers the
        // case where the subtag did not exist yet and the fetched tag was newly made and not yet
        // attached.
        CompoundTag root = p.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        root.m_128365_(KEEP_KEY, keep);
        p.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, root);
    }

    @SubscribeEvent
    public static void onClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        // Only clones after a death are handled; returning from the End carries no stash.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag oldRoot = event.getOriginal()
            .getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        // Without the key the death was not a realm death stashed by onDeath, and the new player
        // is left as is.
        if (!oldRoot.m_128441_(KEEP_KEY)) return;
        CompoundTag keep = oldRoot.m_128469_(KEEP_KEY);
        net.minecraft.world.entity.player.Inventory inv = p.m_150109_();
        // Only compound entries of the Items list are read, 10 being the NBT compound type.
        for (net.minecraft.nbt.Tag element : keep.m_128437_("Items", 10)) {
            net.minecraft.nbt.CompoundTag slotTag = (net.minecraft.nbt.CompoundTag) element;
            ItemStack restored = ItemStack.m_41712_(slotTag);
            int slot = slotTag.m_128451_("Slot");
            // A saved slot that is out of range or already filled on the new player falls back to
            // a plain add; for example, if slot 3 already holds an item, the restored stack is
            // added to the inventory wherever it fits.
            if (slot >= 0 && slot < inv.m_6643_() && inv.m_8020_(slot).m_41619_()) {
                inv.m_6836_(slot, restored);
            } else {
                inv.m_150079_(restored);
            }
        }
        // Level is present only after Stellarite deaths, so other realms leave the new player's
        // experience untouched.
        if (keep.m_128441_("Level")) {
            p.f_36078_ = keep.m_128451_("Level");
            p.f_36080_ = keep.m_128457_("Progress");
            p.f_36079_ = keep.m_128451_("Total");
        }
        CompoundTag root = p.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        // The key is removed so a later death outside the realms cannot restore this stash a
        // second time.
        root.m_128473_(KEEP_KEY);
        p.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, root);
    }

    @SubscribeEvent
    public static void onRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Respawning after the End is not a realm death and is ignored.
        if (event.isEndConquered()) return;
        BossState st = BossState.get(p.f_8924_);
        // Only players with a pending return entry are passed on to afterRealmDeath.
        if (!st.returns.containsKey(p.m_20148_())) return;
        RealmService.afterRealmDeath(p);
    }

    @SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && realm(p)) {
            // A login inside a realm is sent straight back out.
            RealmService.sendBack(p, "message.elsazo.realm.no_event");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!realm(p)) return;
        // Logging out mid-event is handled like a death for the event: the player's placed blocks
        // are cleared and they leave it.
        RealmEvent ev = RealmEvent.active();
        if (ev != null) {
            ev.clearPlacedBy(p.m_284548_(), p.m_20148_());
            ev.left(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(
            net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only a move from a realm to a non-realm dimension counts; moves into a realm or between
        // realms are ignored.
        if (!RealmService.isRealm(event.getFrom())
            || RealmService.isRealm(event.getTo())) return;
        if (!BossState.get(p.f_8924_).returns.containsKey(p.m_20148_())) return;
        // Leaving a realm with a pending return completes that return.
        BossState.Back back = BossState.get(p.f_8924_).returns.get(p.m_20148_());
        RealmService.sendBack(p, null);
        // Hand the stashed Ultima back.
        if (back != null && back.stashed()) {
            RealmService.retakeUltima(p);
        }
    }

    // === Boss hearts ===

    @SubscribeEvent
    public static void onPickup(net.minecraftforge.event.entity.player.EntityItemPickupEvent event) {
        net.minecraft.world.entity.item.ItemEntity item = event.getItem();
        // The item entity's level decides, not the picker's, so only hearts lying in a realm are
        // guarded.
        if (!realm(item)) return;
        if (!isHeart(item.m_32055_())) return;
        RealmEvent ev = RealmEvent.active();
        // With no event, outside the heart phase, or for a non-fighter, the pickup is refused.
        if (ev == null || ev.phase() != RealmEvent.Phase.HEART
                || !ev.isFighter(event.getEntity().m_20148_())) {
            event.setCanceled(true); // only a fighter, and only in the heart phase
        }
    }

    @SubscribeEvent
    public static void onPickedUp(net.minecraftforge.event.entity.player.PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!realm(p) || !isHeart(event.getStack())) return;
        RealmEvent ev = RealmEvent.active();
        // Runs once a heart has been picked up in a realm, which onPickup allows only for fighters
        // during the heart phase.
        if (ev != null) ev.heartTaken(p);
    }

    // === Helpers ===

    static boolean isHeart(ItemStack stack) {
        // Both boss hearts count, and any other item is not a heart.
        return stack.m_150930_(BossRegistry.STELLARITE_HEART.get())
            || stack.m_150930_(BossRegistry.CELESTIUM_HEART.get());
    }

    static void announce(MinecraftServer server, net.minecraft.network.chat.Component message) {
        // The message is broadcast to every player in gold.
        server.m_6846_().m_240416_(
            message.m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD), false);
    }

    static BlockPos blockPos(double x, double y, double z) {
        return BlockPos.m_274561_(x, y, z);
    }
}
