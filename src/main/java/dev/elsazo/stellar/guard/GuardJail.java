/*
 * Encloses a player in a cell of jail-glass blocks, holds them at its center and drains health
 * every 20 ticks until the jail expires, then removes the cell and may ground them. It also keeps
 * a max-health modifier for wounds, which close after the player spends time outside a zone. jail
 * builds the cell and stores a JailRecord keyed by player UUID. tickJails drives everything after
 * that: timers and pulses only advance when it runs, and it holds players, fires drainHealth and
 * collects finished records for release. release fills releaseTicks and groundedUntil, which
 * isOnReleaseCooldown and isGrounded read. drainHealth feeds addWoundFromZone, and updateWounds
 * later decides when clearWounds runs.
 */
package dev.elsazo.stellar.guard;

import dev.elsazo.core.TrackedCollections;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarTier;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Guard jails: a player is enclosed in a cell of jail blocks, held in place
 * and drained of health every second until the timer runs out. Also tracks
 * the Celestium wounds that lower a player's max health.
 *
 * <p>State is kept in memory only.
 */
public final class GuardJail {

    /**
     * Durations are in server ticks; the chat message divides by 20, so 200 shows as 10 seconds,
     * 100 as 5 and 60 as 3.
     */
    public static final int DEFAULT_JAIL_TICKS = 200;
    public static final int STELLARITE_JAIL_TICKS = 100;
    public static final int CELESTIUM_JAIL_TICKS = 60;

    /** Damage type of the finishing drain pulse. */
    public static final ResourceKey<DamageType> CELESTIUM_DAMAGE_TYPE = ResourceKey.m_135785_(
        Registries.f_268580_,
        ResourceLocation.fromNamespaceAndPath("elsazo", "celestium_cell"));

    /**
     * Per-player jail state. blocks lists only the positions this jail actually filled, so release
     * clears nothing it did not place. center is the player's foot position at jailing and serves
     * both as the hold point and as the sound origin on release.
     */
    private static final class JailRecord {
        final ResourceKey<Level> dimension;
        final BlockPos center;
        final List<BlockPos> blocks;
        /**
         * Only ever grows: a repeat jail keeps the later of the old and new end.
         */
        long expiryTick;
        /**
         * Tick at which the next drain pulse is due; set 20 ticks ahead at jailing and after each
         * pulse.
         */
        long nextPulseTick;
        /** Set once a Celestium guard has jailed this player; grounds the
         *  player on release. */
        boolean celestium;
        /** Set once a Stellarite or Celestium guard has jailed this player;
         *  drain pulses then wound and finish the player at 1 health. */
        boolean stellarite;

        JailRecord(ResourceKey<Level> dimension, BlockPos center, List<BlockPos> blocks,
                   long expiryTick, long nextPulseTick) {
            this.dimension = dimension;
            this.center = center;
            this.blocks = blocks;
            this.expiryTick = expiryTick;
            this.nextPulseTick = nextPulseTick;
        }
    }

    /**
     * Active jails keyed by player UUID; an entry here is what isJailed reports and what tickJails
     * iterates.
     */
    private static final Map<UUID, JailRecord> jails = TrackedCollections.registerMap(new HashMap<>());
    /**
     * Tick of each player's last release, read by isOnReleaseCooldown and swept in release once
     * more than 256 entries pile up.
     */
    private static final Map<UUID, Long> releaseTicks = TrackedCollections.registerMap(new HashMap<>());
    /**
     * Tick until which a player released from a Celestium jail stays grounded; a later Celestium
     * release overwrites it.
     */
    private static final Map<UUID, Long> groundedUntil = TrackedCollections.registerMap(new HashMap<>());

    /** How long a player stays grounded after release from a Celestium jail. */
    public static final int GROUNDED_TICKS = 20 * 20;

    /** Ticks after a release during which the player counts as on cooldown. */
    public static final int RELEASE_COOLDOWN_TICKS = 20 * 3;

    private GuardJail() {}

    /** Jail length by armor: shorter with a Stellarite piece, shortest with
     *  any Celestium piece. */
    public static int jailDuration(LivingEntity target) {
        // A Celestium piece in any slot returns 60 at once, even if an earlier slot held
        // Stellarite. Otherwise any Stellarite piece among the four slots gives 100, and no
        // stellar piece gives 200.
        boolean stellarite = false;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (StellarArmorItem.isWearingPiece(target, slot, StellarTier.CELESTIUM)) {
                return CELESTIUM_JAIL_TICKS;
            }
            stellarite |= StellarArmorItem.isWearingPiece(target, slot, StellarTier.STELLARITE);
        }
        return stellarite ? STELLARITE_JAIL_TICKS : DEFAULT_JAIL_TICKS;
    }

    public static boolean isJailed(UUID uuid) {
        return jails.containsKey(uuid);
    }

    /** True while this player was released less than
     *  {@link #RELEASE_COOLDOWN_TICKS} ago. */
    public static boolean isOnReleaseCooldown(UUID uuid, long now) {
        // Example: released at tick 1000, the player is on cooldown at tick 1059 (59 < 60) and off
        // at 1060. A player never released has no entry and is not on cooldown.
        Long at = releaseTicks.get(uuid);
        return at != null && now - at < RELEASE_COOLDOWN_TICKS;
    }

    public static boolean isJailBlock(ServerLevel level, BlockPos pos) {
        // Linear scan over every active jail; a position matches only in the same dimension as the
        // jail that placed it.
        for (JailRecord record : jails.values()) {
            if (record.dimension.equals(level.m_46472_()) && record.blocks.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /** True until the grounding after a Celestium jail release runs out. */
    public static boolean isGrounded(ServerPlayer player) {
        // No entry, or the stored tick already reached, means not grounded; grounded until 5400 is
        // false from tick 5400 on.
        Long until = groundedUntil.get(player.m_20148_());
        return until != null && player.f_8924_.m_129921_() < until;
    }

    /** Stellarite and Celestium tiers. */
    public static boolean isGuardTier(GuardTier tier) {
        return tier == GuardTier.STELLARITE || tier == GuardTier.CELESTIUM;
    }

    public static boolean isCelestium(GuardTier tier) {
        return tier == GuardTier.CELESTIUM;
    }

    public static void jail(ServerPlayer player, GuardTier tier) {
        boolean celestium = isCelestium(tier);
        boolean stellarite = isGuardTier(tier);
        int duration = jailDuration(player);
        long now = player.f_8924_.m_129921_();
        // A player already jailed is not caged again: the end moves to the later of the two, tier
        // flags are only added and never cleared, and the new duration is announced again.
        JailRecord existing = jails.get(player.m_20148_());
        if (existing != null) {
            existing.expiryTick = Math.max(existing.expiryTick, now + duration);
            existing.celestium |= celestium;
            existing.stellarite |= stellarite;
            player.m_5661_(Component.m_237110_(
                "message.elsazo.guard.jailed", duration / 20).m_130940_(ChatFormatting.AQUA), true);
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos foot = player.m_20183_();
        // Gives up without jailing when the foot is below the level's lowest height or the ceiling
        // two blocks up would reach its top bound.
        if (foot.m_123342_() < level.m_141937_() || foot.m_123342_() + 2 >= level.m_151558_()) return;
        player.m_8127_();
        // The cell has the eight positions around the foot and the eight around the head block,
        // plus ceiling and floor, so it holds up to 18 blocks.
        List<BlockPos> placed = new ArrayList<>();
        // Walls around the two-block body space, then ceiling and floor;
        // only air blocks are replaced.
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) {
                        placeJailBlock(level, foot.m_7918_(dx, dy, dz), placed);
                    }
                }
            }
        }
        placeJailBlock(level, foot.m_6630_(2), placed);
        placeJailBlock(level, foot.m_7495_(), placed);
        // The first drain pulse lands 20 ticks after jailing.
        JailRecord record = new JailRecord(level.m_46472_(), foot, placed, now + duration, now + 20);
        record.celestium = celestium;
        record.stellarite = stellarite;
        jails.put(player.m_20148_(), record);
        holdPlayer(player, foot);
        level.m_5594_(null, foot, SoundEvents.f_11986_, SoundSource.BLOCKS, 1f, 0.8f);
        level.m_5594_(null, foot, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.6f, 1.6f);
        player.m_5661_(Component.m_237110_("message.elsazo.guard.jailed", duration / 20)
            .m_130940_(ChatFormatting.AQUA), true);
    }

    /**
     * Only air is replaced, with update flag 3, and only filled positions are recorded. Solid
     * blocks already next to the player serve as wall without being owned by the jail.
     */
    private static void placeJailBlock(ServerLevel level, BlockPos pos, List<BlockPos> placed) {
        if (level.m_8055_(pos).m_60795_()) {
            level.m_7731_(pos, GuardRegistry.jailGlass.get().m_49966_(), 3);
            placed.add(pos);
        }
    }

    /**
     * Stops motion, resets fall distance so the hold causes no fall damage, and teleports to the
     * block center at foot height. Because of the relative flags, the zero yaw and pitch passed
     * here are offsets, not absolute angles.
     */
    private static void holdPlayer(ServerPlayer player, BlockPos foot) {
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_8906_.m_9780_(foot.m_123341_() + 0.5, foot.m_123342_(), foot.m_123343_() + 0.5, 0.0F, 0.0F,
            TELEPORT_ROTATION_FLAGS);
    }

    // Rotation stays relative, so holding the player in place keeps their view.
    private static final Set<RelativeMovement> TELEPORT_ROTATION_FLAGS =
        EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT);

    public static void release(MinecraftServer server, UUID uuid) {
        // Removing first makes a second release of the same UUID do nothing, since the record is
        // gone.
        JailRecord record = jails.remove(uuid);
        if (record == null) return;
        // The cooldown starts before the level lookup, so it runs even if the cell's dimension
        // cannot be found.
        releaseTicks.put(uuid, (long) server.m_129921_());
        if (record.celestium) {
            // Grounding lasts 400 ticks (20 s) from release; the message reaches the player only
            // if they are online.
            groundedUntil.put(uuid, server.m_129921_() + (long) GROUNDED_TICKS);
            ServerPlayer released = server.m_6846_().m_11259_(uuid);
            if (released != null) {
                released.m_5661_(Component.m_237110_(
                    "message.elsazo.guard.grounded", GROUNDED_TICKS / 20).m_130940_(ChatFormatting.AQUA), true);
            }
        }
        // Sweep stale debounce entries so the map can't grow without bound.
        if (releaseTicks.size() > 256) {
            // Keeps only entries still inside the 60-tick cooldown; at tick 5000 a release at 4940
            // is dropped and one at 4941 is kept.
            releaseTicks.entrySet().removeIf(entry -> server.m_129921_() - entry.getValue() >= RELEASE_COOLDOWN_TICKS);
        }
        ServerLevel level = server.m_129880_(record.dimension);
        // Without the level the record is already gone, so its blocks stay where they are.
        if (level == null) return;
        for (BlockPos pos : record.blocks) {
            // Only blocks that still hold jail glass are turned to air, so a position changed
            // since jailing is left alone.
            if (level.m_8055_(pos).m_60713_(GuardRegistry.jailGlass.get())) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        level.m_5594_(null, record.center, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.8f, 1.1f);
    }

    public static void tickJails(MinecraftServer server) {
        if (jails.isEmpty()) return;
        long now = server.m_129921_();
        // Finished UUIDs are released after the loop, because release removes entries from jails
        // and that must not happen while its entry set is being iterated.
        List<UUID> finished = new ArrayList<>();
        for (var entry : jails.entrySet()) {
            JailRecord record = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // A jail ends when the player is offline, the expiry tick is reached, the player has
            // changed dimension, or m_5833_ reports true. Each of these goes through the same
            // release, including removing the cell.
            if (player == null || now >= record.expiryTick
                || !player.m_9236_().m_46472_().equals(record.dimension)
                || player.m_5833_()) {
                finished.add(entry.getKey());
                continue;
            }
            // A squared distance above 1.0 means more than one block from the cell center and
            // triggers a snap back; drift within a block is tolerated.
            if (player.m_20275_(record.center.m_123341_() + 0.5, record.center.m_123342_(), record.center.m_123343_() + 0.5) > 1.0) {
                holdPlayer(player, record.center);
            }
            // Pulses run at most once per 20 ticks; a late tick fires once and schedules from now,
            // not from the missed time.
            if (now >= record.nextPulseTick) {
                record.nextPulseTick = now + 20;
                drainHealth(player, record.stellarite);
            }
        }
        for (UUID uuid : finished) {
            release(server, uuid);
        }
    }

    /** One drain pulse: takes a point of health but never goes below 1.
     *  With {@code protectFinish} a player already at 1 health is killed,
     *  and each pulse also adds a wound tied to the zone the player is in. */
    private static void drainHealth(ServerPlayer player, boolean protectFinish) {
        // Players for whom m_7500_ reports true skip the drain entirely, including the finish.
        if (player.m_7500_()) {
            return;
        }
        // Trace for a Stellarite or Celestium jail: health 3 drops to 2 and adds a wound, then to
        // 1 with another wound, and the next pulse deals Float.MAX_VALUE of the celestium_cell
        // damage type. Without the flag, a player at 1 just stays there.
        if (protectFinish && player.m_21223_() <= 1.0f) {
            player.m_6469_(new DamageSource(
                player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(CELESTIUM_DAMAGE_TYPE)), Float.MAX_VALUE);
            return;
        }
        if (player.m_21223_() <= 1.0f) {
            return;
        }
        // Health between 1 and 2, say 1.5, is set to 1 rather than 0.5.
        player.m_21153_(Math.max(1.0f, player.m_21223_() - 1.0f));
        if (protectFinish) {
            // The wound is tied to the owner of the zone at the player's position, or to no zone
            // if the player is outside every zone.
            ZoneState zone = ZoneManager.get(player.f_8924_)
                .getZoneAt(player.m_9236_().m_46472_(), player.m_20183_());
            addWoundFromZone(player, 1.0f, zone == null ? null : zone.ownerId);
        }
        player.m_284548_().m_7726_().m_8394_(player, new ClientboundHurtAnimationPacket(player));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12323_, SoundSource.PLAYERS, 0.7f, 1f);
    }

    /** Id of the max-health modifier that holds the Celestium wounds. */
    public static final UUID WOUND_MODIFIER_ID = UUID.fromString("5b1f6a2e-7c3d-4e8f-9a10-2b3c4d5e6f70");
    /** Persisted tag holding the zone that inflicted the current wounds. */
    public static final String WOUND_ZONE_KEY = "elsazo_wound_zone";
    /**
     * 2400 ticks, that is 120 seconds outside the zone before the wounds close.
     */
    public static final int WOUND_CLOSE_TICKS = 20 * 120;
    /**
     * Tick at which each wounded player was first seen outside their wound zone; no entry means no
     * close timer is running.
     */
    private static final Map<UUID, Long> woundLeaveTicks = TrackedCollections.registerMap(new HashMap<>());

    public static void addWound(ServerPlayer player, float amount) {
        addWoundFromZone(player, amount, null);
    }

    /** Lowers max health by {@code amount} and, if given, remembers the zone
     *  the wound came from; any running close timer is reset. */
    public static void addWoundFromZone(ServerPlayer player,
                                        float amount, @Nullable UUID zone) {
        // The zone goes into the persisted player tag, where updateWounds reads it back; a null
        // zone leaves any earlier zone in place.
        if (zone != null) {
            CompoundTag tag = player.getPersistentData()
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
            tag.m_128362_(WOUND_ZONE_KEY, zone);
            player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, tag);
        }
        // Any new wound restarts the close timer from scratch.
        woundLeaveTicks.remove(player.m_20148_());
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        // Cap the total so max health never drops below 1.
        double prev = 0;
        // One modifier holds the whole wound total as a negative addition; prev turns it back into
        // a positive amount.
        var existing = attr.m_22111_(WOUND_MODIFIER_ID);
        if (existing != null) {
            prev = -existing.m_22218_();
        }
        // Example: base 20 with 4 wound gives a current max of 16; adding 1 gives min(16+4-1, 5) =
        // 5, so max 15. At 18 wound (max 2), adding 3 gives min(19, 21) = 19, leaving max 1.
        double next = Math.min(attr.m_22135_() + prev - 1.0, prev + amount);
        // The old modifier is removed before the new total is added under the same id, since one
        // id holds only one modifier.
        if (existing != null) {
            attr.m_22120_(WOUND_MODIFIER_ID);
        }
        // A total of zero or less leaves no modifier, as when 0 is added with no earlier wounds.
        if (next > 0) {
            attr.m_22125_(new AttributeModifier(
                WOUND_MODIFIER_ID, "Celestium wounds", -next,
                AttributeModifier.Operation.ADDITION));
        }
        // Current health is clamped to the lowered max so it never sits above it.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Undoes everything addWoundFromZone keeps: the modifier, the stored zone and the close timer.
     * With no wounds it still rewrites the persisted tag without the key.
     */
    public static void clearWounds(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        if (attr != null && attr.m_22111_(WOUND_MODIFIER_ID) != null) {
            attr.m_22120_(WOUND_MODIFIER_ID);
        }
        CompoundTag tag = player.getPersistentData()
            .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        tag.m_128473_(WOUND_ZONE_KEY);
        player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, tag);
        woundLeaveTicks.remove(player.m_20148_());
    }

    /**
     * Wounded means the modifier exists, which addWoundFromZone only leaves in place when the
     * total is positive.
     */
    public static boolean hasWounds(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        return attr != null && attr.m_22111_(WOUND_MODIFIER_ID) != null;
    }

    /** A wounded player outside the inflicting zone and not jailed starts the
     *  close timer; back inside, the timer resets. After
     *  {@link #WOUND_CLOSE_TICKS} outside, the wounds are cleared. */
    public static void updateWounds(ServerPlayer player) {
        if (!hasWounds(player)) {
            woundLeaveTicks.remove(player.m_20148_());
            return;
        }
        CompoundTag tag = player.getPersistentData()
            .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        // Wounds added with no zone, or whose zone no longer exists, count as outside, so their
        // close timer starts at once.
        UUID zoneUuid = tag.m_128403_(WOUND_ZONE_KEY) ? tag.m_128342_(WOUND_ZONE_KEY) : null;
        ZoneState zone = zoneUuid == null ? null : ZoneManager.get(player.f_8924_).getZone(zoneUuid);
        boolean inZone = zone != null && zone.dimension.equals(player.m_9236_().m_46472_())
            && zone.isWithinZone(player.m_20183_());
        long now = player.f_8924_.m_129921_();
        // Being jailed pauses closing just as being inside the zone does; the stay message shows
        // only if a timer was actually running.
        if (inZone || isJailed(player.m_20148_())) {
            if (woundLeaveTicks.remove(player.m_20148_()) != null) {
                player.m_5661_(Component.m_237115_("message.elsazo.guard.wounds_stay")
                    .m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        Long left = woundLeaveTicks.get(player.m_20148_());
        // Trace: first seen outside at tick 5000, the timer starts and 120 s is announced; the
        // wounds clear on the first call at tick 7400 or later.
        if (left == null) {
            woundLeaveTicks.put(player.m_20148_(), now);
            player.m_5661_(Component.m_237110_(
                "message.elsazo.guard.wounds_leaving", WOUND_CLOSE_TICKS / 20).m_130940_(ChatFormatting.GRAY), true);
        } else if (now - left >= WOUND_CLOSE_TICKS) {
            clearWounds(player);
            player.m_213846_(Component.m_237115_("message.elsazo.guard.wounds_closed")
                .m_130940_(ChatFormatting.GREEN));
        }
    }

    /** Releases every jailed player. */
    public static void releaseAll(MinecraftServer server) {
        // Iterates a copy of the keys, because release removes each entry from jails.
        for (UUID uuid : new ArrayList<>(jails.keySet())) {
            release(server, uuid);
        }
    }

    /**
     * Returns the foot position recorded at jailing, or null when the player is not jailed.
     */
    public static @Nullable BlockPos getJailPos(UUID uuid) {
        JailRecord record = jails.get(uuid);
        return record == null ? null : record.center;
    }
}
