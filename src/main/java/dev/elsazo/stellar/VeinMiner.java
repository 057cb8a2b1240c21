package dev.elsazo.stellar;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.elsazo.core.TrackedCollections;
import dev.elsazo.core.WardGuard;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs vein mining without freezing the server.
 *
 * <p>Queued veins are mined over several ticks: each tick every player's queue takes
 * its share of a shared budget, so many strikes from several players share the budget
 * instead of multiplying it.
 *
 * <p>Checks happen when a block is <em>taken</em>, not when its vein was queued, so a
 * block that changed in between is judged as it is now.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class VeinMiner {

    private VeinMiner() {}

    /** Blocks broken per player per tick. */
    public static int perPlayerCap = 500;

    /** Blocks broken per tick across all players. */
    public static int totalBudget = 4000;

    /** A job is dropped once its player is farther than this from its origin. */
    private static final double MAX_DISTANCE_SQ = 96.0 * 96.0;

    /**
     * One queued vein; its positions are mined in queue order.
     */
    static final class MineJob {
        final ServerPlayer player;
        final ServerLevel level;
        final ItemStack tool;
        final BlockPos origin;
        final ArrayDeque<BlockPos> pending;
        /** Each block is re-checked against the player's zone access. */
        final boolean byPlayerAccess;
        /** Without access checks, skip the mineable-block whitelist too. */
        final boolean skipStateCheck;
        /** Undo record the job's breaks join; pushed once the job drains. */
        final MiningUndo.UndoRecord callback;

        MineJob(ServerPlayer player, ServerLevel level, ItemStack tool, BlockPos origin,
                List<BlockPos> blocks, boolean byPlayerAccess, boolean skipStateCheck,
                MiningUndo.UndoRecord callback) {
            this.player = player;
            this.level = level;
            this.tool = tool;
            this.origin = origin;
            this.pending = new ArrayDeque<>(blocks);
            this.byPlayerAccess = byPlayerAccess;
            this.skipStateCheck = skipStateCheck;
            this.callback = callback;
        }
    }

    /** FIFO per player: one vein finishes before the next starts. */
    private static final Map<UUID, ArrayDeque<MineJob>> jobsByPlayer =
            TrackedCollections.registerMap(new LinkedHashMap<>());

    static void enqueue(MineJob job) {
        // LinkedHashMap keeps each player's position in the tick loop stable.
        jobsByPlayer.computeIfAbsent(job.player.m_20148_(), id -> new ArrayDeque<>()).addLast(job);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || jobsByPlayer.isEmpty()) {
            return;
        }

        // Each player's share of the total budget, capped per player, never below 32.
        int share = Math.max(32, Math.min(perPlayerCap, totalBudget / jobsByPlayer.size()));

        Iterator<Map.Entry<UUID, ArrayDeque<MineJob>>> entries = jobsByPlayer.entrySet().iterator();
        while (entries.hasNext()) {
            ArrayDeque<MineJob> queue = entries.next().getValue();

            int budget = share;
            while (budget > 0 && !queue.isEmpty()) {
                MineJob job = queue.peekFirst();
                // Budget left over from a finished job carries on to the player's next job in the
                // same tick.
                budget = mineBatch(job, budget);

                if (job.pending.isEmpty()) {
                    queue.removeFirst();
                    // Pushed also when mineBatch abandoned the job, so partial veins still get
                    // their undo record.
                    MiningUndo.pushRecord(job.player, job.callback);
                } else {
                    break;
                }
            }

            if (queue.isEmpty()) {
                // Removing empty queues keeps size() equal to the players with work, which the
                // share depends on.
                entries.remove();
            }
        }
    }

    /** Spends at most {@code budget} breaks on one job and returns what is left over. */
    private static int mineBatch(MineJob job, int budget) {
        ServerPlayer player = job.player;
        // Abandoned when the player is removed, changes level, holds a different stack instance,
        // or is over 96 blocks from the origin. The full budget is returned because nothing was
        // mined.
        if (player.m_213877_()
                || player.m_9236_() != job.level
                || player.m_21205_() != job.tool
                || player.m_20238_(job.origin.m_252807_()) > MAX_DISTANCE_SQ) {
            job.pending.clear();
            return budget;
        }

        // Rejected positions cost scans, not budget. A budget of 32 polls at most 128 positions.
        int scanLimit = budget * 4;

        // Held for the whole batch.
        StellarPickaxe.miningPlayers.add(player.m_20148_());
        // Every break in the batch joins the job's undo record; cleared in finally.
        MiningUndo.setActive(job.callback);
        try {
            while (budget > 0 && scanLimit-- > 0 && !job.pending.isEmpty()) {
                BlockPos pos = job.pending.pollFirst();

                BlockState state = job.level.m_8055_(pos);
                // Access-checked jobs test zone permission. Others fall back to the whitelist
                // unless skipStateCheck is set.
                if (!StellarPickaxe.isMineable(job.level, pos, state, job.tool)
                        || (job.byPlayerAccess ? !MiningRules.canMineAt(player, pos)
                        : !job.skipStateCheck && !MiningRules.isMineable(state))) {
                    continue;
                }
                // Ward recheck at the tick; skipped blocks are scans spent.
                if (!WardGuard.canBreakAt(player, pos)) {
                    continue;
                }

                OreDropHandler.captureBreak(player, job.level, pos, job.tool);
                --budget;
            }
        } finally {
            StellarPickaxe.miningPlayers.remove(player.m_20148_());
            MiningUndo.setActive((MiningUndo.UndoRecord) null);
        }
        return budget;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Queued jobs are dropped without pushing their undo records.
        jobsByPlayer.remove(event.getEntity().m_20148_());
    }
}
