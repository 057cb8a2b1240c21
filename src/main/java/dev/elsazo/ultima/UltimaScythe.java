package dev.elsazo.ultima;

import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.bounty.BountyManager;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.network.BeamEffectPacket;
import dev.elsazo.stellar.guard.SentryGolem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Scythe abilities powered by the soul ledger.
 *
 * <p><b>Soul Burn</b> spends souls to summon wraiths around the caster; the
 * wraiths are assigned targets near their owner (players first, then sentry
 * golems, then hostiles) and are released when the owner dies, logs out,
 * enters a rift or has no wraiths left. <b>Reaper</b> spends more souls and,
 * for a limited time, scares non-allied players in range and wraps the owner
 * in a particle cloak. Scared entities are pushed around and cannot attack.
 *
 * <p>Both abilities put the scythe on cooldown. The tunable fields are public
 * and mutable, and {@link #spawnFakeSouls} adds fake souls to the ledger.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class UltimaScythe {

    private UltimaScythe() {}

    public enum AbilityMode { SOUL_BURN, REAPER }

    /** Charge times in ticks. */
    public static final int SOUL_BURN_TICKS = 100;
    public static final int REAPER_TICKS = 200;

    /** Souls spent by Soul Burn. */
    public static int burnSoulCost = 5;

    /** Souls spent by Reaper. */
    public static int reaperSoulCost = 100;

    /** How long burned souls stay unavailable (ticks). */
    public static long soulReturnTicks = 72000L;

    /** Scythe cooldown after either ability (ticks). */
    public static long cooldownTicks = 18000L;

    /** Wraiths spawned by Soul Burn. */
    public static int wraithCount = 5;

    public static int wraithLifeTicks = 1200;

    /** How long the Reaper state lasts (ticks). */
    public static int reaperDurationTicks = 400;

    /** Range of the Reaper's scare on each axis (blocks). */
    public static double scareRange = 50.0D;

    /** Item tag set on the held scythe while its owner is the Reaper. */
    public static final String REAPER_TAG = "UltimaReaper";

    /** Damage type of wraith strikes. */
    public static final ResourceKey<DamageType> WRAITH_DAMAGE_TYPE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("elsazo", "wraith"));

    /** The wraiths summoned by one owner and the entity id each one is assigned to. */
    static final class SoulBinding {
        /**
         * Entity UUID of the owner, which is also the key in bindings.
         */
        final UUID ownerId;
        /**
         * UUID from PlayerIdentity, used for ally and ward checks.
         */
        final UUID playerId;
        final List<UUID> wraithIds = new ArrayList<>();
        final Map<UUID, Integer> targetIds = new HashMap<>();
        SoulBinding(UUID ownerId, UUID playerId) { this.ownerId = ownerId; this.playerId = playerId; }
    }
    /**
     * Wraith bindings keyed by the owner's entity UUID, at most one per owner.
     */
    private static final Map<UUID, SoulBinding> bindings = TrackedCollections.registerMap(new HashMap<>());
    /** Chosen ability per charging player. */
    private static final Map<UUID, AbilityMode> activeModes = TrackedCollections.registerMap(new HashMap<>());
    /** Reaper expiry (game time) per Reaper player. */
    private static final Map<UUID, Long> reaperExpiry = TrackedCollections.registerMap(new HashMap<>());

    private static long currentTick(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /** Writes a scythe entry to the server log. */
    private static void logScythe(MinecraftServer server, String message) {
        ZoneManager.get(server).log("scythe: " + message);
    }

    /** Shows a purple action-bar message. */
    private static void sendOverlay(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /** A mode's charge time; shared by ability and item so both agree. */
    public static int chargeTicks(AbilityMode mode) {
        return mode == AbilityMode.REAPER ? REAPER_TICKS : SOUL_BURN_TICKS;
    }

    /** Validates and begins a charge; Shift held = Reaper, otherwise Soul Burn. */
    public static boolean startCharge(ServerPlayer player) {
        AbilityMode mode = player.m_6144_() ? AbilityMode.REAPER : AbilityMode.SOUL_BURN;
        // Any earlier mode is cleared first, so a refused attempt leaves no stale mode behind for
        // tickCharge to cast.
        activeModes.remove(player.m_20148_());
        if (RealmTeleport.isInRealm(player)) {
            sendOverlay(player, "message.elsazo.rift.no_abilities");
            return false;
        }
        if (!WardGuard.canUseWardAbilities(player)) {
            return false;
        }
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        if (!ledger.chests.containsKey(PlayerIdentity.getPlayerUuid(player))) {
            sendOverlay(player, "message.elsazo.scythe.no_chest");
            return false;
        }
        // All cooldowns and expiries in this class are measured on this one clock, whatever level
        // the player is in, so stored tick values stay comparable.
        long remaining = ledger.scytheCooldown - currentTick(player.f_8924_);
        if (remaining > 0L) {
            // Rounds up to whole minutes of 1200 ticks, so any time left shows as at least 1: 1
            // tick left shows 1, and 1201 ticks left shows 2.
            sendOverlay(player, "message.elsazo.scythe.cooldown", (remaining + 1199L) / 1200L);
            return false;
        }
        int cost = mode == AbilityMode.REAPER ? reaperSoulCost : burnSoulCost;
        int free = freeSouls(ledger).size();
        // This only checks the count. The souls are taken when the charge completes, and
        // consumeSouls checks again then, because souls can be spent in between.
        if (free < cost) {
            sendOverlay(player, "message.elsazo.scythe.souls", cost, free);
            return false;
        }
        activeModes.put(player.m_20148_(), mode);
        return true;
    }

    /** The player's current charge mode, or {@code null} when not charging. */
    @Nullable
    public static AbilityMode getMode(Player player) {
        return activeModes.get(player.m_20148_());
    }

    /**
     * Per-tick charge hook: a rising sound plays every second of the charge,
     * and the chosen ability is cast when the charge completes.
     */
    public static void tickCharge(ServerPlayer player, int tick) {
        AbilityMode mode = activeModes.get(player.m_20148_());
        if (mode == null) return;
        int total = chargeTicks(mode);
        // Sound plays on ticks 20, 40, 60 and 80 of a 100-tick Soul Burn. At tick 60, t is 0.6, so
        // volume is 0.7 + 0.6 * 0.6 = 1.06 and pitch is 0.4 + 0.4 * 0.6 = 0.64.
        if (tick > 0 && tick % 20 == 0 && tick < total) {
            float t = (float) tick / (float) total;
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    mode == AbilityMode.REAPER ? SoundEvents.f_215769_ : SoundEvents.f_215762_, SoundSource.PLAYERS,
                    mode == AbilityMode.REAPER ? 0.25F + 0.5F * t : 0.7F + 0.6F * t,
                    0.4F + 0.4F * t);
        } else if (tick == total) {
            // The mode is removed before casting, so the ability fires once even if the hook is
            // called again with the same tick.
            activeModes.remove(player.m_20148_());
            player.m_5810_();
            if (mode == AbilityMode.REAPER) {
                becomeReaper(player);
            } else {
                burnSouls(player);
            }
        }
    }

    private static List<SoulLedger.SoulEntry> freeSouls(SoulLedger ledger) {
        List<SoulLedger.SoulEntry> free = new ArrayList<>();
        for (SoulLedger.SoulEntry entry : ledger.souls.values()) {
            if (entry.isFree()) free.add(entry);
        }
        return free;
    }

    /** Marks random free souls as burned for {@link #soulReturnTicks} and saves the ledger. */
    private static boolean consumeSouls(MinecraftServer server, int count) {
        SoulLedger ledger = SoulLedger.load(server);
        List<SoulLedger.SoulEntry> free = freeSouls(ledger);
        // The same check as in startCharge, repeated because the ledger may have changed during
        // the charge.
        if (free.size() < count) return false;
        Collections.shuffle(free);
        long until = currentTick(server) + soulReturnTicks;
        for (int i = 0; i < count; i++) {
            free.get(i).burnedUntil = until;
        }
        ledger.m_77762_();
        return true;
    }

    /**
     * Adds fake souls to the ledger for testing.
     *
     * @return how many were added (capacity permitting)
     */
    public static int spawnFakeSouls(MinecraftServer server, int count, String via) {
        SoulLedger ledger = SoulLedger.load(server);
        int added = 0;
        for (int i = 0; i < count && ledger.souls.size() < SoulLedger.maxSouls; i++) {
            UUID startId = UUID.randomUUID();
            ledger.addSoul(new SoulLedger.SoulEntry(UUID.randomUUID(), startId, "Fake#" + startId.toString().substring(0, 4), via, currentTick(server)));
            added++;
        }
        logScythe(server, via + " added " + added + " fake souls");
        return added;
    }

    /**
     * Spends souls and spawns the wraiths in a circle around the caster,
     * replacing any wraiths the caster already had.
     */
    private static void burnSouls(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        // Cooldown and wraiths come only after souls were actually consumed, so a failed burn
        // costs nothing.
        if (!consumeSouls(server, burnSoulCost)) {
            sendOverlay(player, "message.elsazo.scythe.souls", burnSoulCost, freeSouls(SoulLedger.load(server)).size());
            return;
        }
        SoulLedger.load(server).scytheCooldown = currentTick(server) + cooldownTicks;
        SoulLedger.load(server).m_77762_();
        // Any earlier wraiths of this owner are dissipated and their binding dropped before the
        // new one is stored.
        releaseWraiths(server, player.m_20148_());
        SoulBinding binding = new SoulBinding(player.m_20148_(), PlayerIdentity.getPlayerUuid(player));
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < wraithCount; i++) {
            SoulWisp wisp = new SoulWisp(ModItems.SOUL_WISP.get(), level);
            // Spaces wraiths evenly on a circle of radius 3, 2 blocks above the caster. With 5
            // wraiths they sit 72 degrees apart. With wraithCount 0 the loop never runs, so this
            // never divides by zero.
            double angle = i * 2.0D * Math.PI / wraithCount;
            wisp.m_7678_(player.m_20185_() + Math.cos(angle) * 3.0D, player.m_20186_() + 2.0D,
                    player.m_20189_() + Math.sin(angle) * 3.0D, 0f, 0f);
            wisp.bind(player.m_20148_(), i);
            level.m_7967_(wisp);
            binding.wraithIds.add(wisp.m_20148_());
        }
        bindings.put(player.m_20148_(), binding);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0f, 0.5f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 2.0f, 0.5f);
        player.m_213846_(Component.m_237110_("message.elsazo.scythe.burned", burnSoulCost).m_130940_(ChatFormatting.DARK_PURPLE));
        logScythe(server, player.m_36316_().getName() + " burned " + burnSoulCost + " souls: wraiths");
    }

    /** The owner's wraith binding, or {@code null}. */
    @Nullable
    static SoulBinding getBinding(UUID ownerId) {
        return bindings.get(ownerId);
    }

    /** Dissipates every wraith bound to an owner. */
    public static void releaseWraiths(MinecraftServer server, UUID ownerId) {
        // The binding is removed even if none of its wraiths are found. Every level is searched
        // because a wraith may be in a different level from the one it was spawned in.
        SoulBinding binding = bindings.remove(ownerId);
        if (binding == null) return;
        for (ServerLevel level : server.m_129785_()) {
            for (UUID wraithId : binding.wraithIds) {
                if (level.m_8791_(wraithId) instanceof SoulWisp wisp) wisp.dissipate();
            }
        }
    }

    /**
     * Whether an entity is on the owner's side: the owner, players allied with
     * the owner, and sentry golems that are unowned or owned by the owner or an
     * ally.
     */
    public static boolean isAlly(MinecraftServer server, UUID ownerId, Entity target) {
        if (target instanceof ServerPlayer player) {
            UUID targetUuid = PlayerIdentity.getPlayerUuid(player);
            return targetUuid.equals(ownerId) || BountyManager.isAllied(server, ownerId, targetUuid);
        }
        if (target instanceof SentryGolem sentry) {
            UUID sentryOwner = sentry.getOwner();
            // A golem with no owner counts as an ally, so wraiths never target it.
            return sentryOwner == null || sentryOwner.equals(ownerId) || BountyManager.isAllied(server, ownerId, sentryOwner);
        }
        // Anything that is neither a player nor a sentry golem is never an ally.
        return false;
    }

    /**
     * Whether a wraith may strike a target: alive, not an ally, not a creative
     * or spectator player, a player, sentry golem or hostile, and not inside a
     * ward that denies the owner's attacks.
     */
    private static boolean isValidTarget(ServerLevel level, UUID ownerId, LivingEntity target) {
        if (!target.m_6084_() || isAlly(level.m_7654_(), ownerId, target)) return false;
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        if (!(target instanceof Player) && !(target instanceof SentryGolem) && !(target instanceof Enemy)) return false;
        // The ward check uses only x and z, so height does not matter.
        return WardGuard.findWardDenyingAttack(level.m_7654_(), level.m_46472_(), target.m_20185_(), target.m_20189_(), ownerId) == null;
    }

    /** Strike priority: players first, then sentries, then hostiles. */
    private static int targetPriority(LivingEntity entity) {
        return entity instanceof Player ? 0 : entity instanceof SentryGolem ? 1 : 2;
    }

    /**
     * Assigns each wraith a target near the owner, by priority and then by
     * distance; wraiths prefer distinct targets, and any left over share the
     * first one.
     */
    private static void assignWraithTargets(ServerPlayer owner, SoulBinding binding) {
        ServerLevel level = owner.m_284548_();
        // Search box is 100 blocks wide on x and z and 200 blocks tall, centred on the owner.
        AABB box = new AABB(owner.m_20185_() - 50.0D, owner.m_20186_() - 100.0D, owner.m_20189_() - 50.0D,
                owner.m_20185_() + 50.0D, owner.m_20186_() + 100.0D, owner.m_20189_() + 50.0D);
        List<LivingEntity> free = new ArrayList<>();
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, box, e -> isValidTarget(level, binding.playerId, e))) {
            // Only targets a beam from the owner's eyes can reach.
            if (UltimaAbility.canBeamReach(level, owner.m_146892_(), candidate.m_20191_().m_82399_(), binding.playerId)) {
                free.add(candidate);
            }
        }
        // Sorts by priority group, then by distance to the owner within each group.
        free.sort((a, b) -> targetPriority(a) != targetPriority(b)
                ? Integer.compare(targetPriority(a), targetPriority(b))
                : Double.compare(a.m_20280_(owner), b.m_20280_(owner)));
        Set<Integer> taken = new HashSet<>();
        // Example: with 5 wraiths and targets A then B, the wraiths get A, B, A, A, A. Each wraith
        // takes the first target not yet taken, and once all are taken it falls back to the first
        // target.
        for (UUID wraithId : binding.wraithIds) {
            LivingEntity chosen = null;
            for (LivingEntity candidate : free) {
                if (!taken.contains(candidate.m_19879_())) { chosen = candidate; break; }
            }
            if (chosen == null && !free.isEmpty()) chosen = free.get(0);
            if (chosen != null) taken.add(chosen.m_19879_());
            // -1 means no target was found for this wraith.
            binding.targetIds.put(wraithId, chosen == null ? -1 : chosen.m_19879_());
        }
    }

    /** A wraith's strike: lethal damage on the owner's behalf, with a beam effect and sound. */
    static void strikeTarget(SoulWisp wisp, ServerPlayer owner, LivingEntity target) {
        ServerLevel level = (ServerLevel) wisp.m_9236_();
        // Validity is checked again at strike time, because the target may have changed side, mode
        // or ward since it was assigned.
        if (!isValidTarget(level, PlayerIdentity.getPlayerUuid(owner), target)) return;
        DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(WRAITH_DAMAGE_TYPE), wisp, owner);
        target.f_19802_ = 0;
        // Non-player targets receive Float.MAX_VALUE. Players receive an amount computed from two
        // of their own values.
        target.m_6469_(source, target instanceof Player ? target.m_21233_() + target.m_6103_() : Float.MAX_VALUE);

        Vec3 point = target.m_20182_();
        BeamEffectPacket.broadcast(level, point, point, 96.0D, new BeamEffectPacket(
                2, point.f_82479_, point.f_82480_, point.f_82481_, target.m_20206_(), 0.0D, 0.0D, -1, 14));
        level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12228_, SoundSource.HOSTILE, 1.0F, 0.5F);

        // A player killed by the strike counts as reaped by the owner.
        if (target instanceof ServerPlayer victim && victim.m_21224_()) {
            UltimaManager.reapSoul(owner, victim);
        }
    }

    /** Spends souls to make the player the Reaper for {@link #reaperDurationTicks}. */
    private static void becomeReaper(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        if (!consumeSouls(server, reaperSoulCost)) {
            sendOverlay(player, "message.elsazo.scythe.souls", reaperSoulCost, freeSouls(SoulLedger.load(server)).size());
            return;
        }
        SoulLedger.load(server).scytheCooldown = currentTick(server) + cooldownTicks;
        SoulLedger.load(server).m_77762_();
        // Expiry is stored as an absolute tick, for example now + 400 with the default duration.
        reaperExpiry.put(player.m_20148_(), currentTick(server) + reaperDurationTicks);
        UltimaHall.addReaper(player);
        // Only the genuine held scythe gets the tag.
        ItemStack held = player.m_21205_();
        // Only the held stack is checked here. endReaper scans every stack in the inventory list,
        // so the tag is cleared even if the scythe has moved out of the hand.
        if (UltimaManager.isGenuineHeld(player, held)) {
            held.m_41784_().m_128379_(REAPER_TAG, true);
        }
        sendReaperParticles(player, reaperDurationTicks);
        ServerLevel level = player.m_284548_();
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 2.0f, 0.4f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 2.0f, 0.4f);
        server.m_6846_().m_240416_(Component.m_237110_("message.elsazo.scythe.reaper", player.m_36316_().getName())
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        logScythe(server, player.m_36316_().getName() + " became the Reaper (" + reaperSoulCost + " souls burned)");
    }

    /** Whether a player is currently the Reaper. */
    public static boolean isReaper(Player player) {
        Long expiry = reaperExpiry.get(player.m_20148_());
        // Is false on the client, where the player has no server. It also turns false as soon as
        // the tick passes expiry, even before the server tick removes the entry.
        return expiry != null && player.m_20194_() != null && currentTick(player.m_20194_()) < expiry;
    }

    /** Broadcasts a reaper's particle cloak for the given duration; 0 is sent when the Reaper ends. */
    private static void sendReaperParticles(ServerPlayer player, int duration) {
        Vec3 point = player.m_20182_();
        BeamEffectPacket.broadcast(player.m_284548_(), point, point, 160.0D, new BeamEffectPacket(
                5, point.f_82479_, point.f_82480_, point.f_82481_, 0.0D, 0.0D, 0.0D, player.m_19879_(), duration));
    }

    /** Tears a reaper's expired (or interrupted) transfiguration back down. */
    private static void endReaper(MinecraftServer server, UUID uuid) {
        // Removal comes first, so the method is harmless to run again. The server tick and logout
        // can both reach it.
        reaperExpiry.remove(uuid);
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_41720_() instanceof UltimaItem && stack.m_41782_() && stack.m_41783_().m_128441_(REAPER_TAG)) {
                    stack.m_41783_().m_128473_(REAPER_TAG);
                }
            }
            sendReaperParticles(player, 0);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.5f, 0.4f);
        }
    }

    /** Applies the Scared effect to non-allied players in range that the Reaper can reach. */
    private static void scareNearby(ServerPlayer reaper) {
        ServerLevel level = reaper.m_284548_();
        UUID reaperId = PlayerIdentity.getPlayerUuid(reaper);
        // Only players in the Reaper's own level are checked. Range is tested per axis, so the
        // scare covers a cube 2 * scareRange wide, 100 blocks with the default.
        for (ServerPlayer target : level.m_6907_()) {
            if (target == reaper || target.m_7500_() || target.m_5833_()) continue;
            if (isAlly(level.m_7654_(), reaperId, target)) continue;
            if (Math.abs(target.m_20185_() - reaper.m_20185_()) > scareRange
                    || Math.abs(target.m_20186_() - reaper.m_20186_()) > scareRange
                    || Math.abs(target.m_20189_() - reaper.m_20189_()) > scareRange) continue;
            // Not inside a ward that denies the reaper's attacks.
            if (WardGuard.findWardDenyingAttack(level.m_7654_(), level.m_46472_(), target.m_20185_(), target.m_20189_(), reaperId) != null) continue;
            // Only players a beam from the reaper's eyes can reach.
            if (!UltimaAbility.canBeamReach(level, reaper.m_146892_(), target.m_146892_(), reaperId)) continue;
            // Message and sound only when the effect is newly applied.
            boolean fresh = !target.m_21023_(ModItems.SCARED_EFFECT.get());
            // Lasts 30 ticks and is reapplied every 10 ticks by the server tick. It stays on while
            // the player is in range and lapses up to 30 ticks after they leave.
            target.m_7292_(new MobEffectInstance(ModItems.SCARED_EFFECT.get(), 30, 0, false, false, true));
            if (fresh) {
                target.m_213846_(Component.m_237115_("message.elsazo.scythe.scared").m_130940_(ChatFormatting.DARK_RED));
                target.m_6330_(SoundEvents.f_215768_, SoundSource.HOSTILE, 1.0f, 0.6f);
            }
        }
    }

    /** Whether an entity has the Scared effect. */
    public static boolean isScared(@Nullable Entity entity) {
        return entity instanceof LivingEntity living && living.m_21023_(ModItems.SCARED_EFFECT.get());
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = currentTick(server);

        // The iterator removes entries while looping. endReaper also removes the entry, which is
        // harmless once it is already gone.
        Iterator<Map.Entry<UUID, Long>> reapers = reaperExpiry.entrySet().iterator();
        while (reapers.hasNext()) {
            Map.Entry<UUID, Long> entry = reapers.next();
            ServerPlayer reaper = server.m_6846_().m_11259_(entry.getKey());
            // A Reaper who is offline or dead ends here, because the death handler does not end
            // the Reaper state.
            if (now >= entry.getValue() || reaper == null || !reaper.m_6084_()) {
                reapers.remove();
                endReaper(server, entry.getKey());
            } else {
                // Scare every 10 ticks, particles every 5 ticks and sounds every 30 ticks. All are
                // keyed to absolute game time, so every Reaper runs in step.
                if (now % 10L == 0L) scareNearby(reaper);
                if (now % 5L == 0L) {
                    reaper.m_284548_().m_8767_(ParticleTypes.f_123745_, reaper.m_20185_(), reaper.m_20186_() + 0.1D, reaper.m_20189_(), 6, 0.7D, 0.05D, 0.7D, 0.02D);
                }
                if (now % 30L == 0L) {
                    reaper.m_9236_().m_6263_(null, reaper.m_20185_(), reaper.m_20186_(), reaper.m_20189_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0f, 0.45f);
                    reaper.m_9236_().m_6263_(null, reaper.m_20185_(), reaper.m_20186_() + 20.0D, reaper.m_20189_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 0.35f, 0.6f);
                }
            }
        }

        // Wraiths of absent, dead or rifted owners are released; the rest get new targets every 10 ticks.
        for (UUID ownerId : new ArrayList<>(bindings.keySet())) {
            SoulBinding binding = bindings.get(ownerId);
            ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
            if (owner == null || !owner.m_6084_() || dev.elsazo.ultima.rift.RiftManager.isInRift(owner) || binding.wraithIds.isEmpty()) {
                releaseWraiths(server, ownerId);
                continue;
            }
            if (now % 10L == 0L) assignWraithTargets(owner, binding);
        }

        // Burned souls are freed on 100-tick boundaries, so a soul can come back up to 99 ticks
        // after its burnedUntil.
        if (now % 100L == 0L) {
            claimDueSouls(SoulLedger.load(server), now);
        }
    }

    /** Frees burned souls whose burn time has passed and saves the ledger; returns how many. */
    public static int claimDueSouls(SoulLedger ledger, long now) {
        int claimed = 0;
        for (SoulLedger.SoulEntry entry : ledger.souls.values()) {
            // burnedUntil of 0 means the soul is not burned. The ledger is saved only when
            // something changed.
            if (entry.burnedUntil > 0L && now >= entry.burnedUntil) {
                entry.burnedUntil = 0L;
                claimed++;
            }
        }
        if (claimed > 0) ledger.m_77762_();
        return claimed;
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        // Pushes run every 5 ticks of the player's own tick count, not game time.
        if (sp.f_19797_ % 5 != 0 || !isScared(sp)) return;
        // Scared players get a random sideways push, perpendicular to where they look.
        Vec3 toward = sp.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // Looking almost straight up or down leaves no horizontal direction. Returning here avoids
        // normalising a zero vector.
        if (toward.m_82556_() < 1.0E-4D) return;
        // (-z, 0, x) is the look direction turned 90 degrees on the ground. The push goes left or
        // right at random with a strength of 0.12 to 0.24.
        Vec3 away = new Vec3(-toward.f_82481_, 0.0D, toward.f_82479_).m_82541_()
                .m_82490_((sp.m_217043_().m_188499_() ? 1 : -1) * (0.12D + 0.12D * sp.m_217043_().m_188500_()));
        sp.m_20256_(sp.m_20184_().m_82549_(away));
        sp.f_19864_ = true;
    }

    /**
     * Highest priority cancels the swing before other listeners act on it.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onScaredSwing(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        if (isScared(event.getEntity())) event.setCanceled(true);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onScaredDamage(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // Covers direct attacks and projectiles whose owner is scared, so a projectile a scared
        // entity has already fired does no damage either.
        if (isScared(event.getSource().m_7639_())
                || event.getSource().m_7640_() instanceof net.minecraft.world.entity.projectile.Projectile p && isScared(p.m_19749_())) {
            event.setCanceled(true);
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Death releases the wraiths and clears the charge. The Reaper state is left for the
            // server tick, which ends it once the player is no longer alive.
            releaseWraiths(player.f_8924_, player.m_20148_());
            activeModes.remove(player.m_20148_());
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            releaseWraiths(player.f_8924_, player.m_20148_());
            activeModes.remove(player.m_20148_());
            // The Reaper state ends when its player logs out.
            if (reaperExpiry.containsKey(player.m_20148_())) endReaper(player.f_8924_, player.m_20148_());
        }
    }
}
