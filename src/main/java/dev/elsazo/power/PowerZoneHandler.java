/*
 * Enforces where, and how many, Starbloom generators and Stellar drillers a player may place, and
 * refuses ProjectE collectors and relays outright. Placement events check the placer's zone from
 * ZoneManager and the per-owner lists in PowerZoneStore, then append accepted placements. Break
 * events only call track, and stale entries are pruned by pruneEntries whenever a list is read.
 * Every 200 ticks a server pass trims each owner's list in byOwner to six in-zone entries and
 * breaks the overflow in the world.
 */
package dev.elsazo.power;

import dev.elsazo.bloom.StarbloomBlock;
import dev.elsazo.core.MenuSync;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.stellar.StellarBlock;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class PowerZoneHandler {

    /** ProjectE collector and relay block ids that may not be placed. */
    private static final Set<String> GENERATOR_IDS = Set.of(
            "collector_mk1", "collector_mk2", "collector_mk3",
            "relay_mk1", "relay_mk2", "relay_mk3");

    private PowerZoneHandler() {}

    /**
     * Matches only ids in the projecte namespace whose path is in GENERATOR_IDS; a block with no
     * registry key never matches.
     */
    private static boolean isPowerBlock(Block block) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return id != null && id.m_135827_().equals("projecte") && GENERATOR_IDS.contains(id.m_135815_());
    }

    /** Returns {flowers in zone, flower limit, drillers in zone, driller limit}. */
    public static int[] getZoneStats(MinecraftServer server, UUID uuid) {
        PowerZoneStore store = PowerZoneStore.of(server);
        // Prune stale and duplicate entries before counting.
        pruneEntries(server, store.flowers(uuid), true);
        pruneEntries(server, store.drillers(uuid), false);
        // Pruning both lists and calling m_77762_ happen on every call, even when nothing was
        // removed, so reading stats can change the stored lists.
        store.m_77762_();
        ZoneState zone = ZoneManager.get(server).getZone(uuid);
        // With no zone no placement can count, so the result is zeros, with the fixed flower limit
        // of 6 and a driller limit of 0.
        if (zone == null) return new int[]{0, 6, 0, 0};
        // Only entries inside the current zone are counted; entries recorded outside it stay in
        // the store but are not reported.
        return new int[]{
                countOwned(store.flowers(uuid), zone),
                6,
                countOwned(store.drillers(uuid), zone),
                PowerZoneStore.drillerLimit(zone.zoneSize)
        };
    }

    public static boolean isGeneratorState(BlockState state) {
        return state.m_60734_() instanceof StarbloomBlock;
    }

    private static boolean isDrillerState(BlockState state) {
        return state.m_60734_() instanceof StellarBlock;
    }

    /**
     * LOW priority plus the isCanceled check leave alone any placement an earlier handler already
     * cancelled; non-player and client-side placements are ignored as well.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = event.getPlacedBlock();
        BlockPos pos = event.getPos();
        // Collectors and relays are refused before any zone lookup, so they cannot be placed
        // anywhere.
        if (isPowerBlock(state.m_60734_())) {
            rejectPlacement(event, player, "message.elsazo.power.no_generators");
            return;
        }

        boolean generator = isGeneratorState(state);
        boolean driller = isDrillerState(state);
        if (!generator && !driller) return;

        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        ZoneState zone = ZoneManager.get(player.f_8924_).getZone(uuid);
        // A generator or driller must be in the placer's own zone: same dimension and isWithinZone
        // true. Having no zone also rejects it.
        if (zone == null || !zone.dimension.equals(level.m_46472_()) || !zone.isWithinZone(pos)) {
            rejectPlacement(event, player, generator ? "message.elsazo.power.flower_zone" : "message.elsazo.power.driller_zone");
            return;
        }

        PowerZoneStore store = PowerZoneStore.of(player.f_8924_);
        // track runs for every in-zone generator or driller placement before the limit check, so
        // it also runs for placements rejected just below.
        store.track(level.m_46472_(), pos);
        List<PowerZoneStore.Placement> entries = generator ? store.flowers(uuid) : store.drillers(uuid);
        // Pruning before counting frees the slot of a broken or replaced block. Example: limit 6
        // with five live entries gives count 5, so the placement is kept and the message shows 6
        // of 6. A sixth live entry gives count 6 and a rejection with arguments 6 and 6.
        pruneEntries(player.f_8924_, entries, generator);
        int limit = generator ? 6 : PowerZoneStore.drillerLimit(zone.zoneSize);
        int count = countOwned(entries, zone);
        if (count >= limit) {
            rejectPlacement(event, player, generator ? "message.elsazo.power.flower_limit" : "message.elsazo.power.driller_limit", count, limit);
            return;
        }

        entries.add(new PowerZoneStore.Placement(level.m_46472_(), pos.m_7949_()));
        store.m_77762_();
        player.m_5661_(Component.m_237110_(generator
                        ? "message.elsazo.power.flower_count" : "message.elsazo.power.driller_count", count + 1, limit)
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * The event is cancelled first, then the error and a menu refresh go to the placer; args fill
     * the translation key.
     */
    private static void rejectPlacement(BlockEvent.EntityPlaceEvent event, ServerPlayer player, String key, Object... args) {
        event.setCanceled(true);
        MessageThrottle.sendError(player, Component.m_237110_(key, args));
        MenuSync.refreshMenu(player);
    }

    /** Counts only placements whose recorded level and position are inside `zone`. */
    public static int countOwned(List<PowerZoneStore.Placement> entries, ZoneState zone) {
        int count = 0;
        for (PowerZoneStore.Placement entry : entries) {
            if (zone.dimension.equals(entry.level()) && zone.isWithinZone(entry.pos())) count++;
        }
        return count;
    }

    /**
     * LOWEST priority with the isCanceled check passes to track only breaks that every other
     * handler let through. Entries are not removed here but by later pruning.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (isGeneratorState(event.getState()) || isDrillerState(event.getState())) {
            PowerZoneStore.of(level.m_7654_()).track(level.m_46472_(), event.getPos());
        }
    }

    /** Drop entries whose level is gone or whose loaded block no longer matches, then duplicates. */
    private static void pruneEntries(MinecraftServer server, List<PowerZoneStore.Placement> entries, boolean flower) {
        // An entry whose level lookup returns null is dropped. One whose m_46749_ check fails is
        // kept, because its block cannot be inspected. Otherwise it is dropped when the block is
        // no longer the kind selected by flower.
        entries.removeIf(entry -> {
            ServerLevel level = server.m_129880_(entry.level());
            if (level == null) return true;
            if (!level.m_46749_(entry.pos())) return false;
            BlockState state = level.m_8055_(entry.pos());
            return flower ? !isGeneratorState(state) : !isDrillerState(state);
        });
        // The second pass keys on the level id and the position's m_121878_ and keeps the first
        // occurrence, so two entries for one block collapse to one.
        HashSet<String> seen = new HashSet<>();
        entries.removeIf(e -> !seen.add(e.level().m_135782_() + "|" + e.pos().m_121878_()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server.m_129921_() % 200 != 0) return;

        PowerZoneStore store = PowerZoneStore.of(server);
        ZoneManager zones = ZoneManager.get(server);
        boolean dirty = false;

        for (Map.Entry<UUID, List<PowerZoneStore.Placement>> owned : store.byOwner.entrySet()) {
            ZoneState zone = zones.getZone(owned.getKey());
            List<PowerZoneStore.Placement> entries = owned.getValue();
            int before = entries.size();
            // Every owner's list is pruned as flowers here, so an entry whose loaded block is not
            // a StarbloomBlock is dropped.
            pruneEntries(server, entries, true);
            // Keep up to six in-zone entries; break the rest where their chunk is loaded.
            int kept = 0;
            for (Iterator<PowerZoneStore.Placement> it = entries.iterator(); it.hasNext(); ) {
                PowerZoneStore.Placement entry = it.next();
                boolean valid = zone != null && zone.dimension.equals(entry.level())
                        && zone.isWithinZone(entry.pos());
                // Example: with eight in-zone entries the first six are kept and the seventh and
                // eighth are broken; with no zone, every entry is invalid. An entry whose level is
                // missing or fails m_46749_ stays in the list and is retried on a later pass.
                if (!valid || kept >= 6) {
                    ServerLevel level = server.m_129880_(entry.level());
                    if (level != null && level.m_46749_(entry.pos())) {
                        level.m_46961_(entry.pos(), true);
                        it.remove();
                    }
                } else {
                    kept++;
                }
            }
            // Only a change in list size marks the pass dirty, so m_77762_ is called at most once
            // per pass.
            dirty |= entries.size() != before;
        }

        if (dirty) store.m_77762_();
    }
}
