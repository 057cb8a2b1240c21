/*
 * Keeps a per-owner history of ward and guard events as saved world data, written through the
 * static log method and read back through getEvents. Each owner's deque runs oldest to newest
 * because log always appends with the current time, which lets prune drop from the head. A server
 * tick handler adds NEAR and INSIDE entries every 20 ticks, and log throttles those and GUARD_SHOT
 * per owner, type and subject. Saving prunes again and drops owners with no events left; loading
 * rebuilds the deques in saved order.
 */
package dev.elsazo.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.elsazo.bounty.BountyManager;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.guild.GuildFeatures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bounded per-owner event log: sieges, ward hits and breaches, guards downed or shot at,
 * scans, plus intrusion alerts for players spotted near a ward or inside its perimeter.
 *
 * The log survives restarts but is pruned to a retention window and a size cap on read and
 * write, so it stays compact.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public class RaidLog extends SavedData {
    private static final String DATA_NAME = "elsazo_raidlog";

    public static long retentionMillis = 7L * 86_400_000L; // 7 days
    public static int maxEventsPerOwner = 3000;

    public enum EventType {
        SIEGE, HIT, BREACH, NEAR, INSIDE, GUARD_DOWN, GUARD_SHOT, SCAN
    }

    public record RaidEvent(long time, EventType type, String subject, String detail,
                            int x, int y, int z) {
    }

    /**
     * Each deque holds the oldest event at the head; prune relies on this order to stop at the
     * first event still inside the window.
     */
    private final Map<UUID, Deque<RaidEvent>> logsByOwner = new HashMap<>();

    public static RaidLog get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(RaidLog::load, RaidLog::new, DATA_NAME);
    }

    /** Newest-first view of an owner's retained events. */
    public List<RaidEvent> getEvents(UUID ownerId) {
        Deque<RaidEvent> queue = logsByOwner.get(ownerId);
        if (queue == null) {
            return List.of();
        }
        // Pruning here removes expired or excess events from the stored deque itself, not only
        // from the returned copy.
        prune(queue, System.currentTimeMillis());
        // Copying before reversing leaves the stored deque oldest-first; an owner with no deque
        // gets an empty immutable list instead.
        List<RaidEvent> out = new ArrayList<>(queue);
        Collections.reverse(out);
        return out;
    }

    /**
     * Drops events from the head while the oldest is older than retentionMillis or the deque holds
     * more than maxEventsPerOwner; with the cap at 3000, appending a 3001st event removes exactly
     * one, the oldest. An empty deque ends the loop at once.
     */
    private static void prune(Deque<RaidEvent> queue, long now) {
        while (!queue.isEmpty()
                && (now - queue.peekFirst().time() > retentionMillis || queue.size() > maxEventsPerOwner)) {
            queue.pollFirst();
        }
    }

    /** Anti-spam for the high-frequency surveillance events (proximity, guard warnings). */
    private static final Map<String, Long> lastLogTimes = new HashMap<>();

    public static void log(MinecraftServer server, UUID ownerId, EventType type, String subject,
                           String detail, @Nullable BlockPos pos) {
        long now = System.currentTimeMillis();
        // NEAR and INSIDE wait 300,000 ms (five minutes), GUARD_SHOT 60,000 ms, and every other
        // type has no cooldown and is always recorded.
        long cooldown = (type == EventType.NEAR || type == EventType.INSIDE) ? 300_000L
                : type == EventType.GUARD_SHOT ? 60_000L : 0L;
        if (cooldown > 0L) {
            // The key ties the cooldown to owner, type and subject string, so two intruders are
            // throttled separately; a NEAR entry logged at 0 ms blocks the same one at 200,000 ms
            // but not at 300,000 ms.
            String key = ownerId + "|" + type + "|" + subject;
            Long last = lastLogTimes.get(key);
            if (last != null && now - last < cooldown) {
                return;
            }
            lastLogTimes.put(key, now);
            // Once more than 20,000 keys pile up the whole map is emptied, which resets every
            // cooldown at once.
            if (lastLogTimes.size() > 20_000) {
                lastLogTimes.clear();
            }
        }
        RaidLog log = get(server);
        Deque<RaidEvent> queue = log.logsByOwner.computeIfAbsent(ownerId, id -> new ArrayDeque<>());
        queue.addLast(new RaidEvent(now, type, subject, detail,
                pos == null ? 0 : pos.m_123341_(), pos == null ? 0 : pos.m_123342_(),
                pos == null ? 0 : pos.m_123343_()));
        // Pruning after the append keeps the deque within the cap and the retention window.
        prune(queue, now);
        log.m_77762_();
    }

    /** Throttled presence scan: players near or inside protected bases become log entries. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and only on ticks whose count divides by 20, so the scan
        // happens once every 20 ticks.
        if (event.phase != TickEvent.Phase.END || (event.getServer().m_129921_() % 20) != 0) {
            return;
        }
        MinecraftServer server = event.getServer();
        ZoneManager zones = ZoneManager.get(server);
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) {
            return;
        }
        double alertRadiusSqr = alertRadius * alertRadius;
        for (ZoneState zone : zones.allZones()) {
            if (zone.wardTier <= 0) {
                continue;
            }
            for (ServerPlayer player : players) {
                if (!player.m_9236_().m_46472_().equals(zone.dimension) || player.m_5833_()) {
                    continue;
                }
                UUID id = PlayerIdentity.getPlayerUuid(player);
                // The owner, the zone's allies and players partnered with the owner through
                // BountyManager never produce entries.
                if (id.equals(zone.ownerId) || zone.getAlly(id) != null
                        || BountyManager.isPartnered(server, zone.ownerId, id)) {
                    continue;
                }
                double distance = WardGuard.distanceToWard(zone, player.m_20185_(), player.m_20189_());
                // A distance of zero or less counts as inside the ward and also calls the horn;
                // log's cooldown throttles the entry but not the horn call.
                if (distance <= 0.0) {
                    log(server, zone.ownerId, EventType.INSIDE, PlayerIdentity.displayName(server, id),
                            "", player.m_20183_());
                    GuildFeatures.blowHornOutside(server, zone, player);
                } else if (distance * distance <= alertRadiusSqr) {
                    log(server, zone.ownerId, EventType.NEAR, PlayerIdentity.displayName(server, id),
                            String.valueOf((int) Math.ceil(distance)), player.m_20183_());
                }
            }
        }
    }

    public static final double alertRadius = 5.0;

    /**
     * Each owner's deque is pruned before writing, and owners left empty are removed from the live
     * map through the iterator, not just left out of the output.
     */
    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag owners = new ListTag();
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Deque<RaidEvent>>> iterator = logsByOwner.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Deque<RaidEvent>> entry = iterator.next();
            prune(entry.getValue(), now);
            if (entry.getValue().isEmpty()) {
                iterator.remove();
                continue;
            }
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128362_("Owner", entry.getKey());
            ListTag events = new ListTag();
            for (RaidEvent event : entry.getValue()) {
                CompoundTag eventTag = new CompoundTag();
                eventTag.m_128356_("T", event.time());
                eventTag.m_128359_("K", event.type().name());
                eventTag.m_128359_("W", event.subject());
                eventTag.m_128359_("D", event.detail());
                // Coordinates go into one int array in x, y, z order, which load reads back by
                // index.
                eventTag.m_128385_("P", new int[] {event.x(), event.y(), event.z()});
                events.add(eventTag);
            }
            ownerTag.m_128365_("Log", events);
            owners.add(ownerTag);
        }
        tag.m_128365_("Bases", owners);
        return tag;
    }

    private static RaidLog load(CompoundTag tag) {
        RaidLog log = new RaidLog();
        // 10 is the compound tag type id
        for (Tag ownerTag : tag.m_128437_("Bases", 10)) {
            CompoundTag raw = (CompoundTag) ownerTag;
            Deque<RaidEvent> queue = new ArrayDeque<>();
            for (Tag eventTag : raw.m_128437_("Log", 10)) {
                CompoundTag eventData = (CompoundTag) eventTag;
                EventType type;
                // An event whose stored type name does not match an EventType constant is skipped
                // rather than failing the whole load.
                try {
                    type = EventType.valueOf(eventData.m_128461_("K"));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                // A short or missing coordinate array falls back to 0 for each absent element.
                int[] p = eventData.m_128465_("P");
                queue.addLast(new RaidEvent(eventData.m_128454_("T"), type, eventData.m_128461_("W"),
                        eventData.m_128461_("D"), p.length > 0 ? p[0] : 0,
                        p.length > 1 ? p[1] : 0, p.length > 2 ? p[2] : 0));
            }
            // Loaded deques are not pruned here; old or excess events are trimmed on the next
            // getEvents, log or save.
            log.logsByOwner.put(raw.m_128342_("Owner"), queue);
        }
        return log;
    }
}
