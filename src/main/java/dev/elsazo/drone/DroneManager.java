/*
 * Runs each player's single scout drone from launch to retirement on the server, keeping one
 * deployment record per player UUID in activeDrones and a launch cooldown tick in cooldowns.
 * launch builds, binds and spawns a ScoutDrone, then records a Deployment and tells the client the
 * drone's entity id; steer forwards control input to that entity, looked up by id in the stored
 * level. Every path that ends a deployment goes through recall, which removes the record, starts
 * the cooldown, optionally refunds the item and clears the client slot with -1. The server tick
 * and the hurt, logout and dimension events decide when to call it.
 */
package dev.elsazo.drone;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.network.DroneSlotPacket;

import java.util.HashMap;
import java.util.Iterator;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side lifecycle of player-controlled drones. One active drone per
 * player, retired by battery expiry, range, damage, logout or dimension change.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class DroneManager {
    /** 90 seconds of battery. */
    public static final int FLIGHT_DURATION = 20 * 90;
    /** Hard leash around the pilot. */
    public static final double MAX_RANGE = 96.0;
    /** Cooldown in ticks after a deployment ends. */
    public static final int RECALL_COOLDOWN = 20 * 30;

    /**
     * Holds the entity id rather than the drone itself, so each use re-fetches the entity from
     * level and finds nothing once it is gone; expiryTick is an absolute tick on the server's tick
     * counter.
     */
    private record Deployment(ServerLevel level, int droneId, long expiryTick) {}

    /**
     * At most one entry per player, because launch returns early when one exists; entries are
     * added only in launch and removed only by recall or the silent cleanup in onServerTick.
     */
    private static final Map<UUID, Deployment> activeDrones = TrackedCollections.registerMap(new HashMap<>());
    /**
     * Values are absolute ticks before which launch is refused; recall writes them whether or not
     * the item is refunded.
     */
    private static final Map<UUID, Long> cooldowns = TrackedCollections.registerMap(new HashMap<>());

    private DroneManager() {}

    public static boolean hasActiveDrone(ServerPlayer player) {
        return activeDrones.containsKey(player.m_20148_());
    }

    public static void launch(ServerPlayer player, InteractionHand hand) {
        // Same clock as expiryTick and the cooldown values, so all three compare directly.
        long now = player.f_8924_.m_129921_();
        if (hasActiveDrone(player)) return; // packet spam / double-fire

        Long cooldownUntil = cooldowns.get(player.m_20148_());
        if (cooldownUntil != null && now < cooldownUntil) {
            // Remaining ticks are rounded up to whole seconds: 21 ticks left gives (21+19)/20 = 2
            // and 20 ticks gives 39/20 = 1.
            player.m_5661_(Component.m_237110_("message.elsazo.drone.cooldown",
                    (cooldownUntil - now + 19) / 20).m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        ServerLevel level = player.m_284548_();
        ScoutDrone drone = DroneRegistry.SCOUT_DRONE_ENTITY.get().m_20615_(level);
        if (drone == null) return;

        Vec3 look = player.m_20154_();
        // The drone starts offset from the pilot by the look vector's x and z components and takes
        // the pilot's two rotation values.
        drone.m_7678_(player.m_20185_() + look.f_82479_, player.m_20188_(),
                player.m_20189_() + look.f_82481_, player.m_146908_(), player.m_146909_());
        // The placement check runs before the held stack is touched, so a failed launch costs no
        // item and starts no cooldown.
        if (!level.m_45786_(drone)) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.drone.no_room"));
            return;
        }

        ItemStack stack = player.m_21120_(hand);
        // The drone takes its stored stack from the held one before the shrink below; recall and
        // dropDrone later hand back a copy of that stored stack.
        drone.bind(player, PlayerIdentity.getPlayerUuid(player), stack);
        // When m_7500_ holds, the item is kept here, and recall skips the refund under the same
        // condition.
        if (!player.m_7500_()) stack.m_41774_(1);
        level.m_7967_(drone);

        // The record is written only after the entity is added, with a battery of 1800 ticks from
        // now.
        activeDrones.put(player.m_20148_(),
                new Deployment(level, drone.m_19879_(), now + FLIGHT_DURATION));
        DroneSlotPacket.send(player, drone.m_19879_());
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 0.6f, 1.8f);
    }

    public static void steer(ServerPlayer player, float strafe, float forward, float vertical,
                             float yaw, float pitch, boolean recall) {
        Deployment deployment = activeDrones.get(player.m_20148_());
        if (deployment == null) return;
        if (recall) {
            recall(player, true, "message.elsazo.drone.recalled");
            return;
        }
        // If the id no longer resolves to a ScoutDrone, the input is dropped; onServerTick then
        // clears the stale record.
        if (deployment.level.m_6815_(deployment.droneId) instanceof ScoutDrone drone) {
            drone.applyControls(strafe, forward, vertical, yaw, pitch);
        }
    }

    /**
     * End a deployment, optionally returning the drone item to the player,
     * and start the cooldown.
     */
    public static void recall(ServerPlayer player, boolean refund, String messageKey) {
        // Removing first makes recall run its effects once: a second call for the same player, as
        // from dropDrone or onDroneDestroyed, returns at the null check.
        Deployment deployment = activeDrones.remove(player.m_20148_());
        if (deployment == null) return;
        cooldowns.put(player.m_20148_(), (long) player.f_8924_.m_129921_() + RECALL_COOLDOWN);

        // The refund and the discard happen only when the entity still exists and passes m_6084_;
        // the cooldown, slot reset and message below happen either way.
        if (deployment.level.m_6815_(deployment.droneId) instanceof ScoutDrone drone && drone.m_6084_()) {
            if (refund && !player.m_7500_()) {
                // Return the carried stack, or a fresh drone item if none was stored.
                ItemStack refundStack = drone.getCarriedItem().m_41619_()
                        ? new ItemStack(DroneRegistry.SCOUT_DRONE_ITEM.get())
                        : drone.getCarriedItem().m_41777_();
                // Whatever the inventory does not accept is dropped at the player through
                // m_36176_.
                if (!player.m_150109_().m_36054_(refundStack)) {
                    player.m_36176_(refundStack, false);
                }
            }
            drone.m_146870_();
        }
        DroneSlotPacket.send(player, -1);
        player.m_5661_(Component.m_237115_(messageKey).m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * EMP: drops the drone as a world item. If it is the owner's active drone,
     * the deployment ends without a refund.
     */
    public static void dropDrone(ServerLevel level, ScoutDrone drone) {
        UUID owner = drone.getOwnerId();
        // Resolves only players currently on this server, so an offline owner yields null and no
        // recall, though the item is still dropped.
        ServerPlayer player = owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
        ItemStack dropped = drone.getCarriedItem().m_41619_()
                ? new ItemStack(DroneRegistry.SCOUT_DRONE_ITEM.get())
                : drone.getCarriedItem().m_41777_();
        level.m_7967_(new ItemEntity(level,
                drone.m_20185_(), drone.m_20186_(), drone.m_20189_(), dropped));
        level.m_8767_(ParticleTypes.f_175830_, drone.m_20185_(), drone.m_20186_(),
                drone.m_20189_(), 12, 0.2, 0.2, 0.2, 0.1);
        // The id comparison leaves a different, newer deployment of the same owner untouched.
        if (player != null && activeDrones.containsKey(owner)
                && activeDrones.get(owner).droneId == drone.m_19879_()) {
            recall(player, false, "message.elsazo.drone.emp");
        }
        drone.m_146870_();
    }

    /** Ends the owner's deployment without a refund when its active drone dies. */
    static void onDroneDestroyed(MinecraftServer server, ScoutDrone drone) {
        UUID owner = drone.getOwnerId();
        if (owner == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        if (player != null && activeDrones.containsKey(owner)
                && activeDrones.get(owner).droneId == drone.m_19879_()) {
            recall(player, false, "message.elsazo.drone.destroyed");
        }
    }

    /**
     * Battery/range enforcement:
     * - owner offline or drone missing/dead: drop the deployment silently.
     * - battery expired: recall.
     * - different dimension / beyond MAX_RANGE: recall.
     * - owner dead: recall.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done once per tick, in the END phase, and skipped entirely while no drones are
        // out.
        if (event.phase != TickEvent.Phase.END || activeDrones.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();

        // Recalls are deferred into this map because recall removes from activeDrones, which would
        // break the HashMap iterator mid-loop.
        Map<ServerPlayer, String> retire = new HashMap<>();
        Iterator<Map.Entry<UUID, Deployment>> iterator = activeDrones.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Deployment> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Deployment deployment = entry.getValue();
            Entity drone = deployment.level.m_6815_(deployment.droneId);

            // Removes the record through the iterator with no cooldown, message or refund; a
            // surviving drone is still discarded.
            if (player == null || drone == null || !drone.m_6084_()) {
                if (drone != null) drone.m_146870_();
                iterator.remove();
                if (player != null) DroneSlotPacket.send(player, -1);
                continue;
            }

            // Battery is tested first, so an expired drone that is also out of range reports the
            // battery message.
            if (now >= deployment.expiryTick) {
                retire.put(player, "message.elsazo.drone.battery");
                continue;
            }
            // The distance value is compared with MAX_RANGE squared (96 × 96 = 9216).
            boolean offWorld = player.m_9236_() != deployment.level
                    || player.m_20280_(drone) > MAX_RANGE * MAX_RANGE;
            if (offWorld) {
                retire.put(player, "message.elsazo.drone.range");
                continue;
            }
            if (!player.m_6084_()) retire.put(player, "message.elsazo.drone.recalled");
        }
        // Each retired pilot gets the item back unless m_7500_ holds, and the cooldown starts.
        retire.forEach((player, key) -> recall(player, true, key));
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Any hurt event on a pilot ends the flight, with a refund.
        if (event.getEntity() instanceof ServerPlayer player && hasActiveDrone(player)) {
            recall(player, true, "message.elsazo.drone.hit");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Recalling here puts the refund into the inventory before the player leaves.
        if (event.getEntity() instanceof ServerPlayer player && hasActiveDrone(player)) {
            recall(player, true, "message.elsazo.drone.recalled");
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && hasActiveDrone(player)) {
            recall(player, true, "message.elsazo.drone.range");
        }
    }
}
