package dev.elsazo.drone;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.TransientState;
import dev.elsazo.data.Identity;
import dev.elsazo.network.DroneLinkPacket;

import java.util.HashMap;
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
 * Drone flights. A flight lasts at most {@link #BATTERY} ticks and ends on
 * recall, empty battery, leaving the {@link #RANGE}, the pilot being hurt,
 * dying, logging out or changing dimension. Every end starts a
 * {@link #COOLDOWN} before the next launch.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class DroneService {
    /** Ticks of flight per scout: 90 seconds. */
    public static final int BATTERY = 20 * 90;

    /** Leash around the pilot, in blocks. */
    public static final double RANGE = 96;

    /** Ticks before a new flight: 30 seconds. */
    public static final int COOLDOWN = 20 * 30;

    /**
     * Stores the entity id and level rather than the entity; every use looks the drone up again,
     * and a null result means it is gone or unloaded.
     */
    private record Flight(ServerLevel level, int droneId, long endsAt) {
    }

    /**
     * Keyed by the player's UUID, so a player has at most one flight at a time.
     */
    private static final Map<UUID, Flight> FLIGHTS = TransientState.track(new HashMap<>());

    /**
     * Absolute server tick at which the next launch is allowed; entries are overwritten on each
     * end and never removed.
     */
    private static final Map<UUID, Long> READY_AT = TransientState.track(new HashMap<>());

    private DroneService() {
    }

    public static boolean flying(ServerPlayer p) {
        return FLIGHTS.containsKey(p.m_20148_());
    }

    /**
     * Right-click to fly: spawn a drone at eye level in front of the player
     * and consume the drone item from the hand.
     */
    public static void launch(ServerPlayer p, InteractionHand hand) {
        // Same clock as Flight.endsAt and READY_AT, so comparisons are in server ticks.
        long now = p.f_8924_.m_129921_();
        if (flying(p)) {
            return; // a second click mid-flight is a no-op
        }
        Long ready = READY_AT.get(p.m_20148_());
        if (ready != null && now < ready) {
            // Rounds up to whole seconds: 21 ticks left shows 2, 20 shows 1, 1 shows 1.
            p.m_5661_(Component.m_237110_(
                            "message.elsazo.drone.cooldown",
                            (ready - now + 19) / 20)
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        ServerLevel level = p.m_284548_();
        // Nothing has been consumed yet, so bailing out here costs the player nothing.
        DroneEntity drone = DroneRegistry.DRONE.get().m_20615_(level);
        if (drone == null) {
            return;
        }
        Vec3 look = p.m_20154_();
        // One block ahead along the horizontal part of the look vector, at eye height; the look's
        // vertical part is ignored.
        drone.m_7678_(p.m_20185_() + look.f_82479_, p.m_20188_(), p.m_20189_() + look.f_82481_,
                p.m_146908_(), p.m_146909_());
        // No room for the ~0.6-wide hitbox (flush wall, low ceiling): abort
        // before the item is consumed.
        if (!level.m_45786_(drone)) {
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.drone.no_room"));
            return;
        }
        ItemStack stack = p.m_21120_(hand);
        // The drone reads the hand stack before it is shrunk; reversing these would let a last
        // single item reach the drone already emptied.
        drone.launch(p, Identity.uuid(p), stack);
        // The drone IS the item now: consume it (creative keeps its stack).
        if (!p.m_7500_()) {
            stack.m_41774_(1);
        }
        level.m_7967_(drone);
        // endsAt is now + BATTERY, i.e. 1800 ticks from launch.
        FLIGHTS.put(p.m_20148_(), new Flight(level, drone.m_19879_(), now + BATTERY));
        // The client is linked to this entity id; -1 unlinks it.
        DroneLinkPacket.send(p, drone.m_19879_());
        level.m_5594_(null, p.m_20183_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS, 0.6F, 1.8F);
    }

    /** One steering frame from the client; {@code recall} ends the flight. */
    public static void steer(ServerPlayer p, float forward, float strafe,
                             float up, float yaw, float pitch, boolean recall) {
        Flight f = FLIGHTS.get(p.m_20148_());
        if (f == null) {
            return; // stale packet after the flight ended
        }
        if (recall) {
            end(p, true, "message.elsazo.drone.recalled");
            return;
        }
        // If the drone is unloaded the frame is dropped; the server tick cleans up the flight.
        if (f.level.m_6815_(f.droneId) instanceof DroneEntity d) {
            d.steer(forward, strafe, up, yaw, pitch);
        }
    }

    /**
     * Ends the flight: start the cooldown, give back the drone's item when
     * {@code returnItem} is set (not to creative pilots), remove the drone,
     * unlink the client and tell the pilot why.
     */
    public static void end(ServerPlayer p, boolean returnItem, String messageKey) {
        // Removing first makes end() safe to call twice: a second call returns early, with no
        // extra cooldown or item.
        Flight f = FLIGHTS.remove(p.m_20148_());
        if (f == null) {
            return;
        }
        // The cooldown starts on every end, even when the drone can no longer be found.
        READY_AT.put(p.m_20148_(), p.f_8924_.m_129921_() + COOLDOWN);
        Entity e = f.level.m_6815_(f.droneId);
        // An item comes back only from a live drone, so a dead or knocked-out one cannot also
        // refund its item.
        if (e instanceof DroneEntity d && d.m_6084_()) {
            if (returnItem && !p.m_7500_()) {
                ItemStack back = d.itemStack().m_41619_()
                        ? new ItemStack(DroneRegistry.SCOUT_DRONE.get())
                        : d.itemStack().m_41777_();
                // If the inventory has no room, the item is dropped at the player instead.
                if (!p.m_150109_().m_36054_(back)) {
                    p.m_36176_(back, false);
                }
            }
            d.m_146870_();
        }
        DroneLinkPacket.send(p, -1);
        p.m_5661_(Component.m_237115_(messageKey)
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * Knocks a drone out: drops its item where it was, ends the pilot's
     * flight without returning the item if this is their current drone, and
     * removes the drone.
     */
    public static void knockOut(ServerLevel level, DroneEntity d) {
        UUID pilot = d.pilot();
        ServerPlayer p = pilot == null ? null
                : level.m_7654_().m_6846_().m_11259_(pilot);
        // The item is dropped where the drone was, whether or not the pilot is online.
        ItemStack item = d.itemStack().m_41619_()
                ? new ItemStack(DroneRegistry.SCOUT_DRONE.get())
                : d.itemStack().m_41777_();
        level.m_7967_(new ItemEntity(
                level, d.m_20185_(), d.m_20186_(), d.m_20189_(), item));
        level.m_8767_(ParticleTypes.f_175830_, d.m_20185_(), d.m_20186_(),
                d.m_20189_(), 12, 0.2, 0.2, 0.2, 0.1);
        // Matching the id keeps a stale drone from an earlier flight from ending the pilot's newer
        // flight.
        if (p != null && FLIGHTS.containsKey(pilot)
                && FLIGHTS.get(pilot).droneId == d.m_19879_()) {
            // returnItem is false because the item was already dropped above.
            end(p, false, "message.elsazo.drone.emp");
        }
        // Also removes drones whose pilot is offline or that no longer belong to a flight.
        d.m_146870_();
    }

    /** Drone destruction hook (called from {@link DroneEntity#m_6667_}). */
    static void destroyed(MinecraftServer server, DroneEntity d) {
        UUID pilot = d.pilot();
        if (pilot == null) {
            return;
        }
        ServerPlayer p = server.m_6846_().m_11259_(pilot);
        if (p != null && FLIGHTS.containsKey(pilot)
                && FLIGHTS.get(pilot).droneId == d.m_19879_()) {
            end(p, false, "message.elsazo.drone.destroyed");
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick in the END phase; with no flights there is nothing to check.
        if (event.phase != TickEvent.Phase.END || FLIGHTS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // end() removes from FLIGHTS, so endings are collected and applied after the loop.
        Map<ServerPlayer, String> ending = new HashMap<>();
        var it = FLIGHTS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            Flight f = e.getValue();
            Entity d = f.level.m_6815_(f.droneId);
            // Pilot offline or drone missing or dead: cleaned up silently, with no cooldown, no
            // item and no message.
            if (p == null || d == null || !d.m_6084_()) {
                if (d != null) {
                    d.m_146870_(); // don't orphan a drone
                }
                it.remove();
                if (p != null) {
                    DroneLinkPacket.send(p, -1);
                }
                continue;
            }
            // Order sets the reason: an empty battery wins over range, and range wins over a dead
            // pilot.
            if (now >= f.endsAt) {
                ending.put(p, "message.elsazo.drone.battery");
            } else if (p.m_9236_() != f.level || p.m_20280_(d) > RANGE * RANGE) {
                ending.put(p, "message.elsazo.drone.range");
            } else if (!p.m_6084_()) {
                ending.put(p, "message.elsazo.drone.recalled");
            }
        }
        // end() mutates FLIGHTS: apply once iteration is done.
        ending.forEach((p, why) -> end(p, true, why));
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Any hurt event on a flying pilot ends the flight, with the item returned.
        if (event.getEntity() instanceof ServerPlayer p && flying(p)) {
            end(p, true, "message.elsazo.drone.hit");
        }
    }

    /** A disconnecting pilot's flight ends as a recall. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && flying(p)) {
            end(p, true, "message.elsazo.drone.recalled");
        }
    }

    /** Changing dimension ends the flight as out of range. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && flying(p)) {
            end(p, true, "message.elsazo.drone.range");
        }
    }
}
