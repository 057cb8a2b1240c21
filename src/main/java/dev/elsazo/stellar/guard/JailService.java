package dev.elsazo.stellar.guard;

import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarTier;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Jails players by building a small glass cell around them: a 3x3 ring two
 * blocks high around the player, plus a roof and a floor block, placed only
 * where there was air.
 *
 * Duration scales with the best armour they are wearing: 10s plain, 5s if any
 * stellarite piece, 3s if any celestium piece. Players who disconnect are
 * freed on the next tick; cells are keyed to the UUID.
 *
 * The cell's blocks are reported by {@link #claims} so other code can treat
 * them as taken.
 */
public final class JailService {

    // Sentences scale with what they were wearing: plain 10s, stellarite 5s,
    // celestium 3s. Re-jailing only ever extends a sentence, never shortens one.
    public static final int TICKS_PLAIN = 200;
    /**
     * Ticks at 20 per second: 200 is 10s, 100 is 5s, 60 is 3s.
     */
    public static final int TICKS_STELLARITE = 100;
    public static final int TICKS_CELESTIUM = 60;

    /** Damage type of the final sting in a lethal cell. */
    public static final ResourceKey<DamageType> CELL_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("elsazo", "celestium_cell"));

    /**
     * Rotation flags marked relative, so the teleport in hold leaves the player's look unchanged.
     */
    private static final Set<RelativeMovement> KEEP_LOOK =
            EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT);

    /**
     * One active cell. placed lists only the blocks this cell turned from air into glass, so
     * release never removes anything else.
     */
    private static final class Jail {
        final ResourceKey<Level> dim;
        final BlockPos centre;
        final List<BlockPos> placed;
        /**
         * until and nextSting are server tick numbers, not durations.
         */
        long until;
        long nextSting;
        boolean ground;
        boolean lethal;
        Jail(ResourceKey<Level> dim, BlockPos centre, List<BlockPos> placed,
                long until, long nextSting) {
            this.dim = dim; this.centre = centre; this.placed = placed;
            this.until = until; this.nextSting = nextSting;
        }
    }

    private static final Map<UUID, Jail> JAILS =
            dev.elsazo.core.TransientState.track(new HashMap<>());
    /** Tick at which each player was last released. */
    private static final Map<UUID, Long> RELEASED =
            dev.elsazo.core.TransientState.track(new HashMap<>());
    /**
     * 400 ticks is 20s grounded; GRACE of 60 ticks is 3s.
     */
    public static final int GROUNDED_TICKS = 400;
    public static final int GRACE = 60;

    private JailService() {}

    /** The jail sentence a player earns, by the best armour tier they wear
     *  (highest tier, not stacked). */
    public static int durationFor(LivingEntity e) {
        boolean stellarite = false;
        for (var s : new net.minecraft.world.entity.EquipmentSlot[] {
                net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.entity.EquipmentSlot.FEET }) {
            // Celestium is the best tier, so the first celestium piece settles it. A stellarite
            // piece only sets a flag, because a later slot may still hold celestium: a stellarite
            // helmet with celestium boots gives 60.
            if (StellarArmorItem.isWearing(e, s, StellarTier.CELESTIUM)) return TICKS_CELESTIUM;
            if (dev.elsazo.stellar.StellarArmorItem.isWearing(e, s, dev.elsazo.stellar.StellarTier.STELLARITE)) stellarite = true;
        }
        return stellarite ? TICKS_STELLARITE : TICKS_PLAIN;
    }

    /** Whether a player is currently in a cell. Recently-released players
     *  return false here — see {@link #recentlyReleased}. */
    public static boolean isJailed(UUID player) {
        return JAILS.containsKey(player);
    }

    /** True for {@link #GRACE} ticks after leaving jail. */
    public static boolean recentlyReleased(UUID player, long now) {
        Long at = RELEASED.get(player);
        // Released at tick 1000, this is true at 1059 and false from 1060.
        return at != null && now - at < GRACE;
    }

    /** Does this spot belong to a jail cell? */
    public static boolean claims(ServerLevel level, BlockPos pos) {
        for (Jail j : JAILS.values()) {
            // A position matches only in the cell's own dimension.
            if (j.dim.equals(level.m_46472_()) && j.placed.contains(pos)) return true;
        }
        return false;
    }

    /** Tick until which a player stays grounded. */
    private static final Map<UUID, Long> GROUNDED =
            dev.elsazo.core.TransientState.track(new java.util.HashMap<>());
    public static boolean grounded(net.minecraft.server.level.ServerPlayer p) {
        Long until = GROUNDED.get(p.m_20148_());
        // True only strictly before the stored tick.
        return until != null && p.f_8924_.m_129921_() < until;
    }

    /// Wounds: held as a negative max-health modifier on WOUND_ID. One
    /// modifier id; its amount grows with each lethal sting.
    public static final UUID WOUND_ID =
            UUID.fromString("5b1f6a2e-7c3d-4e8f-9a10-2b3c4d5e6f70");

    /** Tiers whose cells leave wounds. */
    public static boolean wounds(GuardTier tier) {
        return tier == GuardTier.STELLARITE || tier == GuardTier.CELESTIUM;
    }

    /** Tiers whose cells ground the player on release. */
    public static boolean grounds(GuardTier tier) {
        return tier == GuardTier.CELESTIUM;
    }

    /** Build the cell and seal the player inside. Re-arresting someone already
     *  in jail just extends the sentence — the door is already shut. */
    public static void jail(ServerPlayer p, GuardTier tier) {
        boolean ground = grounds(tier);
        boolean lethal = wounds(tier);
        int duration = durationFor(p);
        long now = p.f_8924_.m_129921_();
        Jail existing = JAILS.get(p.m_20148_());
        if (existing != null) {
            // Extends only: with 150 ticks left, a 60-tick re-arrest keeps 150. The flags are
            // OR-ed, so a milder guard never drops grounding or wounds set by a harsher one.
            existing.until = Math.max(existing.until, now + duration);
            existing.ground |= ground;
            existing.lethal |= lethal;
            p.m_5661_(Component.m_237110_(
                    "message.elsazo.guard.jailed", duration / 20).m_130940_(ChatFormatting.AQUA), true);
            return;
        }

        // The cell is centred on the block the player stands in.
        ServerLevel level = p.m_284548_();
        BlockPos centre = p.m_20183_();
        // Refuse below the build range or where the roof would not fit.
        if (centre.m_123342_() < level.m_141937_()
                || centre.m_123342_() + 2 >= level.m_151558_()) return;
        p.m_8127_();

        // A spot that is not air is skipped, so a wall or floor already there becomes part of the
        // cell without being recorded.
        List<BlockPos> placed = new ArrayList<>();
        // A 3x3 ring two blocks high around the player, then roof and floor.
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) place(level, centre.m_7918_(dx, dy, dz), placed);
                }
            }
        }
        place(level, centre.m_6630_(2), placed);
        place(level, centre.m_7495_(), placed);

        // The first sting comes one second after the arrest.
        Jail cell = new Jail(level.m_46472_(), centre, placed,
                now + duration, now + 20);
        cell.ground = ground;
        cell.lethal = lethal;
        // The cell is registered before the player is moved, so claims already covers its blocks.
        JAILS.put(p.m_20148_(), cell);
        hold(p, centre);

        level.m_5594_(null, centre, SoundEvents.f_11986_, SoundSource.BLOCKS, 1.0f, 0.8f);
        level.m_5594_(null, centre, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.6f, 1.6f);
        p.m_5661_(Component.m_237110_("message.elsazo.guard.jailed", duration / 20)
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** Air becomes glass and counts as ours to dismantle; anything else (a real
     *  wall, the player themselves) keeps the cell from closing there. */
    private static void place(ServerLevel level, BlockPos pos, List<BlockPos> placed) {
        // Non-air positions are left alone and kept out of placed.
        if (!level.m_8055_(pos).m_60795_()) return;
        level.m_7731_(pos, GuardRegistry.JAIL_GLASS.get().m_49966_(), 3);
        placed.add(pos);
    }

    private static void hold(ServerPlayer p, BlockPos centre) {
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0;
        // Rotation is relative, so zero keeps the player's current look.
        p.f_8906_.m_9780_(centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5,
                0.0f, 0.0f, KEEP_LOOK);
    }

    /** Open the cell: the walls shatter and the player is free to go. */
    public static void release(MinecraftServer server, UUID player) {
        // Removing first makes a second release of the same player a no-op.
        Jail j = JAILS.remove(player);
        if (j == null) return;
        RELEASED.put(player, (long) server.m_129921_());
        if (j.ground) {
            // Grounding starts when the cell opens, not when it closes on the sentence.
            GROUNDED.put(player, server.m_129921_() + (long) GROUNDED_TICKS);
            net.minecraft.server.level.ServerPlayer gp = server.m_6846_().m_11259_(player);
            // The grounded message is sent only if the player is online; the grounded time is
            // stored either way.
            if (gp != null) gp.m_5661_(Component.m_237110_(
                    "message.elsazo.guard.grounded", GROUNDED_TICKS / 20).m_130940_(ChatFormatting.AQUA), true);
        }
        // Entries older than GRACE no longer affect recentlyReleased, so they are pruned once the
        // map passes 256.
        if (RELEASED.size() > 256) RELEASED.entrySet().removeIf(e -> server.m_129921_() - e.getValue() >= GRACE);
        ServerLevel level = server.m_129880_(j.dim);
        // If the dimension is not loaded, the player is still freed and the glass stays in place.
        if (level == null) return;
        for (BlockPos pos : j.placed) {
            // Only positions still holding jail glass are cleared; anything placed there since is
            // kept.
            if (level.m_8055_(pos).m_60713_(GuardRegistry.JAIL_GLASS.get())) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        level.m_5594_(null, j.centre, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.8f, 1.1f);
    }

    public static void tick(MinecraftServer server) {
        if (JAILS.isEmpty()) return;
        long now = server.m_129921_();
        // Releases are collected and run after the loop, because release removes from JAILS and
        // would break this iterator.
        List<UUID> done = new ArrayList<>();
        for (var it = JAILS.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            Jail j = e.getValue();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            // A player who is offline, whose time is up, or who has left the cell's dimension is
            // freed, as is one failing the final check.
            if (p == null || now >= j.until
                    || !p.m_9236_().m_46472_().equals(j.dim)
                    || p.m_5833_()) {
                done.add(e.getKey());
                continue;
            }
            // The player is pulled back only after drifting past 1 from the centre, not on every
            // tick.
            if (p.m_20275_(j.centre.m_123341_() + 0.5, j.centre.m_123342_(), j.centre.m_123343_() + 0.5) > 1) {
                hold(p, j.centre);
            }
            if (now >= j.nextSting) {
                j.nextSting = now + 20;              // one sting a second for the duration
                sting(p, j.lethal);
            }
        }
        // Runs after iteration, so removal from JAILS is safe here.
        for (UUID id : done) release(server, id);
    }

    /** One cell jolt: half a heart off, the hurt animation and sound. Plain
     *  cells stop at one HP; lethal cells also wound, and kill a player who is
     *  already down to one HP. */
    private static void sting(ServerPlayer p, boolean lethal) {
        if (p.m_7500_()) return;
        // In a lethal cell, a player at or below 1 HP takes a hit of Float.MAX_VALUE from the cell
        // damage type instead of losing half a heart.
        if (lethal && p.m_21223_() <= 1.0f) {
            p.m_6469_(new net.minecraft.world.damagesource.DamageSource(
                    p.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(CELL_DAMAGE)), Float.MAX_VALUE);
            return;
        }
        // Plain cells never drop a player below 1 HP.
        if (p.m_21223_() <= 1.0f) return;
        // Clamped at 1: 1.5 HP becomes 1, not 0.5.
        p.m_21153_(Math.max(1.0f, p.m_21223_() - 1.0f));
        if (lethal) {
            // The wound remembers whose zone the player was standing in.
            var zone = dev.elsazo.data.EmcRegistry.get(p.f_8924_)
                    .zoneContaining(p.m_9236_().m_46472_(), p.m_20183_());
            // Outside any zone no owner is stored, so an earlier zone marker is kept.
            wound(p, 1f, zone == null ? null : zone.owner);
        }
        p.m_284548_().m_7726_().m_8394_(p,
                new net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket(p));
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_12323_, SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    /** Lowers max health by the given amount; wounds stack. */
    public static void wound(ServerPlayer p, float amount) {
        wound(p, amount, null);
    }

    // Owner of the zone where the wound was taken, kept in the player's
    // persisted data.
    public static final String WOUND_ZONE = "elsazo_wound_zone";
    /** Ticks spent outside that zone before the wounds close on their own. */
    public static final int WOUND_HEAL_TICKS = 2400;
    private static final Map<UUID, Long> OUTSIDE_SINCE =
            dev.elsazo.core.TransientState.track(new HashMap<>());

    public static void wound(ServerPlayer p, float amount, @org.jetbrains.annotations.Nullable UUID zoneOwner) {
        if (zoneOwner != null) {
            var data = p.getPersistentData().m_128469_("PlayerPersisted");
            data.m_128362_(WOUND_ZONE, zoneOwner);
            p.getPersistentData().m_128365_("PlayerPersisted", data);
        }
        // A fresh wound restarts the healing countdown.
        OUTSIDE_SINCE.remove(p.m_20148_());
        var max = p.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        if (max == null) return;
        var old = max.m_22111_(WOUND_ID);
        // had is the current wound size, stored as a negative amount on the modifier.
        double had = old == null ? 0 : -old.m_22218_();
        // The wound may strip hearts but always leaves at least 1 max health.
        double room = max.m_22135_() + had - 1;
        double total = Math.min(room, had + amount);
        // The old modifier is removed and a new one added with the combined amount, so there is
        // never more than one under WOUND_ID.
        if (old != null) max.m_22120_(WOUND_ID);
        // With no room left, the wound modifier is dropped entirely.
        if (total > 0) max.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                WOUND_ID, "Celestium wounds", -total,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        // Health above the lowered maximum is cut down to it.
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    /** Strip the wound modifier. */
    public static void clearWounds(ServerPlayer p) {
        var max = p.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        if (max != null && max.m_22111_(WOUND_ID) != null) max.m_22120_(WOUND_ID);
        // The wound-zone marker is removed together with the wound.
        var data = p.getPersistentData().m_128469_("PlayerPersisted");
        // Writing the compound back persists the marker's removal.
        data.m_128473_(WOUND_ZONE);
        p.getPersistentData().m_128365_("PlayerPersisted", data);
        OUTSIDE_SINCE.remove(p.m_20148_());
    }

    public static boolean wounded(ServerPlayer p) {
        var max = p.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        return max != null && max.m_22111_(WOUND_ID) != null;
    }

    /** Inside the zone where the wound was taken, or while jailed, the wound
     *  stays. Outside it, the wound closes after {@link #WOUND_HEAL_TICKS}. */
    public static void tickWounds(ServerPlayer p) {
        // An unwounded player has no countdown running.
        if (!wounded(p)) { OUTSIDE_SINCE.remove(p.m_20148_()); return; }
        var data = p.getPersistentData().m_128469_("PlayerPersisted");
        java.util.UUID owner = data.m_128403_(WOUND_ZONE) ? data.m_128342_(WOUND_ZONE) : null;
        var core = owner == null ? null : dev.elsazo.data.EmcRegistry.get(p.f_8924_).getCore(owner);
        boolean inside = core != null
                && core.dimension.equals(p.m_9236_().m_46472_())
                && core.contains(p.m_20183_());
        long now = p.f_8924_.m_129921_();
        if (inside || isJailed(p.m_20148_())) {
            // The warning appears only when a running countdown is interrupted, not on every tick
            // inside.
            if (OUTSIDE_SINCE.remove(p.m_20148_()) != null)
                p.m_5661_(Component.m_237115_(
                        "message.elsazo.guard.wounds_stay").m_130940_(ChatFormatting.RED), true);
            return;
        }
        Long since = OUTSIDE_SINCE.get(p.m_20148_());
        if (since == null) {
            // The first tick outside starts the countdown and warns how long healing takes (2400
            // ticks, 120s).
            OUTSIDE_SINCE.put(p.m_20148_(), now);
            p.m_5661_(Component.m_237110_("message.elsazo.guard.wounds_leaving",
                    WOUND_HEAL_TICKS / 20).m_130940_(ChatFormatting.GRAY), true);
        } else if (now - since >= WOUND_HEAL_TICKS) {
            clearWounds(p);
            p.m_213846_(Component.m_237115_(
                    "message.elsazo.guard.wounds_closed").m_130940_(ChatFormatting.GREEN));
        }
    }

    public static void releaseAll(MinecraftServer server) {
        // Copied first, because release removes from JAILS while this loop runs.
        for (UUID id : new ArrayList<>(JAILS.keySet())) release(server, id);
    }

    /** Where the cell was built, or null if the player is not jailed. */
    @Nullable
    public static BlockPos centreOf(UUID player) {
        Jail j = JAILS.get(player);
        return j == null ? null : j.centre;
    }
}
