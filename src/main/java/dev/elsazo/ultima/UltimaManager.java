package dev.elsazo.ultima;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Lifecycle of the single Ultima and of reaped Souls: forging, ownership checks,
 * death, storage and trade.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class UltimaManager {

    public static final int MAX_SOULS = 2;

    /** Horizontal range (blocks) under which a wielding change is shown to a player. */
    public static double NEARBY_RANGE = 500;
    /** Minimum spacing (ticks) between two mode announcements for the same player. */
    public static final int ANNOUNCE_COOLDOWN = 6_000;

    /** A wielded mode and the tick it was announced at. */
    private record ModeStamp(UltimaItem.Mode mode, long tick) {}
    /**
     * Keyed by the entity UUID, not the persona UUID, so a persona change keeps the recorded mode.
     */
    private static final Map<UUID, UltimaItem.Mode> wieldedModes =
            dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());
    private static final Map<UUID, Long> lastAnnounce =
            dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());

    private UltimaManager() {}

    public static boolean isUltima(ItemStack stack) {
        return stack.m_41720_() instanceof UltimaItem;
    }

    public static boolean isSoul(ItemStack stack) {
        return stack.m_41720_() instanceof SoulItem;
    }

    private static boolean isTracked(ItemStack stack) {
        return isUltima(stack) || isSoul(stack);
    }

    private static void logEvent(MinecraftServer server, String message) {
        ZoneManager.get(server).log("ultima: " + message);
    }

    /**
     * True when the stack is the ledger's current Ultima (same serial) and the
     * player is its recorded holder.
     */
    public static boolean isGenuineHeld(ServerPlayer player, ItemStack stack) {
        // The ledger is loaded on each call, so later ledger changes apply at once.
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // All conditions must hold. A copy made before the last regenerateSerial fails the serial
        // comparison.
        return isUltima(stack)
                && ledger.active
                && ledger.where == SoulLedger.SoulLocation.INVENTORY
                && ledger.serial != null
                && PlayerIdentity.getPlayerUuid(player).equals(ledger.holder)
                && ledger.serial.equals(UltimaItem.getSerial(stack));
    }

    /**
     * Checks a held Ultima stack. A blank stack while no Ultima exists becomes
     * the Ultima of this player; any other copy that is not the genuine one is deleted.
     */
    public static boolean verifyCopy(ServerPlayer player, ItemStack stack) {
        // The genuine copy is accepted before anything else, so its holder never loses it here.
        if (isGenuineHeld(player, stack)) {
            return true;
        }
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // Deletion applies when an Ultima already exists, when the stack has a serial (a stale
        // copy), or when the holder is a FakePlayer. Only a serial-less stack while none is active
        // becomes the Ultima.
        if (ledger.active || UltimaItem.getSerial(stack) != null || player instanceof FakePlayer) {
            stack.m_41764_(0);
            logEvent(player.f_8924_, "deleted a false copy held by " + player.m_36316_().getName());
            return false;
        }
        forge(player, stack, "appeared (given)");
        return true;
    }

    private static ItemStack buildStack(SoulLedger ledger) {
        ItemStack stack = new ItemStack(ModItems.ULTIMA_ITEM.get());
        stack.m_41784_().m_128362_("UltimaSerial", ledger.serial);
        // The stored mode is clamped to 0..2, so a stored 5 is written as 2 and a stored -1 as 0.
        stack.m_41784_().m_128405_("UltimaMode", Math.max(0, Math.min(2, ledger.mode)));
        return stack;
    }

    /**
     * Records a newly forged Ultima as held by the player and announces it.
     * @param stack the item being put in the player's hands
     */
    public static void forge(ServerPlayer player, ItemStack stack, String cause) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // Only one Ultima can be active. A second forge changes nothing, not even the stack.
        if (ledger.active) {
            return; // only one Ultima at a time
        }
        ledger.active = true;
        ledger.where = SoulLedger.SoulLocation.INVENTORY;
        ledger.holder = PlayerIdentity.getPlayerUuid(player);
        ledger.holderName = player.m_36316_().getName();
        ledger.wielder = ledger.holder;
        ledger.chestOwner = null;
        ledger.returnOnRespawn = false;
        ledger.mode = UltimaItem.getMode(stack).ordinal();
        // Writing a new serial makes every earlier copy fail isGenuineHeld.
        stack.m_41784_().m_128362_("UltimaSerial", ledger.regenerateSerial());

        logEvent(player.f_8924_, player.m_36316_().getName() + " " + cause);
        player.f_8924_.m_6846_().m_240416_(
                Component.m_237110_("message.elsazo.ultima.forged", player.m_36316_().getName())
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) {
            p.m_6330_(SoundEvents.f_12563_, SoundSource.MASTER, 0.6F, 0.6F);
        }
    }

    public static boolean isAvailable(MinecraftServer server) {
        return !SoulLedger.load(server).active;
    }

    /**
     * Gives an item back to a player: the Ultima goes to its hotbar slot; anything
     * else goes to the inventory, the off-hand, the first slot without a tracked
     * item (dropping what was there), and finally the cursor.
     */
    public static void returnItem(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        if (isUltima(stack)) {
            // The Ultima always goes to hotbar slot 3.
            placeInHotbar(player, stack);
            return;
        }
        // Adding can leave part of the stack. Only a fully added stack ends here.
        if (player.m_150109_().m_36054_(stack) && stack.m_41619_()) {
            return;
        }
        // Inventory full: try the off-hand.
        if (player.m_21206_().m_41619_()) {
            player.m_21008_(InteractionHand.OFF_HAND, stack);
            return;
        }
        // An empty slot also qualifies, since it is not tracked. Slots holding an Ultima or Soul
        // are never overwritten.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack old = player.m_150109_().f_35974_.get(i);
            if (!isTracked(old)) {
                player.m_150109_().f_35974_.set(i, stack);
                if (!old.m_41619_()) {
                    // The displaced item is dropped at the player.
                    player.m_36176_(old, false);
                }
                return;
            }
        }
        // Last resort: the stack goes onto the cursor.
        player.f_36096_.m_142503_(stack);
    }

    /** Puts the Ultima in hotbar slot 3, rerouting what was there. */
    private static void placeInHotbar(ServerPlayer player, ItemStack stack) {
        ItemStack old = player.m_150109_().f_35974_.get(2);
        player.m_150109_().f_35974_.set(2, stack);
        player.m_150109_().m_6596_();
        // old != stack guards against the same instance being rerouted. An Ultima already in the
        // slot is overwritten, not kept.
        if (!old.m_41619_() && old != stack && !isUltima(old)) {
            // A Soul must not be dropped, because a dropped Soul entity frees it. It is rerouted
            // instead.
            if (isSoul(old)) {
                returnItem(player, old);
            } else {
                player.m_36176_(old, false);
            }
        }
        // Resync the menus so the client sees the change.
        refreshMenus(player);
    }

    /** Sends the open menu, and the inventory menu if it is another one, to the client. */
    private static void refreshMenus(ServerPlayer player) {
        player.f_36096_.m_38946_();
        // The inventory menu is resent separately only when another menu is open.
        if (player.f_36096_ != player.f_36095_) {
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Moves the holder's Ultima back to hotbar slot 3 if it is on the cursor,
     * in another inventory slot, in the armor slots or in the off-hand.
     */
    private static void reclaimToHotbar(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // Dead players are skipped, so nothing is moved while the holder is dead.
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.INVENTORY
                || !PlayerIdentity.getPlayerUuid(player).equals(ledger.holder)
                || player.m_21224_()) {
            return;
        }
        // Already in place: nothing to do.
        if (isGenuineHeld(player, player.m_150109_().f_35974_.get(2))) {
            return;
        }
        ItemStack found = ItemStack.f_41583_;
        ItemStack carried = player.f_36096_.m_142621_();
        // The cursor is checked before the slots. Each source is copied and cleared before
        // placing, so no two live copies exist at once.
        if (isGenuineHeld(player, carried)) {
            found = carried.m_41777_();
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        } else {
            search:
            for (List<ItemStack> list : List.of(
                    player.m_150109_().f_35974_,
                    player.m_150109_().f_35975_,
                    player.m_150109_().f_35976_)) {
                for (int i = 0; i < list.size(); i++) {
                    if (isGenuineHeld(player, list.get(i))) {
                        found = list.get(i).m_41777_();
                        list.set(i, ItemStack.f_41583_);
                        // break search leaves both loops, so only the first copy found is moved.
                        break search;
                    }
                }
            }
        }
        if (!found.m_41619_()) {
            placeInHotbar(player, found);
        }
    }

    /** Inventory, armor, off-hand, cursor and trade offer of the player. */
    private static List<ItemStack> allCarried(ServerPlayer player) {
        // The lists hold the live stacks, so deleting an element here deletes it from the player.
        List<ItemStack> all = new ArrayList<>();
        all.addAll(player.m_150109_().f_35974_);
        all.addAll(player.m_150109_().f_35975_);
        all.addAll(player.m_150109_().f_35976_);
        all.add(player.f_36096_.m_142621_());
        // The trade offer counts as carried, so a Soul on offer is not treated as lost.
        all.addAll(dev.elsazo.trade.TradeManager.getOffer(player));
        return all;
    }

    /**
     * Brings what the player carries in line with the ledger: a holder without
     * their Ultima gets a fresh copy, extra copies are deleted, and Souls the
     * player should carry but no longer has are freed.
     */
    private static void reconcileCarried(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        UUID me = PlayerIdentity.getPlayerUuid(player);

        // FakePlayers and dead holders never get a restored copy.
        if (ledger.active && ledger.where == SoulLedger.SoulLocation.INVENTORY
                && me.equals(ledger.holder) && !player.m_21224_()
                && !(player instanceof FakePlayer)) {
            // No copy left on the holder: give a fresh one.
            if (trimDuplicates(player) == 0) {
                ledger.regenerateSerial();
                returnItem(player, buildStack(ledger));
                ledger.returnOnRespawn = false;
                logEvent(player.f_8924_, "restored to " + player.m_36316_().getName());
            }
        }

        // Souls this player should carry but no longer has are freed.
        List<SoulLedger.SoulEntry> lost = new ArrayList<>();
        for (SoulLedger.SoulEntry soul : ledger.souls.values()) {
            if (!me.equals(soul.carrier)) {
                continue;
            }
            boolean found = false;
            for (ItemStack stack : allCarried(player)) {
                if (soul.id.equals(SoulItem.getSoulId(stack))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                lost.add(soul);
            }
        }
        for (SoulLedger.SoulEntry soul : lost) {
            releaseSoul(player.f_8924_, soul, "lost by its carrier");
        }
    }

    /** Returns the number of genuine copies, and deletes every copy past the first. */
    private static int trimDuplicates(ServerPlayer player) {
        int copies = 0;
        // allCarried runs in the order main inventory, armor, off-hand, cursor, trade offer. The
        // first genuine copy in that order is kept.
        for (ItemStack stack : allCarried(player)) {
            if (isGenuineHeld(player, stack)) {
                if (++copies > 1) {
                    stack.m_41764_(0);
                    logEvent(player.f_8924_, "trimmed a second copy from " + player.m_36316_().getName());
                }
            }
        }
        return copies;
    }

    /**
     * A persona change while holding the Ultima: the holder record moves to the
     * new persona, so the Ultima stays in the player's hands.
     */
    public static void onPersonaChange(ServerPlayer player, UUID oldPersona, UUID newPersona) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // Only a change away from the recorded holder persona moves the Ultima. Other changes are
        // ignored.
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.INVENTORY
                || !oldPersona.equals(ledger.holder)) {
            return;
        }
        ledger.holder = newPersona;
        ledger.wielder = newPersona;
        ledger.m_77762_();
        logEvent(player.f_8924_, player.m_36316_().getName()
                + " changed persona while holding it: it stays in their hands");
        // Rift ownership and the hall record follow the new persona.
        dev.elsazo.ultima.rift.RiftManager.transferOwnership(player.f_8924_, oldPersona, newPersona);
        UltimaHall.replaceHolder(player.f_8924_, oldPersona, newPersona);
    }

    /** Ownership of a Soul: its ledger record designates the current carrier. */
    public static boolean ownsSoul(ServerPlayer player, ItemStack stack) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        UUID id = SoulItem.getSoulId(stack);
        SoulLedger.SoulEntry entry = id == null ? null : ledger.souls.get(id);
        // A null id or a missing entry also fails. Every caller then finds the copy deleted.
        if (entry == null || !PlayerIdentity.getPlayerUuid(player).equals(entry.carrier)) {
            stack.m_41764_(0); // not carried by this player: the copy is deleted
            return false;
        }
        return true;
    }

    public static ItemStack createSoulStack(SoulLedger.SoulEntry entry) {
        ItemStack stack = new ItemStack(ModItems.SOUL_ITEM.get());
        stack.m_41784_().m_128362_("SoulId", entry.id);
        stack.m_41784_().m_128359_("SoulOf", entry.victimName);
        return stack;
    }

    /** Frees a Soul and tells its victim, if online. */
    public static void releaseSoul(MinecraftServer server, SoulLedger.SoulEntry entry, String cause) {
        SoulLedger ledger = SoulLedger.load(server);
        // A null result means the Soul was already freed, so no second message is sent.
        if (ledger.removeSoul(entry.id) == null) {
            return; // already freed
        }
        logEvent(server, "soul of " + entry.victimName + " freed (" + cause + ")");
        // The freed victim is told only if online.
        ServerPlayer freed = PlayerIdentity.findPlayer(server, entry.victim);
        if (freed != null) {
            freed.m_213846_(Component.m_237115_("message.elsazo.soul.returned").m_130940_(ChatFormatting.AQUA));
            freed.m_6330_(SoundEvents.f_11736_, SoundSource.MASTER, 0.8F, 1.6F);
        }
    }

    /** Frees a carried Soul; only the Soul's own victim can do it. */
    public static void freeSoulByOwner(ServerPlayer player, ItemStack stack) {
        if (!ownsSoul(player, stack)) {
            return; // ownsSoul already deleted the stack
        }
        SoulLedger.SoulEntry entry = SoulLedger.load(player.f_8924_).souls.get(SoulItem.getSoulId(stack));
        if (entry == null) {
            return;
        }
        // The carrier must also be the victim, so a player can free only their own Soul while
        // carrying it.
        if (!entry.victim.equals(PlayerIdentity.getPlayerUuid(player))) {
            player.m_5661_(Component.m_237110_("message.elsazo.soul.not_yours", entry.victimName)
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        stack.m_41764_(0);
        releaseSoul(player.f_8924_, entry, "freed by its owner");
    }

    /** True when this player's soul has been reaped. */
    public static boolean isRestricted(ServerPlayer player) {
        return SoulLedger.load(player.f_8924_).hasVictim(PlayerIdentity.getPlayerUuid(player));
    }

    /**
     * Reaps the victim's soul for the killer, if the killer's Soul Chest lies
     * inside their zone and the Soul limit is not reached.
     */
    public static void reapSoul(ServerPlayer killer, ServerPlayer victim) {
        MinecraftServer server = killer.f_8924_;
        SoulLedger ledger = SoulLedger.load(server);
        UUID victimId = PlayerIdentity.getPlayerUuid(victim);
        // Each victim can be reaped only once while their Soul is recorded.
        if (ledger.hasVictim(victimId)) {
            return; // already reaped
        }
        UUID kid = PlayerIdentity.getPlayerUuid(killer);
        SoulLedger.ChestLocation chest = ledger.chests.get(kid);
        ZoneState zone = ZoneManager.get(server).getZone(kid);
        // The killer's chest must be in their own zone and in the zone's dimension.
        if (chest == null || zone == null || !zone.dimension.equals(chest.level())
                || !zone.isWithinZone(chest.pos())) {
            killer.m_5661_(Component.m_237115_("message.elsazo.soul.no_chest").m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // The limit counts every Soul in the ledger, not the Souls of one killer.
        if (ledger.souls.size() >= SoulLedger.maxSouls) {
            killer.m_5661_(Component.m_237115_("message.elsazo.soul.full").m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // The entry records the overworld tick, the killer's name and a random id.
        SoulLedger.SoulEntry entry = new SoulLedger.SoulEntry(
                UUID.randomUUID(), victimId, victim.m_36316_().getName(),
                killer.m_36316_().getName(), server.m_129783_().m_46467_());
        ledger.addSoul(entry);
        logEvent(server, killer.m_36316_().getName() + " reaped the soul of " + entry.victimName);
        victim.m_213846_(Component.m_237110_("message.elsazo.soul.taken",
                        killer.m_36316_().getName()).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        killer.m_213846_(Component.m_237110_("message.elsazo.soul.reaped", entry.victimName)
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    // ── Death and respawn ─────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority together with the cancel check means this runs only for deaths no other
        // handler prevented.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer) {
            return;
        }
        MinecraftServer server = player.f_8924_;
        SoulLedger ledger = SoulLedger.load(server);

        // The killer: the player behind the damage, else the one credited with the kill.
        ServerPlayer killer = null;
        if (event.getSource().m_7639_() instanceof ServerPlayer p) {
            killer = p;
        } else if (player.m_21232_() instanceof ServerPlayer p) {
            killer = p;
        }
        // Killing yourself or a fake player never counts.
        if (killer == player || killer instanceof FakePlayer) {
            killer = null;
        }
        if (killer != null) {
            UltimaHall.addKill(server, PlayerIdentity.getPlayerUuid(killer));
        }

        // Souls carried by the deceased are freed and deleted.
        for (ItemStack stack : allCarried(player)) {
            if (isSoul(stack)) {
                SoulLedger.SoulEntry entry = ledger.souls.get(SoulItem.getSoulId(stack));
                if (entry != null) {
                    releaseSoul(server, entry, "its carrier died");
                }
                stack.m_41764_(0);
            }
        }

        // Reaping, if the killer wielded the Scythe
        if (killer != null && isGenuineHeld(killer, killer.m_21205_())
                && UltimaItem.getMode(killer.m_21205_()) == UltimaItem.Mode.SCYTHE
                && event.getSource().m_7640_() == killer) {
            reapSoul(killer, player);
        }

        // The rest applies only when the dead player held the Ultima in their inventory.
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.INVENTORY
                || !PlayerIdentity.getPlayerUuid(player).equals(ledger.holder)) {
            return;
        }

        // The dead holder's copies are deleted.
        for (ItemStack stack : allCarried(player)) {
            // Every Ultima on the holder is deleted, stale or genuine. Any new copy is built from
            // the ledger.
            if (isUltima(stack)) {
                stack.m_41764_(0);
            }
        }

        // A bounty contract on the holder hands the Ultima to the bidder.
        UUID bidder = killer == null || killer.m_5833_()
                ? null
                : dev.elsazo.bounty.UltimaBounty.pickBidder(server, killer, PlayerIdentity.getPlayerUuid(player));
        if (bidder != null) {
            UltimaHall.setNextName(server, "taken by " + killer.m_36316_().getName()
                    + " (contract for " + PlayerIdentity.displayName(server, bidder) + ")");
            // The holder changes even if the bidder is offline. reconcileCarried later gives the
            // bidder a fresh copy, because a holder with no copies is restored.
            ledger.holder = bidder;
            ledger.holderName = PlayerIdentity.displayName(server, bidder);
            ledger.wielder = bidder;
            ledger.returnOnRespawn = false;
            ledger.regenerateSerial();
            ServerPlayer heir = PlayerIdentity.findPlayer(server, bidder);
            if (heir != null) {
                placeInHotbar(heir, buildStack(ledger));
                heir.m_6330_(SoundEvents.f_12563_, SoundSource.MASTER, 0.8F, 0.6F);
            }
            logEvent(server, "delivered to bidder " + ledger.holderName
                    + " (contract killer " + killer.m_36316_().getName() + ")");
            return;
        }

        // Otherwise the killer takes it.
        if (killer != null && !killer.m_5833_()) {
            String dead = player.m_36316_().getName();
            UltimaHall.setNextName(server, "killed by " + killer.m_36316_().getName());
            ledger.holder = PlayerIdentity.getPlayerUuid(killer);
            ledger.holderName = killer.m_36316_().getName();
            ledger.wielder = ledger.holder;
            ledger.returnOnRespawn = false;
            ledger.regenerateSerial();
            placeInHotbar(killer, buildStack(ledger));
            logEvent(server, killer.m_36316_().getName() + " took it from " + dead);
            server.m_6846_().m_240416_(
                    Component.m_237110_("message.elsazo.ultima.taken", killer.m_36316_().getName(), dead)
                            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
            return;
        }

        // No killer: the holder gets it back on respawn.
        ledger.returnOnRespawn = true;
        ledger.m_77762_();
        logEvent(server, "holder " + player.m_36316_().getName() + " died without a killer: kept for their respawn");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        // Ultima and Souls are never dropped on death.
        event.getDrops().removeIf(e -> isTracked(e.m_32055_()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().m_32055_();
        // Only tracked items tossed by a server player are cancelled.
        if (!isTracked(stack) || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        event.setCanceled(true);
        // A copy is returned, since the tossed entity is cancelled.
        returnItem(player, stack.m_41777_());
        player.f_36096_.m_150429_();
        player.f_36095_.m_150429_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ItemEntity entity)
                || !isTracked(entity.m_32055_())) {
            return;
        }
        // Tracked item entities are cancelled unconditionally, so neither item ever lies in the
        // world.
        event.setCanceled(true);
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) {
            return;
        }
        ItemStack stack = entity.m_32055_();
        SoulLedger ledger = SoulLedger.load(server);

        // A dropped Soul entity never spawns and its Soul is freed. This is why displaced Souls
        // are rerouted and never dropped.
        if (isSoul(stack)) {
            SoulLedger.SoulEntry entry = ledger.souls.get(SoulItem.getSoulId(stack));
            if (entry != null) {
                releaseSoul(server, entry, "thrown away");
            }
            return;
        }
        // A dropped Ultima goes back to its holder, if online.
        if (ledger.active && ledger.where == SoulLedger.SoulLocation.INVENTORY
                && ledger.serial != null && ledger.serial.equals(UltimaItem.getSerial(stack))) {
            ServerPlayer player = PlayerIdentity.findPlayer(server, ledger.holder);
            if (player != null) {
                returnItem(player, stack.m_41777_());
            }
        }
    }

    // ── Containers ───────────────────

    /**
     * Takes tracked items out of every slot of the open menu that is not the
     * player's inventory, a trade offer slot or a backpack, and gives them back
     * to the player.
     */
    private static void purgeContainers(ServerPlayer player) {
        boolean purged = false;
        for (Slot slot : player.f_36096_.f_38839_) {
            // The player's own inventory slots in the menu are never purged.
            if (slot.f_40218_ == player.m_150109_()) {
                continue; // the player's own inventory
            }
            if (player.f_36096_ instanceof dev.elsazo.trade.TradeMenu trade && trade.isOfferSlot(slot)) {
                continue; // trade offers may hold them
            }
            // A backpack menu exempts every slot, not only the backpack's own.
            if (player.f_36096_ instanceof dev.elsazo.backpack.BackpackMenu) {
                continue; // backpacks may hold them
            }
            ItemStack stack = slot.m_7993_();
            if ((isUltima(stack) && UltimaItem.getSerial(stack) != null)
                    || (isSoul(stack) && SoulItem.getSoulId(stack) != null)) {
                ItemStack out = stack.m_41777_();
                slot.m_5852_(ItemStack.f_41583_);
                returnItem(player, out);
                purged = true;
            }
        }
        // Returning a purged copy can leave two genuine copies on the player, so they are trimmed.
        if (purged) {
            trimDuplicates(player);
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSwapHands(net.minecraftforge.event.entity.living.LivingSwapItemsEvent.Hands event) {
        // The Ultima cannot be swapped between hands.
        if (isUltima(event.getItemSwappedToMainHand()) || isUltima(event.getItemSwappedToOffHand())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClose(net.minecraftforge.event.entity.player.PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            purgeContainers(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // No interacting with entities while holding a tracked item.
        if (isTracked(event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // Armor stands and the like could take the tracked item.
        if (isTracked(event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockUse(PlayerInteractEvent.RightClickBlock event) {
        // Blocks that would store the held item.
        if (!isTracked(event.getItemStack())) {
            return;
        }
        Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
        if (block instanceof net.minecraft.world.level.block.DecoratedPotBlock
                || block instanceof net.minecraft.world.level.block.ChiseledBookShelfBlock
                || block instanceof net.minecraft.world.level.block.LecternBlock
                || block instanceof net.minecraft.world.level.block.JukeboxBlock
                || block instanceof net.minecraft.world.level.block.ComposterBlock) {
            // Both the block use and the item use are denied, so the held tracked item is not
            // stored.
            event.setUseBlock(net.minecraftforge.eventbus.api.Event.Result.DENY);
            event.setUseItem(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player instanceof FakePlayer) {
            return;
        }
        // Containers are purged before the hotbar is reclaimed, so a copy pulled back this tick is
        // already in the inventory.
        purgeContainers(player);
        reclaimToHotbar(player);
        // Ledger upkeep once a second.
	if (player.f_19797_ % 20 == 0) {
	    reconcileCarried(player);
	}
        UltimaItem.clearModifiers(player);

        // Reaped players cannot wear Celestium armor.
        if (isRestricted(player)) {
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack worn = player.m_6844_(slot);
                if (worn.m_41720_() instanceof StellarArmorItem armor && armor.getTier() == StellarTier.CELESTIUM) {
                    player.m_8061_(slot, ItemStack.f_41583_);
                    // The removed piece is dropped at the player, not returned to the inventory.
                    player.m_36176_(worn, true);
                    player.m_5661_(Component.m_237115_("message.elsazo.soul.no_celestium")
                            .m_130940_(ChatFormatting.DARK_RED), true);
                }
            }
        }
        // The wielded mode is checked every 10 ticks, half a second.
        if (player.f_19797_ % 10 == 0) {
            updateWielding(player);
        }
    }

    /** Tracks the wielded mode and announces a change of mode to players nearby. */
    private static void updateWielding(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        UltimaItem.Mode mode = isGenuineHeld(player, main) ? UltimaItem.getMode(main) : null;
        UltimaItem.Mode prev = wieldedModes.get(player.m_20148_());
        // Anything other than a genuine main-hand Ultima clears the record.
        if (mode == null) {
            wieldedModes.remove(player.m_20148_());
            return;
        }
        wieldedModes.put(player.m_20148_(), mode);

        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // The wielder is rewritten on every genuine wield, even when the mode is unchanged, so it
        // always names the last persona seen holding it.
        UUID wielder = PlayerIdentity.getPlayerUuid(player);
        if (!wielder.equals(ledger.wielder)) {
            ledger.wielder = wielder; // who wields it right now
            ledger.m_77762_();
        }

        // The new mode is stored before the cooldown check, so a change made during the cooldown
        // is never announced later. A first wield after login has no previous mode and counts as a
        // change.
        if (mode == prev) {
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        Long last = lastAnnounce.get(player.m_20148_());
        // ANNOUNCE_COOLDOWN is 6000 ticks, about five minutes at 20 ticks per second.
        if (last != null && now - last < ANNOUNCE_COOLDOWN) {
            return; // announced too recently
        }
        lastAnnounce.put(player.m_20148_(), now);

        Component message = Component.m_237110_("message.elsazo.ultima.wielded",
                Component.m_237115_("gui.elsazo.ultima.mode." + mode.name().toLowerCase(Locale.ROOT)))
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        // The range is a square on x and z within the same level, not a circle. A listener 400
        // blocks east and 400 north, about 566 blocks away in a straight line, still gets the
        // message.
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (Math.abs(other.m_20185_() - player.m_20185_()) <= NEARBY_RANGE
                    && Math.abs(other.m_20189_() - player.m_20189_()) <= NEARBY_RANGE) {
                other.m_213846_(message);
                other.m_6330_(SoundEvents.f_12554_, SoundSource.MASTER, 0.5F, 0.5F);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // After logout the next wield counts as a change, subject to the cooldown.
        wieldedModes.remove(event.getEntity().m_20148_());
    }

    /** Destroys a player's Soul Chest; an Ultima stored in it is lost and the recipe returns. */
    public static void onChestDestroyed(MinecraftServer server, UUID owner) {
        SoulLedger ledger = SoulLedger.load(server);
        // The chest record goes whether or not an Ultima is inside.
        SoulLedger.ChestLocation loc = ledger.chests.remove(owner);
        if (loc != null) {
            // Remove the chest block if it is still there.
            ServerLevel level = server.m_129880_(loc.level());
            // The block is removed only if it is still a SoulChestBlock. A block already replaced
            // is left alone.
            if (level != null && level.m_8055_(loc.pos()).m_60734_() instanceof SoulChestBlock) {
                level.m_7471_(loc.pos(), false);
            }
            ledger.m_77762_();
        }
        if (ledger.active && ledger.where == SoulLedger.SoulLocation.CHEST
                && owner.equals(ledger.chestOwner)) {
            UltimaHall.setNextName(server, "destroyed with their base");
            // reset leaves the ledger inactive, so every existing copy stops being genuine and a
            // new Ultima can be forged.
            ledger.reset();
            logEvent(server, "destroyed with the base of " + owner + ": the recipe is back");
            server.m_6846_().m_240416_(
                    Component.m_237115_("message.elsazo.ultima.lost")
                            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        }
    }

    /**
     * Forgets a player's Soul Chest; an Ultima stored in it goes back to its
     * owner's inventory record.
     */
    public static void onChestRemoved(MinecraftServer server, UUID owner) {
        SoulLedger ledger = SoulLedger.load(server);
        ledger.chests.remove(owner);
        if (ledger.active && ledger.where == SoulLedger.SoulLocation.CHEST
                && owner.equals(ledger.chestOwner)) {
            // The owner becomes holder with no copy carried, so reconcileCarried gives them a
            // fresh one once online.
            ledger.where = SoulLedger.SoulLocation.INVENTORY;
            ledger.holder = owner;
            ledger.chestOwner = null;
            ledger.regenerateSerial(); // older copies stop being genuine
            logEvent(server, "chest of " + owner + " removed with Ultima inside: returned to its owner");
        }
        // The ledger is marked dirty even when only the chest record changed.
        ledger.m_77762_();
    }

    /** Moves the holder's Ultima into their Soul Chest, deleting the carried copies. */
    public static boolean storeInSoulChest(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        UUID me = PlayerIdentity.getPlayerUuid(player);
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.INVENTORY
                || !me.equals(ledger.holder)) {
            return false;
        }
        for (ItemStack stack : allCarried(player)) {
            if (isUltima(stack)) {
                // Keep the mode of the genuine copy.
                ledger.mode = isGenuineHeld(player, stack) ? UltimaItem.getMode(stack).ordinal() : ledger.mode;
                stack.m_41764_(0);
            }
        }
        ledger.where = SoulLedger.SoulLocation.CHEST;
        ledger.chestOwner = me;
        // A null holder stops reconcileCarried from restoring a copy while it is stored.
        ledger.holder = null;
        // The wielder stays on the owner while the Ultima is in the chest.
        ledger.wielder = me;
        ledger.regenerateSerial();
        logEvent(player.f_8924_, player.m_36316_().getName() + " stored it in their Soul Chest");
        return true;
    }

    /**
     * @return the message key if the player cannot stash the Ultima in their
     * Soul Chest, {@code null} otherwise.
     */
    @Nullable
    public static String stashBlocker(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        UUID me = PlayerIdentity.getPlayerUuid(player);
        // Checks run in this order, so the player sees the first reason that applies: holder,
        // chest, being in the home zone, ward present, ward active.
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.INVENTORY
                || !me.equals(ledger.holder)) {
            return "message.elsazo.ultima.stash.not_holder";
        }
        if (!ledger.chests.containsKey(me)) {
            return "message.elsazo.ultima.stash.no_chest";
        }
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        ZoneState zone = zones.getZone(me);
        if (zone == null || !zone.dimension.equals(player.m_9236_().m_46472_())
                || !zone.isWithinZone(player.m_20183_())) {
            return "message.elsazo.ultima.stash.not_home";
        }
        if (zone.wardTier <= 0) {
            return "message.elsazo.ultima.stash.no_ward";
        }
        // A ward that is cooling down or out of energy both block stashing.
        if (dev.elsazo.core.WardGuard.isCoolingDown(zone, zones.now()) || zone.wardHp <= 0L) {
            return "message.elsazo.ultima.stash.ward_down";
        }
        return null;
    }

    public static boolean stashToChest(ServerPlayer player) {
        String blocked = stashBlocker(player);
        if (blocked != null) {
            player.m_5661_(Component.m_237115_(blocked).m_130940_(ChatFormatting.RED), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12507_, SoundSource.PLAYERS, 0.8F, 0.8F);
            return false;
        }
        if (!storeInSoulChest(player)) {
            return false;
        }
        player.m_5661_(Component.m_237115_("message.elsazo.ultima.stash.done")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215740_, SoundSource.PLAYERS, 1.0F, 0.7F);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_235898_,
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 24, 0.4, 0.6, 0.4, 0.05);
        }
        return true;
    }

    /** Takes the Ultima back out of the player's Soul Chest. */
    public static boolean retrieveFromChest(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        UUID me = PlayerIdentity.getPlayerUuid(player);
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.CHEST
                || !me.equals(ledger.chestOwner)) {
            return false;
        }
        ledger.where = SoulLedger.SoulLocation.INVENTORY;
        ledger.holder = me;
        ledger.holderName = player.m_36316_().getName();
        ledger.chestOwner = null;
        ledger.wielder = me;
        // A new serial first, then a copy built from it, so only this copy is genuine.
        ledger.regenerateSerial(); // older copies stop being genuine
        returnItem(player, buildStack(ledger));
        logEvent(player.f_8924_, player.m_36316_().getName() + " took it from their Soul Chest");
        return true;
    }

    // ── Backpack ──────

    /** Gives a free Soul to the player, who becomes its carrier. */
    public static boolean claimFreeSoul(ServerPlayer player, UUID soulId) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        SoulLedger.SoulEntry entry = ledger.souls.get(soulId);
        // Only a Soul with a recorded entry that is free can be claimed.
        if (entry == null || !entry.isFree()) {
            return false;
        }
        entry.carrier = PlayerIdentity.getPlayerUuid(player);
        ledger.m_77762_();
        returnItem(player, createSoulStack(entry));
        return true;
    }

    /**
     * Deletes every Soul the player carries and leaves them without a carrier.
     * @return the number of Souls removed
     */
    public static int unbindSouls(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        int count = 0;
        for (ItemStack stack : allCarried(player)) {
            // ownsSoul deletes Soul stacks this player does not carry, so those are removed too
            // but are not counted.
            if (isSoul(stack) && ownsSoul(player, stack)) {
                // A null carrier leaves the Soul free, so claimFreeSoul can give it out again.
                ledger.souls.get(SoulItem.getSoulId(stack)).carrier = null;
                stack.m_41764_(0);
                count++;
            }
        }
        ledger.m_77762_();
        return count;
    }

    /** Moves the holder's Ultima into their backpack, deleting the carried copies. */
    public static boolean stowInBackpack(ServerPlayer player) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        UUID me = PlayerIdentity.getPlayerUuid(player);
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.INVENTORY
                || !me.equals(ledger.holder)) {
            return false;
        }
        for (ItemStack stack : allCarried(player)) {
            if (isUltima(stack)) {
                stack.m_41764_(0);
            }
        }
        ledger.where = SoulLedger.SoulLocation.BACKPACK;
        ledger.backpackOwner = me;
        // A null holder stops reconcileCarried from restoring a copy while it waits in the
        // backpack.
        ledger.holder = null;
        ledger.regenerateSerial();
        logEvent(player.f_8924_, player.m_36316_().getName() + " logged out: it waits in their backpack");
        return true;
    }

    /** Takes the Ultima out of a backpack; taking it from someone else's is announced. */
    public static boolean retrieveFromBackpack(ServerPlayer player, UUID owner) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.BACKPACK
                || !owner.equals(ledger.backpackOwner)) {
            return false;
        }
        UUID me = PlayerIdentity.getPlayerUuid(player);
        String victim = PlayerIdentity.displayName(player.f_8924_, owner);
        // Taking from one's own backpack is silent. Taking from another player's is announced to
        // everyone.
        if (!me.equals(owner)) {
            UltimaHall.setNextName(player.f_8924_, "taken from their backpack by " + player.m_36316_().getName());
            player.f_8924_.m_6846_().m_240416_(
                    Component.m_237110_("message.elsazo.ultima.from_backpack", player.m_36316_().getName(), victim)
                            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        }
        ledger.where = SoulLedger.SoulLocation.INVENTORY;
        ledger.holder = me;
        ledger.holderName = player.m_36316_().getName();
        ledger.wielder = me;
        ledger.backpackOwner = null;
        ledger.returnOnRespawn = false;
        ledger.regenerateSerial(); // older copies stop being genuine
        placeInHotbar(player, buildStack(ledger));
        logEvent(player.f_8924_, player.m_36316_().getName() + " took it from the backpack of " + victim);
        return true;
    }

    /** The backpack holding the Ultima was abandoned: the Ultima is lost and the recipe returns. */
    public static void onBackpackAbandoned(MinecraftServer server, UUID owner) {
        // Only the recorded backpack owner's abandonment loses it.
        SoulLedger ledger = SoulLedger.load(server);
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.BACKPACK
                || !owner.equals(ledger.backpackOwner)) {
            return;
        }
        UltimaHall.setNextName(server, "left in a backpack for 3 weeks");
        ledger.reset();
        logEvent(server, "lost in the abandoned backpack of " + owner + ": the recipe is back");
        server.m_6846_().m_240416_(
                Component.m_237115_("message.elsazo.ultima.backpack_lost")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
    }

    // ── Souls ──────────────────────────────

    /** Makes the player the carrier of this Soul. */
    public static void bindSoul(ServerPlayer player, ItemStack stack) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        SoulLedger.SoulEntry entry = ledger.souls.get(SoulItem.getSoulId(stack));
        if (entry != null) {
            entry.carrier = PlayerIdentity.getPlayerUuid(player);
            ledger.m_77762_();
        }
    }

    /** Hands a Soul from its carrier to another player. */
    public static void handSoulTo(ServerPlayer player, ServerPlayer savior, ItemStack stack) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        SoulLedger.SoulEntry entry = ledger.souls.get(SoulItem.getSoulId(stack));
        if (entry == null || !PlayerIdentity.getPlayerUuid(player).equals(entry.carrier)) {
            return;
        }
        // The carrier changes before the stack moves, so the savior's copy passes ownsSoul at
        // once.
        entry.carrier = PlayerIdentity.getPlayerUuid(savior);
        ledger.m_77762_();
        returnItem(savior, stack.m_41777_());
        // The original is deleted only after the savior has their copy.
        stack.m_41764_(0);
    }

    // ── Trade ──────────────────────────────────────

    /** Trades the holder's genuine Ultima to another player and announces it. */
    public static void tradeUltima(ServerPlayer player, ServerPlayer target, ItemStack stack) {
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // The genuine check comes first, so a stale copy deletes nothing and changes no record.
        if (!isGenuineHeld(player, stack)) {
            return;
        }
        stack.m_41764_(0);
        String name = player.m_36316_().getName();
        UltimaHall.setNextName(player.f_8924_, "traded to " + target.m_36316_().getName());
        ledger.holder = PlayerIdentity.getPlayerUuid(target);
        ledger.holderName = target.m_36316_().getName();
        ledger.wielder = ledger.holder;
        ledger.returnOnRespawn = false;
        // The target gets a copy with a new serial. The trader's stack, already deleted, could not
        // match anyway.
        ledger.regenerateSerial();
        placeInHotbar(target, buildStack(ledger));
        logEvent(player.f_8924_, name + " traded it to " + ledger.holderName);
        player.f_8924_.m_6846_().m_240416_(
                Component.m_237110_("message.elsazo.ultima.traded", name, ledger.holderName)
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
    }

    /**
     * Removes the Ultima from the world on an admin's request.
     * @return true if there was an Ultima to remove
     */
    public static boolean removeByAdmin(MinecraftServer server, String actor) {
        SoulLedger ledger = SoulLedger.load(server);
        if (!ledger.active) {
            return false;
        }
        ServerPlayer holder = findHolder(server);
        // An offline holder's copies are left as they are. After reset they are no longer genuine,
        // and verifyCopy deletes them because they carry a serial.
        if (holder != null) {
            for (ItemStack stack : allCarried(holder)) {
                if (isUltima(stack)) {
                    stack.m_41764_(0);
                }
            }
            refreshMenus(holder);
        }
        UltimaHall.setNextName(server, "removed by an admin");
        ledger.reset();
        logEvent(server, "removed by " + actor);
        server.m_6846_().m_240416_(
                Component.m_237115_("message.elsazo.ultima.removed")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        return true;
    }

    /** The online holder, when the Ultima is recorded in someone's inventory. */
    @Nullable
    public static ServerPlayer findHolder(MinecraftServer server) {
        SoulLedger ledger = SoulLedger.load(server);
        if (!ledger.active || ledger.where != SoulLedger.SoulLocation.INVENTORY
                || ledger.holder == null) {
            return null;
        }
        return PlayerIdentity.findPlayer(server, ledger.holder);
    }

    // ── Stellar sets ────────────────

    /** True if the entity's worn stellar set is of this tier. */
    public static boolean isStellarOf(net.minecraft.world.entity.LivingEntity entity, StellarTier tier) {
        return StellarArmorItem.getWornSet(entity) == tier;
    }
}
