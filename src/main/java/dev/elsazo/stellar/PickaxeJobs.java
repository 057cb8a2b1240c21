/*
 * Spreads multi-block pickaxe breaks over server ticks: add queues a Job per player, and each tick
 * end gives every player's queue a break budget spent on its first job until the job's positions
 * or the budget run out. Each position passes several checks before reaching
 * PickaxeDrops.breakBlock, while the player's UUID sits in StellarPickaxeItem.BREAKING and the
 * job's undo hit is current only during run. Finished jobs are closed with PickaxeUndo.finish; a
 * logout drops that player's whole queue.
 */
package dev.elsazo.stellar;

import dev.elsazo.core.TransientState;
import dev.elsazo.core.WardService;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class PickaxeJobs {
    /**
     * Mutable limits on breaks per player per tick and on the shared total; onServerTick combines
     * them.
     */
    public static int PER_PLAYER = 500;
    public static int GLOBAL = 4000;

    private static final double MAX_DIST_SQR = 96.0 * 96.0;

    static final class Job {
        final ServerPlayer player;
        final ServerLevel level;
        final ItemStack pick;
        final BlockPos origin;
        final ArrayDeque<BlockPos> todo;
        final boolean full;
        final boolean mining;
        final PickaxeUndo.Hit hit;

        Job(ServerPlayer player, ServerLevel level, ItemStack pick, BlockPos origin, List<BlockPos> todo,
            boolean full, boolean mining, PickaxeUndo.Hit hit) {
            this.player = player;
            this.level = level;
            this.pick = pick;
            this.origin = origin;
            this.todo = new ArrayDeque<>(todo);
            this.full = full;
            this.mining = mining;
            this.hit = hit;
        }
    }

    private static final Map<UUID, ArrayDeque<Job>> JOBS = TransientState.track(new LinkedHashMap<>());

    private PickaxeJobs() { }

    static void add(Job job) {
        JOBS.computeIfAbsent(job.player.m_20148_(), k -> new ArrayDeque<>()).addLast(job);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) {
            return;
        }
        // Each queue gets GLOBAL split evenly, capped at PER_PLAYER and at least 32: with
        // defaults, 4 players get 500 each, 20 get 200, and 200 get 32, which totals 6400, above
        // GLOBAL.
        int each = Math.max(32, Math.min(PER_PLAYER, GLOBAL / JOBS.size()));
        var it = JOBS.values().iterator();
        while (it.hasNext()) {
            var queue = it.next();
            int budget = each;
            while (budget > 0 && !queue.isEmpty()) {
                var job = queue.peekFirst();
                budget = run(job, budget);
                if (job.todo.isEmpty()) {
                    queue.removeFirst();
                    PickaxeUndo.finish(job.player, job.hit);
                } else {
                    // An unfinished job holds the queue, so later jobs wait for the next tick.
                    break;
                }
            }
            if (queue.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the budget left; only real breaks spend budget, while skipped positions use checks,
     * capped at four times the budget, so a job full of unbreakable positions still gives way.
     */
    private static int run(Job job, int budget) {
        var p = job.player;
        // The job is dropped once the player leaves, switches tools or wanders too far away.
        if (p.m_213877_() || p.m_9236_() != job.level || p.m_21205_() != job.pick
                || p.m_20238_(job.origin.m_252807_()) > MAX_DIST_SQR) {
            job.todo.clear();
            return budget;
        }
        int checks = budget * 4;
        StellarPickaxeItem.BREAKING.add(p.m_20148_());
        PickaxeUndo.use(job.hit);
        try {
            while (budget > 0 && checks-- > 0 && !job.todo.isEmpty()) {
                var pos = job.todo.pollFirst();
                var s = job.level.m_8055_(pos);
                if (!StellarPickaxeItem.breakable(job.level, pos, s, job.pick)) {
                    continue;
                }
                // Full jobs break only inside the player's own zone, mining jobs skip this filter,
                // and all others need PickaxeRules.mineable.
                if (job.full ? !PickaxeRules.inOwnZone(p, pos)
                        : job.mining ? false : !PickaxeRules.mineable(s)) {
                    continue;
                }
                if (!WardService.mayBreak(p, pos)) {
                    continue;
                }
                PickaxeDrops.breakBlock(p, job.level, pos, job.pick);
                budget--;
            }
        } finally {
            // Both markers are cleared even if a break throws, so later breaks outside jobs are
            // not affected.
            StellarPickaxeItem.BREAKING.remove(p.m_20148_());
            PickaxeUndo.use(null);
        }
        return budget;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Queued jobs of a leaving player are dropped without PickaxeUndo.finish.
        JOBS.remove(event.getEntity().m_20148_());
    }
}
