/*
 * Server-side Forge listeners that run the mod's per-tick work and protect its core and chest
 * blocks and items. Each server tick ends by advancing the per-server ZoneManager, then calling
 * the other subsystems with that manager's clock value, so all of them see the same tick count.
 * Core and chest blocks are shielded from player breaking and from explosions. On a player's
 * death, protected stacks are taken out of the drops and stored in the ZoneManager under the
 * player's UUID. On respawn they are handed back, so onDrops must run before onRespawn for the
 * same player.
 */
package dev.elsazo.event;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.book.BookManager;
import dev.elsazo.chest.ChestBlock;
import dev.elsazo.chest.ChestMenu;
import dev.elsazo.chest.PackedChestItem;
import dev.elsazo.core.AlarmTracker;
import dev.elsazo.core.CoreActions;
import dev.elsazo.core.CoreBlock;
import dev.elsazo.core.CoreBlockItem;
import dev.elsazo.core.WardGuard;
import dev.elsazo.core.ZoneMapSync;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.projecte.LearnHelper;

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
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class ServerEventHandler {

    private ServerEventHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so everything below runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        ZoneManager zm = ZoneManager.get(server);
        // The zone manager is ticked before the other subsystems, so they all receive the now()
        // value it has just advanced.
        zm.tick();
        EmcKnowledgeManager.flushPending(server);
        ZoneMapSync.refreshViewers(server, zm.now());
        AlarmTracker.tick(server, zm.now());
        WardGuard.tickWardSystem(server, zm.now());
        // Update the chest menu of every player who has one open.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.f_36096_ instanceof ChestMenu cm) {
                cm.tick(p);
            }
        }
        // Once per second: book update and per-player refresh.
        if (zm.now() % 20 == 0) {
            BookManager.expireStolenBooks(server, zm);
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                EmcKnowledgeManager.settleStarEmc(p, zm);
                // Every two seconds.
                if (zm.now() % 40 == 0) {
                    LearnHelper.sendLearnStatus(p);
                }
            }
        }
    }

    /**
     * HIGHEST priority lets this listener cancel breaks before lower-priority listeners react to
     * them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        BlockState state = event.getState();
        // Breaks not made by a ServerPlayer pass through untouched.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (state.m_60734_() instanceof CoreBlock) {
            if (CleaningMode.isCleaningActive(player)) {
                ZoneManager zm = ZoneManager.get(player.f_8924_);
                ZoneState here = zm.getZoneAt(player.m_9236_().m_46472_(), event.getPos());
                // In cleaning mode, a core break without sneaking is cancelled with a hint
                // message.
                if (!player.m_6144_()) {
                    player.m_5661_(Component.m_237115_("message.elsazo.cleaning.core_sneak"),
                            true);
                    event.setCanceled(true);
                    return;
                }
                // Sneak-breaking a zone's own core in cleaning mode wipes that zone.
                if (here != null && here.pos.equals(event.getPos())) {
                    event.setCanceled(true);
                    CoreActions.wipeCore(player.f_8924_, here,
                            "cleaning mode by " + player.m_36316_().getName());
                }
                // When sneaking and the core is not the position of the zone found at this spot,
                // the method returns without cancelling, so the break goes ahead.
                return;
            }
            player.m_5661_(Component.m_237115_("message.elsazo.core.unbreakable"), true);
            event.setCanceled(true);
        } else if (state.m_60734_() instanceof ChestBlock) {
            // Chests can't be broken by players.
            player.m_5661_(Component.m_237115_("message.elsazo.chest.use_tool"), true);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Cores and chests are never destroyed by explosions.
        event.getAffectedBlocks().removeIf(pos -> {
            var s = event.getLevel().m_8055_(pos);
            return s.m_60734_() instanceof CoreBlock || s.m_60734_() instanceof ChestBlock;
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs at HIGHEST priority, so books are returned from the inventory before later
            // death listeners and before drops are built.
            BookManager.returnInventoryBooks(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ZoneManager zm = ZoneManager.get(player.f_8924_);
        // Protected items are kept for the player instead of being dropped.
        event.getDrops().removeIf(entity -> {
            ItemStack s = entity.m_32055_();
            if (isProtectedItem(s)) {
                zm.addKeptItem(player.m_20148_(), s.m_41777_());
                return true;
            }
            return false;
        });
    }

    /**
     * A stack counts as protected only when its item is a CoreBlockItem or a PackedChestItem.
     */
    public static boolean isProtectedItem(ItemStack stack) {
        return stack.m_41720_() instanceof CoreBlockItem
                || stack.m_41720_() instanceof PackedChestItem;
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ZoneManager zm = ZoneManager.get(player.f_8924_);
        // Each stack that onDrops stored under this UUID is passed to the inventory through
        // m_150079_.
        for (ItemStack s : zm.keptItems(player.m_20148_())) {
            player.m_150109_().m_150079_(s);
        }
    }
}
