/*
 * Static handlers on the Forge event bus carry out the server-side rules. At the end of each
 * server tick, the registry clock advances and the zone, alarm and ward services run, along with
 * every open EMC chest menu. Every 20 ticks, stolen books expire and coreless EMC is clamped.
 * Block-break and explosion handlers keep CoreBlock and EmcChestBlock blocks in place, except for
 * the cleaning-mode wipe path. Soul-bound stacks are taken out of a dying player's drops, stashed
 * in the registry under player.m_20148_(), and handed back by the respawn handler.
 */
package dev.elsazo.event;

import dev.elsazo.book.BookService;
import dev.elsazo.core.AlarmService;
import dev.elsazo.core.ZoneWatch;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.projecte.KnowledgeSync;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side rules: per-tick services, unbreakable cores and chests,
 * and soul-bound items on death.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ServerEvents {
    /**
     * The constructor is private because the class holds only static handlers and is never
     * instantiated.
     */
    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires for both START and END, so filtering on END makes this body run
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        EmcRegistry registry = EmcRegistry.get(server);
        // The clock advances first, so every service below receives the same, already-advanced
        // now() value.
        registry.advanceTick();
        KnowledgeSync.drainQueue(server);
        ZoneWatch.tick(server, registry.now());
        AlarmService.tick(server, registry.now());
        dev.elsazo.core.WardService.tick(server, registry.now());
        // tick every open EMC chest menu
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.f_36096_ instanceof dev.elsazo.chest.EmcChestMenu menu)
                menu.serverTick(p);
        }
        // For example, at now() = 40 the book expiry, the clamp and the LearnGate push all run; at
        // 20 only the expiry and the clamp run; at 30 nothing here runs.
        if (registry.now() % 20L == 0L) {
            BookService.expireStolen(server, registry);
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                KnowledgeSync.clampCorelessEmc(p, registry);
                // re-push the learn gate state every 40 ticks
                if (registry.now() % 40L == 0L) {
                    dev.elsazo.projecte.LearnGate.push(p);
                }
            }
        }
    }

    /**
     * HIGHEST priority lets this handler cancel the break before lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        BlockState state = event.getState();
        // Breaks by anything other than a ServerPlayer pass through untouched.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        if (state.m_60734_() instanceof dev.elsazo.core.CoreBlock) {
            if (dev.elsazo.admin.CleaningMode.isCleaningActive(player)) {
                // Cleaning mode: sneak-breaking a zone's core wipes the
                // zone; the break itself is canceled
                CoreRecord rec = EmcRegistry.get(player.f_8924_)
                        .zoneContaining(player.m_9236_().m_46472_(),
                                event.getPos());
                // When m_6144_() is false, the player gets the core_sneak hint and the core stays
                // in place.
                if (!player.m_6144_()) {
                    player.m_5661_(Component.m_237115_(
                            "message.elsazo.cleaning.core_sneak"), true);
                    event.setCanceled(true);
                } else if (rec != null && rec.pos.equals(event.getPos())) {
                    event.setCanceled(true);
                    dev.elsazo.core.CoreService.wipe(player.f_8924_, rec,
                            "cleaning mode by " + player.m_36316_().getName());
                }
                // Returning here means cleaning-mode players never get the generic unbreakable
                // message.
                return;
            }
            player.m_5661_(Component.m_237115_("message.elsazo.core.unbreakable"), true);
            event.setCanceled(true);
        } else if (state.m_60734_() instanceof dev.elsazo.chest.EmcChestBlock) {
            player.m_5661_(Component.m_237115_("message.elsazo.chest.use_tool"), true);
            event.setCanceled(true);
        }
    }

    /** Explosions never destroy cores or chests. */
    @SubscribeEvent
    public static void onExplosion(net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
        // The affected-block list is filtered in place, so the rest of the explosion still happens
        // and only cores and chests survive.
        event.getAffectedBlocks().removeIf(pos -> {
            BlockState s = event.getLevel().m_8055_(pos);
            return s.m_60734_() instanceof dev.elsazo.core.CoreBlock
                    || s.m_60734_() instanceof dev.elsazo.chest.EmcChestBlock;
        });
    }

    /** Lets the book service react to a player's death. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BookService.onHolderDeath(player);
        }
    }

    /** Cores and chests are soul-bound: never drop, re-granted on respawn. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        EmcRegistry registry = EmcRegistry.get(player.f_8924_);
        // Each soul-bound stack is removed from the drops, and the m_41777_() result is stashed so
        // it can be restored after respawn.
        event.getDrops().removeIf(drop -> {
            ItemStack stack = drop.m_32055_();
            if (soulbound(stack)) {
                registry.stashForRespawn(player.m_20148_(), stack.m_41777_());
                return true;
            }
            return false;
        });
    }

    /**
     * Only stacks whose item is a CoreBlockItem or a PackedChestItem count as soul-bound; every
     * other item drops normally.
     */
    public static boolean soulbound(ItemStack stack) {
        return stack.m_41720_() instanceof dev.elsazo.core.CoreBlockItem
                || stack.m_41720_() instanceof dev.elsazo.chest.PackedChestItem;
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (ItemStack stack : EmcRegistry.get(player.f_8924_)
                .takeRespawnStash(player.m_20148_())) {
            // Each stashed stack is given to the new player's inventory through m_150079_.
            player.m_150109_().m_150079_(stack);
        }
    }
}
