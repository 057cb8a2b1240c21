package dev.elsazo.ultima;

import dev.elsazo.backpack.BackpackMenu;
import dev.elsazo.bounty.UltimaBounty;
import dev.elsazo.core.TransientState;
import dev.elsazo.core.WardService;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarTier;
import dev.elsazo.trade.TradeMenu;
import dev.elsazo.trade.TradeService;
import dev.elsazo.ultima.rift.RiftService;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The single Ultima and the souls its scythe reaps.
 *
 * While its holder is online the item sits in slot 2. It never drops,
 * cannot be thrown, and is pulled back out of any container. On death
 * it goes to the bidder of an open contract, to the killer, or waits
 * for its holder's respawn. A copy with the wrong serial is deleted.
 * It can be stored in the owner's Soul Chest at their core, and waits
 * in its holder's backpack while they are logged out.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class UltimaService {

    private UltimaService() {}

    /** Where the Ultima lives while its holder is online. */
    public static final int SLOT = 2;

    /** A mode wielded at a given game time. */
    private record Wield(UltimaItem.Mode mode, long at) {}

    /**
     * The last mode seen in each player's main hand. An entry is absent while they do not hold the
     * real Ultima.
     */
    private static final Map<UUID, UltimaItem.Mode> HOLDING =
            TransientState.track(new HashMap<>());

    /** Nearby players who are told, in block radius. */
    public static double WIELD_RADIUS = 500.0;

    /** At most one wield announcement per player within this window (ticks). */
    public static final int WIELD_THROTTLE = 6000;

    /**
     * The game time of each player's last wield announcement.
     */
    private static final Map<UUID, Long> ANNOUNCED =
            TransientState.track(new HashMap<>());

    public static boolean isUltima(ItemStack s) {
        return s.m_41720_() instanceof UltimaItem;
    }

    public static boolean isSoul(ItemStack s) {
        return s.m_41720_() instanceof SoulItem;
    }

    private static boolean bound(ItemStack s) {
        return isUltima(s) || isSoul(s);
    }

    private static void audit(MinecraftServer server, String line) {
        EmcRegistry.get(server).audit("ultima: " + line);
    }

    /* ---------------------------------------------------------------- */
    /* The holder's inventory                                            */
    /* ---------------------------------------------------------------- */

    /** Is this exactly the item the recipe produced and the system knows. */
    public static boolean isReal(ServerPlayer p, ItemStack stack) {
        UltimaState st = UltimaState.get(p.f_8924_);
        // All conditions must hold. While the Ultima sits in a chest or backpack the holder is not
        // this player, so no stack on them counts as real.
        return isUltima(stack) && st.exists
                && st.where == UltimaState.Where.INVENTORY
                && st.serial != null
                && Identity.uuid(p).equals(st.holder)
                && st.serial.equals(UltimaItem.serial(stack));
    }

    /**
     * Check a held Ultima. The real one passes. With no Ultima in
     * existence, a stack without a serial held by a real player is
     * claimed as the first one. Anything else is deleted.
     */
    public static boolean validate(ServerPlayer p, ItemStack stack) {
        if (isReal(p, stack)) return true;
        UltimaState st = UltimaState.get(p.f_8924_);
        // Claiming needs all three: nothing exists yet, the stack has no serial, and the player is
        // not a FakePlayer. A stack that ever carried a serial can never start a new legend here.
        if (!st.exists && UltimaItem.serial(stack) == null
                && !(p instanceof FakePlayer)) {
            claim(p, stack, "appeared (given)");
            return true;
        }
        // Zeroing the count deletes the stack in place, wherever the caller found it.
        stack.m_41764_(0);
        audit(p.f_8924_, "deleted a false copy held by " + p.m_36316_().getName());
        return false;
    }

    /** A fresh Ultima item carrying the system's serial. */
    private static ItemStack make(UltimaState st) {
        ItemStack s = new ItemStack(UltimaRegistry.ULTIMA.get());
        s.m_41784_().m_128362_("UltimaSerial", st.serial);
        // The stored mode is clamped to 0..2 before writing, so a stored 5 yields mode 2 and -1
        // yields mode 0.
        s.m_41784_().m_128405_("UltimaMode",
                Math.max(0, Math.min(2, st.mode)));
        return s;
    }

    /** Start the legend: the forged item becomes the tracked one. */
    public static void claim(ServerPlayer p, ItemStack stack, String how) {
        UltimaState st = UltimaState.get(p.f_8924_);
        // A second claim while one exists does nothing. Two forged stacks cannot both become real;
        // the later one fails validate and is deleted.
        if (st.exists) return;
        st.exists = true;
        st.where = UltimaState.Where.INVENTORY;
        st.holder = Identity.uuid(p);
        st.holderName = p.m_36316_().getName();
        st.wielder = st.holder;
        st.chestOwner = null;
        st.returnOnRespawn = false;
        st.mode = UltimaItem.mode(stack).ordinal();
        // The new serial is written into the stack the player already holds, so no new stack is
        // made here.
        stack.m_41784_().m_128362_("UltimaSerial", st.reissue());
        audit(p.f_8924_, p.m_36316_().getName() + " " + how);
        p.f_8924_.m_6846_().m_240416_(
                Component.m_237110_("message.elsazo.ultima.forged",
                        p.m_36316_().getName())
                        .m_130944_(ChatFormatting.DARK_PURPLE,
                                ChatFormatting.BOLD),
                false);
        p.f_8924_.m_6846_().m_11314_().forEach(o -> o.m_6330_(
                SoundEvents.f_12563_, SoundSource.MASTER, 0.6F, 0.6F));
    }

    /** May the recipe be crafted: only while no Ultima exists anywhere. */
    public static boolean mayCraft(MinecraftServer server) {
        return !UltimaState.get(server).exists;
    }

    /* ---------------------------------------------------------------- */
    /* Placement                                                        */
    /* ---------------------------------------------------------------- */

    /**
     * Put a stack on the player no matter what: an Ultima goes straight
     * into slot 2. Anything else goes into the inventory, else into an
     * empty off hand, else over the first slot not holding a bound item
     * (whose old stack is dropped), and last onto the cursor.
     */
    public static void forceGive(ServerPlayer p, ItemStack stack) {
        if (stack.m_41619_()) return;
        if (isUltima(stack)) { placeInSlot(p, stack); return; }

        // add may take only part of the stack. The emptiness check makes sure everything fit
        // before returning, and any leftover continues down the chain.
        if (p.m_150109_().m_36054_(stack) && stack.m_41619_()) return;
        if (p.m_21206_().m_41619_()) {
            p.m_21008_(InteractionHand.OFF_HAND, stack);
            return;
        }
        // A slot holding a bound item is never overwritten, so an Ultima or soul is never pushed
        // out to make room. The replaced stack is dropped by the player.
        for (int i = 0; i < p.m_150109_().f_35974_.size(); i++) {
            ItemStack other = p.m_150109_().f_35974_.get(i);
            if (!bound(other)) {
                p.m_150109_().f_35974_.set(i, stack);
                if (!other.m_41619_()) p.m_36176_(other, false);
                return;
            }
        }
        // Reached only when every main slot holds a bound item. The stack goes on the cursor,
        // replacing whatever was there.
        p.f_36096_.m_142503_(stack);
    }

    /** Put an Ultima stack straight into slot 2, pushing its old tenant. */
    private static void placeInSlot(ServerPlayer p, ItemStack ultima) {
        ItemStack there = p.m_150109_().f_35974_.get(SLOT);
        p.m_150109_().f_35974_.set(SLOT, ultima);
        p.m_150109_().m_6596_();
        // The identity check keeps the stack from being treated as its own old tenant when it was
        // already in slot 2.
        if (!there.m_41619_() && there != ultima) {
            if (isUltima(there)) {
                // an older copy is simply replaced
            } else if (isSoul(there)) {
                // A soul is not dropped here, since an item entity of it would be refused and the
                // soul freed. It is placed elsewhere on the player instead.
                forceGive(p, there);
            } else {
                p.m_36176_(there, false);
            }
        }
        sync(p);
    }

    private static void sync(ServerPlayer p) {
        p.f_36096_.m_38946_();
        // The open menu may be the inventory menu itself; this avoids broadcasting it twice.
        if (p.f_36096_ != p.f_36095_)
            p.f_36095_.m_38946_();
    }

    /** The real Ultima must always be in slot 2 while its holder is online. */
    private static void enforceSlot(ServerPlayer p) {
        UltimaState st = UltimaState.get(p.f_8924_);
        // Only the online, living holder is checked. A dying holder's inventory is left for
        // onDeath to drain.
        if (!st.exists || st.where != UltimaState.Where.INVENTORY
                || !Identity.uuid(p).equals(st.holder) || p.m_21224_())
            return;

        ItemStack slot = p.m_150109_().f_35974_.get(SLOT);
        if (isReal(p, slot)) return;

        // it lives somewhere else in the inventory: bring it home
        ItemStack found = ItemStack.f_41583_;

        // the cursor first, then the rest of the inventory
        ItemStack carried = p.f_36096_.m_142621_();
        if (isReal(p, carried)) {
            found = carried.m_41777_();
            p.f_36096_.m_142503_(ItemStack.f_41583_);
        } else {
            // the inventory main list, the armor and the offhand
            for (List<ItemStack> part : List.of(
                    p.m_150109_().f_35974_, p.m_150109_().f_35975_,
                    p.m_150109_().f_35976_)) {
                for (int i = 0; i < part.size(); i++) {
                    if (isReal(p, part.get(i))) {
                        found = part.get(i).m_41777_();
                        part.set(i, ItemStack.f_41583_);
                        break;
                    }
                }
                if (!found.m_41619_()) break;
            }
        }

        // If no real copy is found at all, nothing happens here; audit restores a fresh one.
        if (!found.m_41619_()) placeInSlot(p, found);
    }

    /**
     * Every stack a player carries: main inventory, armor, offhand,
     * the cursor and the trade escrow.
     */
    private static List<ItemStack> allStacks(ServerPlayer p) {
        // The list holds the inventory's own stacks, so callers empty a stack by zeroing its
        // count. Setting an entry of this list would leave the inventory untouched.
        List<ItemStack> out = new ArrayList<>();
        out.addAll(p.m_150109_().f_35974_);
        out.addAll(p.m_150109_().f_35975_);
        out.addAll(p.m_150109_().f_35976_);
        out.add(p.f_36096_.m_142621_());
        out.addAll(TradeService.offered(p));
        return out;
    }

    /**
     * Keep exactly one real Ultima upon its holder: second copies are
     * deleted, and a holder left with none gets a fresh one. Souls this
     * player should carry but no longer has are freed.
     */
    private static void audit(ServerPlayer p) {
        // Runs once a second from the tick handler. A dead holder is skipped. So an Ultima kept
        // for respawn, or handed to an offline bidder, is rebuilt here the first time its holder
        // is alive and online with no real copy.
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        if (st.exists && st.where == UltimaState.Where.INVENTORY
                && me.equals(st.holder) && !p.m_21224_()
                && !(p instanceof FakePlayer)) {
            // the holder has lost every real copy: hand them a fresh one
            int real = trim(p);
            if (real == 0) {
                // Reissue comes before make so the fresh stack carries the new serial. Any stray
                // copy with the old serial stops counting as real.
                st.reissue();
                forceGive(p, make(st));
                st.returnOnRespawn = false;
                audit(p.f_8924_, "restored to " + p.m_36316_().getName());
            }
        }

        // a soul its carrier no longer has goes back to its victim
        List<UltimaState.Soul> missing = new ArrayList<>();
        for (UltimaState.Soul s : st.souls.values()) {
            if (!me.equals(s.carrier)) continue;
            boolean has = false;
            for (ItemStack it : allStacks(p))
                if (s.id.equals(SoulItem.soulId(it))) { has = true; break; }
            if (!has) missing.add(s);
        }
        for (UltimaState.Soul s : missing)
            free(p.f_8924_, s, "lost by its carrier");
    }

    /**
     * Counts the real copies across allStacks and empties every one after the first. The count
     * includes the trimmed ones: 0 means the holder has none, and 3 means two were just deleted.
     */
    private static int trim(ServerPlayer p) {
        int real = 0;
        for (ItemStack s : allStacks(p)) {
            if (!isReal(p, s)) continue;
            if (++real > 1) {
                s.m_41764_(0);
                audit(p.f_8924_, "trimmed a second copy from " + p.m_36316_().getName());
            }
        }
        return real;
    }

    /* ---------------------------------------------------------------- */
    /* Events                                                           */
    /* ---------------------------------------------------------------- */

    /**
     * The holder changed persona: the Ultima stays in their hands, and
     * holder and wielder move to the new identity.
     */
    public static void onPersonaChange(ServerPlayer p, UUID from, UUID to) {
        UltimaState st = UltimaState.get(p.f_8924_);
        if (!st.exists || st.where != UltimaState.Where.INVENTORY
                || !from.equals(st.holder)) return;
        // The serial is not reissued, so the stack in hand keeps its serial and stays real under
        // the new identity.
        st.holder = to;
        st.wielder = to;
        st.m_77762_();
        audit(p.f_8924_, p.m_36316_().getName()
                + " changed persona while holding it: it stays in their hands");
        // the rift and hall records follow the new identity too
        RiftService.onPersonaChange(p.f_8924_, from, to);
        UltimaHall.onPersonaChange(p.f_8924_, from, to);
    }

    /** May a soul item be used at all: the system must know it, and its
     * carrier must really be this player. Otherwise it is deleted. */
    public static boolean validateSoul(ServerPlayer p, ItemStack stack) {
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID id = SoulItem.soulId(stack);
        UltimaState.Soul s = id == null ? null : st.souls.get(id);
        // A soul whose record is gone, or whose carrier is someone else, is deleted on sight. This
        // is the same rule validate applies to the Ultima.
        if (s == null || !Identity.uuid(p).equals(s.carrier)) {
            stack.m_41764_(0);
            return false;
        }
        return true;
    }

    /** A fresh soul item for a reaped soul. */
    public static ItemStack makeSoul(UltimaState.Soul s) {
        ItemStack it = new ItemStack(UltimaRegistry.SOUL.get());
        it.m_41784_().m_128362_("SoulId", s.id);
        it.m_41784_().m_128359_("SoulOf", s.victimName);
        return it;
    }

    /** Give a soul back to its victim. */
    public static void free(MinecraftServer server, UltimaState.Soul s,
                            String why) {
        UltimaState st = UltimaState.get(server);
        // A null from removeSoul means the soul was already freed. Returning early keeps the
        // victim from being told twice.
        if (st.removeSoul(s.id) == null) return;
        audit(server, "soul of " + s.victimName + " freed (" + why + ")");
        ServerPlayer victim = Identity.find(server, s.victim);
        if (victim != null) {
            victim.m_213846_(Component.m_237115_(
                    "message.elsazo.soul.returned")
                    .m_130940_(ChatFormatting.AQUA));
            victim.m_6330_(SoundEvents.f_11736_, SoundSource.MASTER,
                    0.8F, 1.6F);
        }
    }

    /**
     * The victim holds their soul and uses it: it is freed. Another
     * player using it is only told whose soul it is.
     */
    public static void useSoul(ServerPlayer p, ItemStack stack) {
        if (!validateSoul(p, stack)) return;
        UltimaState.Soul s = UltimaState.get(p.f_8924_).souls
                .get(SoulItem.soulId(stack));
        if (s == null) return;
        if (!s.victim.equals(Identity.uuid(p))) {
            p.m_5661_(Component.m_237110_(
                    "message.elsazo.soul.not_yours", s.victimName)
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        stack.m_41764_(0);
        free(p.f_8924_, s, "freed by its owner");
    }

    /** Is this player's soul currently reaped. */
    public static boolean cursed(ServerPlayer p) {
        return UltimaState.get(p.f_8924_).cursed(Identity.uuid(p));
    }

    /**
     * A scythe kill: if the killer's Soul Chest stands inside their core
     * and there is room left, the victim's soul is reaped. A victim
     * whose soul is already reaped is spared.
     */
    public static void reap(ServerPlayer killer, ServerPlayer victim) {
        MinecraftServer server = killer.f_8924_;
        UltimaState st = UltimaState.get(server);
        UUID vid = Identity.uuid(victim);
        // a reaped victim meets no scythe again
        if (st.cursed(vid)) return;
        UUID kid = Identity.uuid(killer);
        UltimaState.ChestPos c = st.chests.get(kid);
        CoreRecord core =
                EmcRegistry.get(server).getCore(kid);
        // The chest must be registered, in the same dimension as the killer's core and inside its
        // bounds. A chest outside the core, or a killer without a core, blocks reaping.
        if (c == null || core == null
                || !core.dimension.equals(c.dim())
                || !core.contains(c.pos())) {
            killer.m_5661_(Component.m_237115_(
                    "message.elsazo.soul.no_chest")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // MAX_SOULS caps the souls on record across the whole server, not per killer.
        if (st.souls.size() >= UltimaState.MAX_SOULS) {
            killer.m_5661_(Component.m_237115_(
                    "message.elsazo.soul.full").m_130940_(ChatFormatting.GRAY),
                    false);
            return;
        }
        // The soul gets a random id separate from the victim's UUID, and soul items refer to this
        // id. The game time records when it was reaped.
        UltimaState.Soul s = new UltimaState.Soul(UUID.randomUUID(),
                vid, victim.m_36316_().getName(),
                killer.m_36316_().getName(),
                server.m_129783_().m_46467_());
        st.addSoul(s);
        audit(server, killer.m_36316_().getName() + " reaped the soul of "
                + s.victimName);
        victim.m_213846_(Component.m_237110_(
                "message.elsazo.soul.taken", killer.m_36316_().getName())
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        killer.m_213846_(Component.m_237110_(
                "message.elsazo.soul.reaped", s.victimName)
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    /**
     * A dying player's souls go home, and a scythe kill may reap theirs.
     * If they held the Ultima, every copy on them is removed; it goes to
     * the bidder of an open contract, else to the killer, else it is kept
     * for the holder's respawn. Each handover issues a new serial.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at LOWEST and honours cancellation, so a death another handler cancelled changes
        // nothing here.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer victim)
                || victim instanceof FakePlayer) return;
        MinecraftServer server = victim.f_8924_;
        UltimaState st = UltimaState.get(server);

        // the killer: the damage source, else whoever has the kill credit
        ServerPlayer killer = null;
        if (event.getSource().m_7639_() instanceof ServerPlayer sp)
            killer = sp;
        else if (victim.m_21232_() instanceof ServerPlayer credited)
            killer = credited;
        // Killing yourself or dying to a FakePlayer counts as having no killer. The Ultima is then
        // kept for respawn instead of handed over.
        if (killer == victim || killer instanceof FakePlayer)
            killer = null;

        // the hall counts the kill
        if (killer != null)
            UltimaHall.kill(server, Identity.uuid(killer));

        // every soul they were carrying goes back to its victim
        for (ItemStack it : allStacks(victim)) {
            // Every soul stack on the dying player is freed, whoever its carrier was. The stack is
            // emptied so it cannot drop.
            if (isSoul(it)) {
                UltimaState.Soul s = st.souls.get(SoulItem.soulId(it));
                if (s != null) free(server, s, "its carrier died");
                it.m_41764_(0);
            }
        }

        // the real Ultima as a scythe, swung by the killer's own hand,
        // reaps the victim's soul
        if (killer != null && isReal(killer, killer.m_21205_())
                && UltimaItem.mode(killer.m_21205_()) == UltimaItem.Mode.SCYTHE
                && event.getSource().m_7640_() == killer)
            reap(killer, victim);

        // Souls are freed and reaping is done before this check, so both apply to every player
        // death, holder or not. The reap condition compares the direct damage entity with the
        // killer, so projectiles and other indirect kills never reap.
        if (!st.exists || st.where != UltimaState.Where.INVENTORY
                || !Identity.uuid(victim).equals(st.holder)) return;

        // drain every copy of the victim, so none drops with them
        for (ItemStack it : allStacks(victim)) {
            // Copies are drained before the new holder is decided, so nothing with the old serial
            // stays on the corpse. onDrops filters again as a backstop.
            if (isUltima(it)) it.m_41764_(0);
        }

        // an open contract on the holder sends it to its bidder
        UUID winner = killer == null || killer.m_5833_() ? null
                : UltimaBounty.onHolderKilled(
                server, killer, Identity.uuid(victim));
        // A spectator killer gets neither a contract nor the item. An offline bidder is still
        // named holder; audit gives them a fresh copy once they are online.
        if (winner != null) {
            UltimaHall.note(server, "taken by "
                    + killer.m_36316_().getName()
                    + " (contract for " + Identity.name(server, winner) + ")");
            st.holder = winner;
            st.holderName = Identity.name(server, winner);
            st.wielder = winner;
            st.returnOnRespawn = false;
            st.reissue();
            ServerPlayer w = Identity.find(server, winner);
            if (w != null) {
                placeInSlot(w, make(st));
                w.m_6330_(SoundEvents.f_12563_,
                        SoundSource.MASTER, 0.8F, 0.6F);
            }
            audit(server, "delivered to bidder " + st.holderName
                    + " (contract killer " + killer.m_36316_().getName() + ")");
        } else if (killer != null && !killer.m_5833_()) {
            // no contract: the killer takes it
            String from = victim.m_36316_().getName();
            UltimaHall.note(server, "killed by "
                    + killer.m_36316_().getName());
            st.holder = Identity.uuid(killer);
            st.holderName = killer.m_36316_().getName();
            st.wielder = st.holder;
            st.returnOnRespawn = false;
            st.reissue();
            placeInSlot(killer, make(st));
            audit(server, killer.m_36316_().getName() + " took it from " + from);
            server.m_6846_().m_240416_(Component.m_237110_(
                    "message.elsazo.ultima.taken", killer.m_36316_().getName(), from)
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        } else {
            // The holder stays the same and no serial is issued. audit restores the item after
            // respawn, because no real copy is left on them.
            st.returnOnRespawn = true;
            st.m_77762_();
            audit(server, "holder " + victim.m_36316_().getName()
                    + " died without a killer: kept for their respawn");
        }
    }

    /** Bound items never drop on the ground. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        event.getDrops().removeIf(e -> bound(e.m_32055_()));
    }

    /** A bound item cannot be thrown: it goes straight back to the
     * player. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onToss(ItemTossEvent event) {
        ItemStack s = event.getEntity().m_32055_();
        if (bound(s) && event.getPlayer() instanceof ServerPlayer p) {
            // Cancelling the toss keeps the item entity out of the world, but the stack has
            // already left the inventory. A copy is given back and both menus are resent to
            // correct the client.
            event.setCanceled(true);
            forceGive(p, s.m_41777_());
            p.f_36096_.m_150429_();
            p.f_36095_.m_150429_();
        }
    }

    /** A bound item never enters the world as an item entity: a soul is
     * freed, and the real Ultima goes back to its holder. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_()
                || !(e.getEntity() instanceof ItemEntity ie)
                || !bound(ie.m_32055_())) return;
        // The event is cancelled before the server lookup, so a bound item entity never spawns
        // even when that lookup yields nothing.
        e.setCanceled(true);
        MinecraftServer server = e.getLevel().m_7654_();
        if (server == null) return;
        ItemStack s = ie.m_32055_();
        UltimaState st = UltimaState.get(server);
        if (isSoul(s)) {
            UltimaState.Soul soul = st.souls.get(SoulItem.soulId(s));
            if (soul != null) free(server, soul, "thrown away");
            return;
        }
        // the real Ultima returns to its holder's hands, if they are
        // online; any other copy just vanishes
        if (st.exists && st.where == UltimaState.Where.INVENTORY
                && st.serial != null && st.serial.equals(UltimaItem.serial(s))) {
            // A matching copy whose holder is offline just vanishes. The state is untouched, so
            // audit restores the item when the holder is back.
            ServerPlayer holder = Identity.find(server, st.holder);
            if (holder != null) forceGive(holder, s.m_41777_());
        }
    }

    /**
     * Bound items never stay in a container: any slot outside the
     * player's own inventory is emptied back onto the player, except
     * trade offers and backpacks.
     */
    private static void sweep(ServerPlayer p) {
        boolean moved = false;
        for (Slot slot : p.f_36096_.f_38839_) {
            // Slots backed by the player's own inventory are skipped, so only foreign containers
            // are emptied.
            if (slot.f_40218_ == p.m_150109_()) continue;
            if (p.f_36096_ instanceof TradeMenu tm
                    && tm.isOffer(slot)) continue;   // the escrow keeps it
            if (p.f_36096_ instanceof BackpackMenu) continue;
            ItemStack s = slot.m_7993_();
            boolean bad = false;
            // Only stacks carrying a serial or a soul id are pulled out. A bare Ultima stack
            // without a serial is left to validate.
            if (isUltima(s) && UltimaItem.serial(s) != null)
                bad = true;
            if (isSoul(s) && SoulItem.soulId(s) != null)
                bad = true;
            if (bad) {
                ItemStack back = s.m_41777_();
                slot.m_5852_(ItemStack.f_41583_);
                forceGive(p, back);
                moved = true;
            }
        }
        if (moved) {
            // Returned copies may duplicate the real one already on the player, so extras are
            // trimmed before resyncing.
            trim(p);
            p.f_36096_.m_38946_();
            p.f_36095_.m_38946_();
        }
    }

    /** Swapping hands is barred for the Ultima. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSwapHands(
            LivingSwapItemsEvent.Hands event) {
        if (isUltima(event.getItemSwappedToMainHand())
                || isUltima(event.getItemSwappedToOffHand()))
            event.setCanceled(true);
    }

    /** When a screen closes, bound items left in it come back to the
     * player. */
    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer p) sweep(p);
    }

    /** A bound item is never used on an entity. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (bound(event.getItemStack())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (bound(event.getItemStack())) event.setCanceled(true);
    }

    /** These vanilla blocks can take an item in. Using one with a bound
     * item denies the whole interaction, so the item is refused rather
     * than swallowed. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockUse(PlayerInteractEvent.RightClickBlock event) {
        if (!bound(event.getItemStack())) return;
        Block b = event.getLevel()
                .m_8055_(event.getPos()).m_60734_();
        if (b instanceof DecoratedPotBlock
                || b instanceof ChiseledBookShelfBlock
                || b instanceof LecternBlock
                || b instanceof JukeboxBlock
                || b instanceof ComposterBlock) {
            // Both results are denied, so neither the block's use nor the item's use runs.
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    /**
     * Every player, every tick: no screen may hold a bound item, the
     * holder's Ultima stays in slot 2, a reaped player sheds Celestium,
     * and wielding is announced.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer p)
                || p instanceof FakePlayer) return;
        // sweep runs before enforceSlot, so an Ultima pulled out of a container moves into slot 2
        // in the same tick.
        sweep(p);
        enforceSlot(p);
        // Runs every 20 ticks, about once a second. This sets how fast a lost Ultima is restored
        // or a missing soul freed.
        if (p.f_19797_ % 20 == 0) audit(p);
        UltimaItem.clearLeftovers(p);

        // a reaped player's Celestium falls to the ground in front of
        // them, instead of guarding them
        if (cursed(p)) {
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack worn = p.m_6844_(slot);
                if (worn.m_41720_() instanceof StellarArmorItem a
                        && a.tier() == StellarTier.CELESTIUM) {
                    p.m_8061_(slot, ItemStack.f_41583_);
                    p.m_36176_(worn, true);
                    p.m_5661_(Component.m_237115_(
                            "message.elsazo.soul.no_celestium")
                            .m_130940_(ChatFormatting.DARK_RED), true);
                }
            }
        }

        // Runs every 10 ticks, so a change of held mode is noticed within half a second.
        if (p.f_19797_ % 10 == 0) announce(p);
    }

    /** A player seen with the Ultima in hand tells those around. */
    private static void announce(ServerPlayer p) {
        ItemStack main = p.m_21205_();
        UltimaItem.Mode now = isReal(p, main)
                ? UltimaItem.mode(main) : null;
        // HOLDING and ANNOUNCED are keyed by the entity UUID, not by Identity, so a persona change
        // does not reset them.
        UltimaItem.Mode before = HOLDING.get(p.m_20148_());
        // The entry is cleared when the real Ultima leaves the main hand. Raising it again then
        // counts as a change and may announce, subject to the throttle.
        if (now == null) { HOLDING.remove(p.m_20148_()); return; }
        HOLDING.put(p.m_20148_(), now);

        // whoever holds it in hand is its wielder
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        if (!me.equals(st.wielder)) {
            st.wielder = me;
            st.m_77762_();
        }
        // The wielder is updated before this return, so it follows whoever holds it even when
        // nothing is announced.
        if (now == before) return;   // already announced

        // at most one announcement per player within the throttle window
        long t = p.f_8924_.m_129783_().m_46467_();
        Long last = ANNOUNCED.get(p.m_20148_());
        if (last != null && t - last < WIELD_THROTTLE) return;
        ANNOUNCED.put(p.m_20148_(), t);

        Component msg = Component.m_237110_("message.elsazo.ultima.wielded",
                Component.m_237115_("gui.elsazo.ultima.mode." + now.name().toLowerCase(Locale.ROOT)))
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        for (ServerPlayer o : p.m_284548_().m_6907_()) {
            // The area is a square on x and z, and height is ignored. A player 500 blocks east and
            // 500 north, about 707 blocks away, is still told. Only players in the same level are
            // checked.
            if (Math.abs(o.m_20185_() - p.m_20185_()) <= WIELD_RADIUS
                    && Math.abs(o.m_20189_() - p.m_20189_()) <= WIELD_RADIUS) {
                o.m_213846_(msg);
                o.m_6330_(SoundEvents.f_12554_,
                        SoundSource.MASTER, 0.5F, 0.5F);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // ANNOUNCED is kept, so logging out and back in does not reset the throttle.
        HOLDING.remove(event.getEntity().m_20148_());
    }

    /* ---------------------------------------------------------------- */
    /* The Soul Chest                                                   */
    /* ---------------------------------------------------------------- */

    /** The owner's base was wiped: their Soul Chest goes with it, and an
     * Ultima stored inside is destroyed and the recipe returns. */
    public static void onBaseWiped(MinecraftServer server, UUID owner) {
        UltimaState st = UltimaState.get(server);
        UltimaState.ChestPos c = st.chests.remove(owner);
        if (c != null) {
            ServerLevel lvl =
                    server.m_129880_(c.dim());
            // The block is removed only if it still is a Soul Chest, so another block placed there
            // survives.
            if (lvl != null && lvl.m_8055_(c.pos()).m_60734_()
                    instanceof SoulChestBlock)
                lvl.m_7471_(c.pos(), false);
            st.m_77762_();
        }
        if (st.exists && st.where == UltimaState.Where.CHEST
                && owner.equals(st.chestOwner)) {
            UltimaHall.note(server, "destroyed with their base");
            st.destroy();
            audit(server, "destroyed with the base of " + owner
                    + ": the recipe is back");
            server.m_6846_().m_240416_(Component.m_237115_(
                    "message.elsazo.ultima.lost")
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        }
    }

    /** The owner's Soul Chest was removed. */
    public static void onChestRemoved(MinecraftServer server, UUID owner) {
        UltimaState st = UltimaState.get(server);
        st.chests.remove(owner);
        if (st.exists && st.where == UltimaState.Where.CHEST
                && owner.equals(st.chestOwner)) {
            // removed with the Ultima inside: it returns to its owner
            // rather than vanishing
            st.where = UltimaState.Where.INVENTORY;
            st.holder = owner;
            st.chestOwner = null;
            st.reissue();
            audit(server, "chest of " + owner
                    + " removed with Ultima inside: returned to its owner");
        }
        st.m_77762_();
    }

    /** Store the held Ultima in the owned Soul Chest. */
    public static boolean store(ServerPlayer p) {
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        if (!st.exists || st.where != UltimaState.Where.INVENTORY
                || !me.equals(st.holder)) return false;

        for (ItemStack it : allStacks(p)) {
            if (isUltima(it)) {
                // The mode is taken only from the real copy; other copies are emptied without
                // affecting it.
                st.mode = isReal(p, it) ? UltimaItem.mode(it).ordinal() : st.mode;
                it.m_41764_(0);
            }
        }
        st.where = UltimaState.Where.CHEST;
        st.chestOwner = me;
        // The holder is null while stored, so no stack can pass isReal until take issues a new
        // serial.
        st.holder = null;
        st.wielder = me;
        st.reissue();   // the old serial is now worthless
        audit(p.f_8924_, p.m_36316_().getName() + " stored it in their Soul Chest");
        return true;
    }

    /** The reason the holder may not stash the Ultima now, as a message
     * key, or null when they may: they must hold it, own a Soul Chest,
     * stand in their core, and have a ward that is up. */
    @Nullable
    public static String stashRefusal(ServerPlayer p) {
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        // Checks run in this order, and the first failure decides the message.
        if (!st.exists || st.where != UltimaState.Where.INVENTORY
                || !me.equals(st.holder)) return "message.elsazo.ultima.stash.not_holder";
        if (!st.chests.containsKey(me)) return "message.elsazo.ultima.stash.no_chest";
        EmcRegistry registry = EmcRegistry.get(p.f_8924_);
        CoreRecord core = registry.getCore(me);
        if (core == null || !core.dimension.equals(p.m_9236_().m_46472_())
                || !core.contains(p.m_20183_()))
            return "message.elsazo.ultima.stash.not_home";
        if (core.wardTier <= 0) return "message.elsazo.ultima.stash.no_ward";
        // A ward counts as down when breached or out of hp, even with a tier above zero.
        if (WardService.isBreached(core, registry.now()) || core.wardHp <= 0L)
            return "message.elsazo.ultima.stash.ward_down";
        return null;
    }

    /** Stash the held Ultima in the Soul Chest when allowed, with a
     * message, sound and particles either way. */
    public static boolean stash(ServerPlayer p) {
        String no = stashRefusal(p);
        if (no != null) {
            p.m_5661_(Component
                    .m_237115_(no).m_130940_(ChatFormatting.RED), true);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12507_, SoundSource.PLAYERS, 0.8F, 0.8F);
            return false;
        }
        // store checks the holder again, so it fails only if the state changed after stashRefusal.
        if (!store(p)) return false;

        p.m_5661_(Component
                .m_237115_("message.elsazo.ultima.stash.done")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_215740_, SoundSource.PLAYERS, 1.0F, 0.7F);
        if (p.m_9236_() instanceof ServerLevel lvl)
            lvl.m_8767_(ParticleTypes.f_235898_,
                    p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 24, 0.4, 0.6, 0.4, 0.05);
        return true;
    }

    /** The owner takes the Ultima back out of their chest. */
    public static boolean take(ServerPlayer p) {
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        if (!st.exists || st.where != UltimaState.Where.CHEST
                || !me.equals(st.chestOwner)) return false;

        st.where = UltimaState.Where.INVENTORY;
        st.holder = me;
        st.holderName = p.m_36316_().getName();
        st.chestOwner = null;
        st.wielder = me;
        st.reissue();
        // make produces an Ultima, so forceGive places it straight into slot 2.
        forceGive(p, make(st));
        audit(p.f_8924_, p.m_36316_().getName() + " took it from their Soul Chest");
        return true;
    }

    /* ---------------------------------------------------------------- */
    /* Souls                                                            */
    /* ---------------------------------------------------------------- */

    /**
     * Hand a soul to this player as an item and make them its carrier.
     * Refused when it is gone or not available.
     */
    public static boolean takeSoul(ServerPlayer p, UUID id) {
        UltimaState st = UltimaState.get(p.f_8924_);
        UltimaState.Soul s = st.souls.get(id);
        if (s == null || !s.available()) return false;
        // The carrier is set before the item is made, so validateSoul accepts the stack on its
        // first use.
        s.carrier = Identity.uuid(p);
        st.m_77762_();
        forceGive(p, makeSoul(s));
        return true;
    }

    /**
     * Put back every valid soul item this player carries: the items
     * are removed and the souls no longer have a carrier.
     * @return how many souls were deposited
     */
    public static int deposit(ServerPlayer p) {
        UltimaState st = UltimaState.get(p.f_8924_);
        int n = 0;
        for (ItemStack it : allStacks(p)) {
            // validateSoul deletes any soul stack that fails, so invalid souls vanish here too. A
            // stack that passes always has a record, so the lookup below finds one.
            if (!isSoul(it) || !validateSoul(p, it)) continue;
            UltimaState.Soul s = st.souls.get(SoulItem.soulId(it));
            s.carrier = null;
            it.m_41764_(0);
            n++;
        }
        st.m_77762_();
        return n;
    }

    /**
     * The holder logs out: the Ultima is taken off them and waits in
     * their backpack.
     */
    public static boolean toBackpack(ServerPlayer p) {
        UltimaState st = UltimaState.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        if (!st.exists || st.where != UltimaState.Where.INVENTORY
                || !me.equals(st.holder)) return false;
        for (ItemStack it : allStacks(p))
            if (isUltima(it)) it.m_41764_(0);
        st.where = UltimaState.Where.BACKPACK;
        st.backpackOwner = me;
        // With the holder null, no copy on any player is real until fromBackpack issues a new
        // serial.
        st.holder = null;
        st.reissue();
        audit(p.f_8924_, p.m_36316_().getName()
                + " logged out: it waits in their backpack");
        return true;
    }

    /** A player takes the Ultima out of a backpack and becomes its
     * holder. Taking it from someone else's backpack is announced. */
    public static boolean fromBackpack(ServerPlayer taker, UUID packOwner) {
        UltimaState st = UltimaState.get(taker.f_8924_);
        if (!st.exists || st.where != UltimaState.Where.BACKPACK
                || !packOwner.equals(st.backpackOwner)) return false;
        UUID me = Identity.uuid(taker);
        String from = Identity.name(taker.f_8924_, packOwner);
        // The owner taking their own Ultima back is not announced.
        if (!me.equals(packOwner)) {
            UltimaHall.note(taker.f_8924_,
                    "taken from their backpack by "
                    + taker.m_36316_().getName());
            taker.f_8924_.m_6846_().m_240416_(
                    Component.m_237110_("message.elsazo.ultima.from_backpack",
                    taker.m_36316_().getName(), from)
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                    false);
        }
        st.where = UltimaState.Where.INVENTORY;
        st.holder = me;
        st.holderName = taker.m_36316_().getName();
        st.wielder = me;
        st.backpackOwner = null;
        st.returnOnRespawn = false;
        st.reissue();
        placeInSlot(taker, make(st));
        audit(taker.f_8924_, taker.m_36316_().getName()
                + " took it from the backpack of " + from);
        return true;
    }

    /** The backpack was abandoned: the Ultima is gone with it and the
     * recipe returns. */
    public static void lostInBackpack(MinecraftServer server, UUID packOwner) {
        UltimaState st = UltimaState.get(server);
        if (!st.exists || st.where != UltimaState.Where.BACKPACK
                || !packOwner.equals(st.backpackOwner)) return;
        UltimaHall.note(server, "left in a backpack for 3 weeks");
        st.destroy();
        audit(server, "lost in the abandoned backpack of " + packOwner
                + ": the recipe is back");
        server.m_6846_().m_240416_(Component.m_237115_(
                "message.elsazo.ultima.backpack_lost")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
    }

    /** A soul taken out of a backpack belongs to its new carrier. */
    public static void soulFromBackpack(ServerPlayer taker, ItemStack soul) {
        UltimaState st = UltimaState.get(taker.f_8924_);
        UltimaState.Soul s = st.souls.get(SoulItem.soulId(soul));
        if (s != null) { s.carrier = Identity.uuid(taker); st.m_77762_(); }
    }

    /**
     * The escrow received the Ultima: the old holder gives it up on
     * the spot, the old serial dies, and the buyer becomes the new
     * holder. The legend is transferred, never multiplied.
     */
    public static void tradeTo(ServerPlayer from, ServerPlayer to, ItemStack offered) {
        UltimaState st = UltimaState.get(from.f_8924_);
        if (!isReal(from, offered)) return;
        // The offered stack is emptied before the reissue. The buyer gets a fresh stack made from
        // the new serial, not the escrowed one.
        offered.m_41764_(0);
        String was = from.m_36316_().getName();
        UltimaHall.note(from.f_8924_, "traded to "
                + to.m_36316_().getName());
        st.holder = Identity.uuid(to);
        st.holderName = to.m_36316_().getName();
        st.wielder = st.holder;
        st.returnOnRespawn = false;
        // A new serial makes every earlier stack of the Ultima fail isReal. Any copy the seller
        // still has is deleted by validate or trimmed, and never counts as a second one.
        st.reissue();
        placeInSlot(to, make(st));
        audit(from.f_8924_, was + " traded it to " + st.holderName);
        from.f_8924_.m_6846_().m_240416_(Component.m_237110_(
                "message.elsazo.ultima.traded", was, st.holderName)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
    }

    /**
     * A carried soul leaves with the escrow: its carrier becomes the
     * buyer.
     */
    public static void tradeSoul(ServerPlayer from, ServerPlayer to, ItemStack offered) {
        UltimaState st = UltimaState.get(from.f_8924_);
        UltimaState.Soul s = st.souls.get(SoulItem.soulId(offered));
        if (s == null || !Identity.uuid(from).equals(s.carrier)) return;
        // The carrier changes before the item arrives, so validateSoul accepts the buyer's stack
        // on its first use.
        s.carrier = Identity.uuid(to);
        st.m_77762_();
        // the stack travels with the escrow, still bound to the soul
        forceGive(to, offered.m_41777_());
        // This is zeroed only after the copy above was taken. In the other order the buyer would
        // receive an empty stack.
        offered.m_41764_(0);
    }

    /* ---------------------------------------------------------------- */
    /* The admin's switch: end the Ultima without giving it away         */
    /* ---------------------------------------------------------------- */

    /**
     * Remove the Ultima from the game wherever it lies, and return
     * its recipe.
     * @return whether there was an Ultima to remove
     */
    public static boolean adminRemove(MinecraftServer server, String by) {
        UltimaState st = UltimaState.get(server);
        if (!st.exists) return false;
        // delete every copy the online holder carries
        ServerPlayer holder = holderOnline(server);
        // Only the online holder is searched. Any stack left elsewhere carries a serial, so
        // validate will never let it claim a new legend.
        if (holder != null) {
            for (ItemStack it : allStacks(holder))
                if (isUltima(it)) it.m_41764_(0);
            sync(holder);
        }
        UltimaHall.note(server, "removed by an admin");
        st.destroy();
        audit(server, "removed by " + by);
        server.m_6846_().m_240416_(Component.m_237115_(
                "message.elsazo.ultima.removed")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        return true;
    }

    /** The Ultima holder, when they are online. */
    @Nullable
    public static ServerPlayer holderOnline(MinecraftServer server) {
        UltimaState st = UltimaState.get(server);
        // Only an Ultima kept in an inventory has an online holder; in a chest or backpack this
        // returns null.
        return st.exists && st.where == UltimaState.Where.INVENTORY && st.holder != null
                ? Identity.find(server, st.holder) : null;
    }

    /* ---------------------------------------------------------------- */
    /* The full-set condition                                           */
    /* ---------------------------------------------------------------- */

    public static boolean fullSet(LivingEntity e, StellarTier tier) {
        // The match is exact: a full set of any other tier returns false.
        return StellarArmorItem.fullSetTier(e) == tier;
    }
}
