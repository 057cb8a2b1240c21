/*
 * Implements a single-item crystal that channels a teleport either to the player's Core zone or,
 * when crouching, to their guild's Home Beacon. Starting the channel writes the target choice and
 * the guild delay into the stack's tag, and the server checks the blockers before the channel
 * begins. Each tick of the channel draws particles and ends the channel if the player is flying.
 * When the channel finishes, the blockers are checked again before the player is teleported to a
 * safe spot and a persistent ready time is written. Static event handlers fill the shared
 * COMBAT_TIMESTAMPS map, interrupt channels on attack, restore the cooldown overlay on login and
 * copy the ready time on clone. RecallSyncPacket tells the client to stop aiming when a channel is
 * refused or cut short.
 */
package dev.elsazo.gadget;

import dev.elsazo.client.ZoomEvents;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.guild.GuildFeatures;
import dev.elsazo.ultima.SoulLedger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Recall Crystal — a channeled teleport.
 *
 * Normal use: recall to the player's Core after a fixed delay. Crouch + use:
 * recall to the guild's Home Beacon, with the delay taken from the guild.
 * Recall is denied while flying, on cooldown, shortly after combat, and in a
 * few other situations. Charge particles, safe landing near the target. The
 * recall cooldown persists in player data and is shown as a vanilla
 * item-cooldown overlay.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public class RecallCrystal extends Item {

    /**
     * Channel length used when the stack carries no TICKS_KEY, which is every Core recall; 200
     * ticks is 10 seconds at 20 ticks per second.
     */
    public static final int DEFAULT_RECALL_TICKS = 200;

    /**
     * 20 * 60 * 5 = 6000 ticks, five minutes of game time. It is public and not final, and
     * teleportPlayer reads it on each recall, so a change applies to the next recall.
     */
    public static long COOLDOWN_TICKS = 20L * 60L * 5L;

    /**
     * 20 * 30 = 600 ticks; the combat checks compare this against the difference between server
     * tick counts, not game time.
     */
    public static int COMBAT_LOCK_TICKS = 20 * 30;

    /**
     * Holds an absolute game time in the player's persistent data, after which recall is allowed
     * again; teleportPlayer writes it, and checkRecallBlocker, onLogin and onClone read it.
     */
    private static final String READY_KEY = "elsazo_recall_ready";
    /**
     * Written only when a crouching use gets a positive guild delay, and removed on any other use,
     * so a beacon target never carries over into a later plain use.
     */
    private static final String BEACON_KEY = "elsazo_recall_beacon";
    /**
     * Stores the guild delay so that m_8105_ reports the beacon channel length for this stack.
     */
    private static final String TICKS_KEY = "elsazo_recall_ticks";

    /**
     * Dust colours as RGB components in the 0 to 1 range; LIGHT_DUST is mixed in for roughly one
     * particle in three.
     */
    private static final Vector3f PURPLE_DUST = new Vector3f(0.62f, 0.25f, 0.95f);
    private static final Vector3f LIGHT_DUST = new Vector3f(0.86f, 0.72f, 1f);
    /**
     * Maps a player UUID from PlayerIdentity to the server tick count of that player's last
     * combat. onHurt writes it, and getCombatSecondsLeft and checkRecallBlocker read it.
     */
    private static final Map<UUID, Integer> COMBAT_TIMESTAMPS =
            dev.elsazo.core.TrackedCollections.registerMap(new HashMap<>());

    public RecallCrystal(Properties properties) {
        super(properties.m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Channel length for this stack: the stored guild delay raised to at least 20 ticks, or
     * DEFAULT_RECALL_TICKS. For example, a stored 5 gives 20 and a stored 300 gives 300, so the
     * progress division in m_5929_ never divides by a value below 20.
     */
    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TICKS_KEY)) {
            return Math.max(20, stack.m_41783_().m_128451_(TICKS_KEY));
        }
        return DEFAULT_RECALL_TICKS;
    }

    /**
     * Read when the channel finishes to choose between a beacon recall and a Core recall.
     */
    private static boolean isBeaconSet(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(BEACON_KEY);
    }

    /**
     * Server players get the guild's beacon delay, and other players get GuildFeatures.revision.
     * m_7203_ treats a result of zero or less as no beacon recall, so a crouching use then falls
     * back to the Core.
     */
    private static int getRecallTicks(Player player) {
        return player instanceof ServerPlayer serverPlayer
                ? GuildFeatures.getBeaconDelay(serverPlayer)
                : GuildFeatures.revision;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return true;
    }

    /**
     * Checked at the start of the channel, on every channel tick and at the finish, so the player
     * must stay out of the air for the whole recall.
     */
    private static boolean isFlying(Player player) {
        return player.m_150110_().f_35935_ || player.m_21255_();
    }

    /**
     * The flying check runs before any tag changes, so a refused airborne attempt leaves the stack
     * as it was.
     */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                               @NotNull InteractionHand hand) {
        // Only ServerPlayer instances run the blocker check. On the client side the channel always
        // starts, so when the server refuses, it sends RecallSyncPacket to undo the client's
        // aiming state.
        ItemStack stack = player.m_21120_(hand);
        // flying players can't start charging a recall
        if (isFlying(player)) {
            if (player instanceof ServerPlayer serverPlayer) {
                notifyRecallFailure(serverPlayer, Component.m_237115_("message.elsazo.recall.flying"));
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // crouching + use targets the guild's Home Beacon for this recall
        int beaconTicks = player.m_6144_() ? getRecallTicks(player) : 0;
        if (beaconTicks > 0) {
            stack.m_41784_().m_128379_(BEACON_KEY, true);
            stack.m_41784_().m_128405_(TICKS_KEY, beaconTicks);
        } else if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(BEACON_KEY);
            stack.m_41783_().m_128473_(TICKS_KEY);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The second argument tells checkRecallBlocker to check the beacon instead of the
            // Core.
            Component blocker = checkRecallBlocker(serverPlayer, beaconTicks > 0);
            if (blocker != null) {
                notifyRecallFailure(serverPlayer, blocker);
                dev.elsazo.network.NetworkHandler.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new RecallSyncPacket());
                return InteractionResultHolder.m_19100_(stack);
            }
            // The start sound plays only after every blocker check has passed.
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12288_,
                    SoundSource.PLAYERS, 0.35f, 1.6f);
        }

        // From here m_8105_ decides how long the channel runs, using the tag values set above.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Denied recall attempt: immediate feedback message AND the short item-cooldown lockout. */
    private static void notifyRecallFailure(net.minecraft.server.level.ServerPlayer player,
                                            Component message) {
        // The 20-tick lockout is one second on every Recall Crystal item, so repeated refused
        // attempts can't be spammed.
        dev.elsazo.core.MessageThrottle.sendError(player, message);
        player.m_36335_().m_41524_(Gadgets.RECALL_CRYSTAL_ITEM.get(), 20);
    }

    /** Seconds left on the recall "combat" lockout; 0 once clear. */
    public static int getCombatSecondsLeft(net.minecraft.server.level.ServerPlayer player) {
        // A player with no stamp gets Integer.MAX_VALUE as elapsed and reads as clear. The
        // remainder rounds up to whole seconds: with 581 ticks elapsed, (600 - 581 + 19) / 20 = 1;
        // just stamped, 619 / 20 = 30.
        Integer stamped = COMBAT_TIMESTAMPS.get(
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        int elapsed = stamped == null ? Integer.MAX_VALUE
                : player.f_8924_.m_129921_() - stamped;
        return elapsed >= COMBAT_LOCK_TICKS ? 0
                : (COMBAT_LOCK_TICKS - elapsed + 19) / 20;
    }

    /**
     * Whether recalling is blocked right now, and why; null when allowed.
     * Checked again when the channel finishes, so damage taken mid-channel
     * still blocks the recall.
     */
    @Nullable
    private static Component checkRecallBlocker(net.minecraft.server.level.ServerPlayer player,
                                                boolean beaconTarget) {
        // The checks run in a fixed order and the first match wins, so a player on cooldown sees
        // the cooldown message even while in combat.
        long now = player.f_8924_.m_129783_().m_46467_();
        long ready = player.getPersistentData().m_128454_(READY_KEY);
        if (now < ready) {
            // Minutes left, rounded up at 1200 ticks per minute: 6000 ticks left gives 7199 / 1200
            // = 5, and a single tick left still shows 1.
            return Component.m_237110_("message.elsazo.recall.cooldown",
                    (ready - now + 1199) / 1200);
        }
        UUID uuid = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        Integer stamped = COMBAT_TIMESTAMPS.get(uuid);
        // Uses the same rounded-up seconds as getCombatSecondsLeft.
        if (stamped != null && player.f_8924_.m_129921_() - stamped < COMBAT_LOCK_TICKS) {
            return Component.m_237110_("message.elsazo.recall.combat",
                    (COMBAT_LOCK_TICKS - (player.f_8924_.m_129921_() - stamped) + 19) / 20);
        }
        SoulLedger ledger = SoulLedger.load(player.f_8924_);
        // Blocks only when the ledger is active, the ledger's location is the inventory and this
        // player is its holder.
        if (ledger.active && ledger.where == SoulLedger.SoulLocation.INVENTORY
                && uuid.equals(ledger.holder)) {
            return Component.m_237115_("message.elsazo.recall.ultima");
        }
        if (dev.elsazo.mining.MiningWorld.inside(player)) {
            return Component.m_237115_("message.elsazo.mining.menu_only");
        }
        if (dev.elsazo.stellar.guard.mega.MegaGuardManager.isNearMoon(player)) {
            return Component.m_237115_("message.elsazo.mega.anchored");
        }
        // For a beacon recall, the beacon's own message decides; null lets it through. The Core
        // check below applies only to Core recalls.
        if (beaconTarget) {
            return GuildFeatures.locateBeacon(player).message();
        }
        // no Core to recall to
        if (dev.elsazo.data.ZoneManager.get(player.f_8924_).getZone(uuid) == null) {
            return Component.m_237115_("message.elsazo.recall.no_core");
        }
        return null;
    }

    @Override
    public void m_5929_(@NotNull Level level, @NotNull LivingEntity entity,
                        @NotNull ItemStack stack, int remainingUseDuration) {
        // Nothing runs on the client or for non-player users; the client only holds the use
        // animation.
        if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (isFlying(player)) {
            interruptRecall(player, Component.m_237115_("message.elsazo.recall.flying"));
            return;
        }
        // The remaining count falls toward 0, so progress climbs toward 1. With 200 ticks and 150
        // remaining, progress is 0.25, the radius is 2.6 - 0.5 = 2.1 and per is 2 + 4 = 6 dust
        // particles; near the end the radius shrinks to 0.6 and per reaches 18.
        float progress = 1f - (float) remainingUseDuration / m_8105_(stack);
        double radius = 2.6D - 2.0D * progress;
        int per = 2 + (int) (progress * 16f);
        for (int i = 0; i < per; i++) {
            // Random angle, a height up to 2.2 above the feet, and a radius jitter of 0.8 to 1.2
            // times the current radius, so the dust forms a ring that tightens as the charge
            // grows.
            double a = serverLevel.f_46441_.m_188500_() * Math.PI * 2.0D;
            double y = serverLevel.f_46441_.m_188500_() * 2.2D;
            double wobble = radius * (0.8D + serverLevel.f_46441_.m_188500_() * 0.4D);
            // Dust grows from scale 0.8 to 1.8 over the channel; a random draw with bound 3 that
            // lands on 0 picks the lighter colour.
            serverLevel.m_8767_(
                    new DustParticleOptions(serverLevel.f_46441_.m_188503_(3) == 0 ? LIGHT_DUST : PURPLE_DUST,
                            0.8f + progress),
                    player.m_20185_() + Math.cos(a) * wobble,
                    player.m_20186_() + y,
                    player.m_20189_() + Math.sin(a) * wobble,
                    1, 0, 0, 0, 0.0D);
        }
        // particles around the channeler, more as the charge grows
        serverLevel.m_8767_(ParticleTypes.f_123760_,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                2 + (int) (progress * 10f), 0.6D, 0.8D, 0.6D, 0.6D + progress);
        // late-channel flurry
        if (progress > 0.6f) {
            // The count is the floor of progress * 6, so it is 3 just past 0.6 and approaches 6.
            serverLevel.m_8767_(ParticleTypes.f_123789_,
                    player.m_20185_(), player.m_20186_() + 0.1D, player.m_20189_(),
                    (int) (progress * 6f), 0.15D, 1.2D, 0.15D, 0.02D);
        }
        // The sound plays when the remaining count is a multiple of 40, every two seconds, and
        // gets louder and higher as progress rises.
        if (remainingUseDuration % 40 == 0) {
            serverLevel.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS,
                    0.5f + progress, 0.6f + progress);
        }
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                                      @NotNull LivingEntity entity) {
        // Flying and the blockers are checked again because the situation may have changed during
        // the channel, for example through combat stamped by onHurt.
        if (entity instanceof ServerPlayer player) {
            boolean beaconTarget = isBeaconSet(stack);
            Component blocker = isFlying(player)
                    ? Component.m_237115_("message.elsazo.recall.flying")
                    : checkRecallBlocker(player, beaconTarget);
            if (blocker != null) {
                notifyRecallFailure(player, blocker);
            } else if (beaconTarget) {
                // The beacon is looked up again here instead of reusing the earlier result, and a
                // teleport needs a null message plus a non-null level and position. If the message
                // is null but the level or position is missing, the generic beacon_none message is
                // used.
                GuildFeatures.BeaconLocation beacon = GuildFeatures.locateBeacon(player);
                if (beacon.message() == null && beacon.level() != null && beacon.pos() != null) {
                    teleportPlayer(player, beacon.level(), beacon.pos(), "their guild's Home Beacon");
                } else {
                    notifyRecallFailure(player, beacon.message() != null ? beacon.message()
                            : Component.m_237115_("message.elsazo.guild.beacon_none"));
                }
            } else {
                recallToCore(player);
            }
        }
        // The same stack is returned in every case, so the crystal is not used up by a recall.
        return stack;
    }

    @Override
    public void m_5551_(@NotNull ItemStack stack, @NotNull Level level,
                        @NotNull LivingEntity entity, int timeLeft) {
        // Sends the cancelled notice and applies no cooldown or lockout.
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(
                    Component.m_237115_("message.elsazo.recall.cancelled")
                            .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    private static void interruptRecall(ServerPlayer player, Component message) {
        // Ends the channel on the server first, then sends the packet so the client's aiming state
        // also stops. The red message, the one-second lockout and the sound follow.
        player.m_5810_();
        dev.elsazo.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new RecallSyncPacket());
        player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.RED), true);
        player.m_36335_().m_41524_(Gadgets.RECALL_CRYSTAL_ITEM.get(), 20);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144242_,
                SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    private static void recallToCore(ServerPlayer player) {
        // The zone is looked up again at finish time. The target is null both when there is no
        // zone and when the server returns no level for the zone's dimension, and both cases
        // report no_core.
        dev.elsazo.data.ZoneState zone = dev.elsazo.data.ZoneManager.get(player.f_8924_)
                .getZone(dev.elsazo.data.PlayerIdentity.getPlayerUuid(player));
        ServerLevel target = zone == null ? null : player.f_8924_.m_129880_(zone.dimension);
        if (target == null) {
            notifyRecallFailure(player, Component.m_237115_("message.elsazo.recall.no_core"));
            return;
        }
        teleportPlayer(player, target, zone.pos, "their Core");
    }

    private static void teleportPlayer(ServerPlayer player, ServerLevel target,
                                       BlockPos destination, String destinationName) {
        // The landing spot is searched on the destination level before the player leaves, so the
        // departure effects play at the old position.
        BlockPos safe = findSafeSpot(target, destination);
        ServerLevel origin = player.m_284548_();
        origin.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 60, 0.4D, 0.9D, 0.4D, 0.15D);
        origin.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0f, 0.7f);

        player.m_8127_();
        // Adding 0.5 centres the player on the found block horizontally; the yaw and pitch are
        // kept.
        player.m_8999_(target, safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D,
                player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0f;

        // These effects use the player's position after the move, so they appear at the
        // destination.
        target.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 60, 0.4D, 0.9D, 0.4D, 0.15D);
        target.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0f, 1.2f);

        // Absolute ready time: at game time 10000 with the default cooldown, the stored value is
        // 16000. The overlay gets the same span, clamped to int range.
        long ready = player.f_8924_.m_129783_().m_46467_() + COOLDOWN_TICKS;
        player.getPersistentData().m_128356_(READY_KEY, ready);
        player.m_36335_().m_41524_(Gadgets.RECALL_CRYSTAL_ITEM.get(),
                (int) Math.min(Integer.MAX_VALUE, COOLDOWN_TICKS));
        player.m_5661_(Component.m_237115_("message.elsazo.recall.done")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        dev.elsazo.data.ZoneManager.get(player.f_8924_).log(
                "recall: " + player.m_36316_().getName() + " recalled to " + destinationName);
    }

    private static BlockPos findSafeSpot(ServerLevel level, BlockPos around) {
        // The searched rings use the Chebyshev distance 0 to 3, for 1 + 8 + 16 + 24 = 49 columns.
        // The first match wins, so nearer rings are preferred and, within a column, the lowest
        // height.
        level.m_46865_(around); // make sure it's generated/loaded
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips cells inside the square that smaller radii already covered, so only
                    // the current ring's edge is tested.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    // Walk the column upward, from just below the target to 24 above it
                    for (int dy = radius == 0 ? 1 : -2; dy <= 24; dy++) {
                        BlockPos feet = around.m_7918_(dx, dy, dz);
                        // Both the feet and head cells must be open, and the block under the feet
                        // must have a non-empty collision shape to stand on.
                        if (isOpenSpot(level, feet) && isOpenSpot(level, feet.m_7494_())
                                && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) {
                            return feet;
                        }
                    }
                }
            }
        }
        // If none of the 49 columns qualifies, the heightmap top at the destination is used, with
        // no open-space check.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, around);
    }

    private static boolean isOpenSpot(ServerLevel level, BlockPos pos) {
        // A cell is open only when its collision shape is empty and its fluid state test passes.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_6425_(pos).m_76178_();
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tips, @NotNull TooltipFlag flag) {
        tips.add(Component.m_237115_("tooltip.elsazo.recall_crystal")
                .m_130940_(ChatFormatting.GRAY));
        tips.add(Component.m_237115_("tooltip.elsazo.recall_crystal.rules")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tips.add(Component.m_237115_("tooltip.elsazo.recall_crystal.beacon")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    // ---- combat tracking ----

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAttacked(LivingAttackEvent event) {
        // LOWEST priority with receiveCanceled means this runs even when another handler cancelled
        // the attack, so any attack on a player channeling a crystal interrupts the recall.
        if (event.getEntity() instanceof ServerPlayer player
                && player.m_6117_()
                && player.m_21211_().m_41720_() instanceof RecallCrystal) {
            interruptRecall(player, Component.m_237115_("message.elsazo.recall.hit"));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity hurt = event.getEntity();
        // Zero or negative damage never starts a combat lockout.
        if (hurt.m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        // Lockout stamps use the server tick count, the same clock the combat checks compare
        // against; without a server the stamp is 0.
        int tick = hurt.m_20194_() == null ? 0 : hurt.m_20194_().m_129921_();
        // combat lockout: being attacked by another living entity
        if (hurt instanceof ServerPlayer player
                && event.getSource().m_7639_() instanceof LivingEntity attacker && attacker != player) {
            COMBAT_TIMESTAMPS.put(PlayerIdentity.getPlayerUuid(player), tick);
        }
        // combat lockout: a player dealing damage to something else
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker && attacker != hurt) {
            COMBAT_TIMESTAMPS.put(PlayerIdentity.getPlayerUuid(attacker), tick);
        }
    }

    // ---- persistent cooldown, plus overlay sync ----

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // remaining is the ready time minus the current game time; only a positive value restores
        // the overlay, again clamped to int range.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The cooldown survives relog, so show it on the overlay again
            long remaining = player.getPersistentData().m_128454_(READY_KEY)
                    - player.f_8924_.m_129783_().m_46467_();
            if (remaining > 0) {
                player.m_36335_().m_41524_(Gadgets.RECALL_CRYSTAL_ITEM.get(),
                        (int) Math.min(Integer.MAX_VALUE, remaining));
            }
        }
    }

    // Carry the cooldown over to the new player entity when the player is cloned
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only a positive ready time is copied, so a player who never recalled gets no key on the
        // new entity.
        long ready = event.getOriginal().getPersistentData().m_128454_(READY_KEY);
        if (ready > 0L) {
            event.getEntity().getPersistentData().m_128356_(READY_KEY, ready);
        }
    }

    // ---- client sync ----

    /**
     * Server → client notice that the recall channel was refused or cut short
     * (refused use, flight, being attacked).
     */
    public record RecallSyncPacket() {
        /**
         * The packet carries no data; its arrival is the whole message.
         */
        public static void encode(RecallSyncPacket m, net.minecraft.network.FriendlyByteBuf buf) {}
        public static RecallSyncPacket decode(net.minecraft.network.FriendlyByteBuf buf) { return new RecallSyncPacket(); }
        /**
         * The work is queued onto the main thread, and ZoomEvents.stopAiming runs only on the
         * client distribution.
         */
        public static void handle(RecallSyncPacket m, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    net.minecraftforge.api.distmarker.Dist.CLIENT, () -> () -> ZoomEvents.stopAiming()));
            ctx.get().setPacketHandled(true);
        }
    }

    /** 0..1 recall channel progress; 0 when not channeling a crystal. */
    public static float getChargeProgress(LivingEntity entity, float partialTick) {
        // The elapsed time includes partialTick for smooth rendering between ticks: with a length
        // of 200, 50 remaining and a partialTick of 0.5, progress is 150.5 / 200 = 0.7525, then
        // clamped to the range 0 to 1.
        if (!entity.m_6117_() || !(entity.m_21211_().m_41720_() instanceof RecallCrystal)) return 0f;
        int max = entity.m_21211_().m_41720_() instanceof RecallCrystal crystal
                ? crystal.m_8105_(entity.m_21211_()) : 200;
        float elapsed = max - entity.m_21212_() + partialTick;
        return net.minecraft.util.Mth.m_14036_(elapsed / max, 0f, 1f);
    }
}
