/*
 * Forge event handlers for forcefields: at the end phase of each server tick they call
 * ForcefieldManager.tick, and they cancel block interactions that a lock forbids. Break and
 * left-click events are refused for panes. Break, left-click and break-speed events are refused
 * for owned forcefield blocks that getLockState reports as locked. getLockState is the shared
 * rule, and onBreak also tells the player which kind of lock applies. Cleaning mode lifts every
 * lock, and unloading a level with f_46443_ false clears the manager's blocks for it.
 */
package dev.elsazo.stellar.forcefield;

import java.util.UUID;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.data.PlayerIdentity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event hooks for forcefield ticking, block protection and level cleanup.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ForcefieldEvents {
    private ForcefieldEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only END is handled, so the manager ticks once per server tick instead of once per
        // phase.
        if (event.phase == TickEvent.Phase.END) {
            ForcefieldManager.tick(event.getServer());
        }
    }

    /**
     * Server side compares against the player's identity; client side asks the local player cache.
     */
    private static boolean isOwner(Player player, UUID owner) {
        return player instanceof ServerPlayer sp
                ? owner.equals(PlayerIdentity.getPlayerUuid(sp))
                : dev.elsazo.client.PlayerUuidHolder.isCurrentPlayer(owner);
    }

    /**
     * NONE allows the action; NOT_OWNER and FIELD_UP both block it and differ only in the message
     * onBreak sends.
     */
    private enum LockState { NONE, NOT_OWNER, FIELD_UP }

    /**
     * Decides whether the player is kept from breaking the owned block at the given position.
     */
    private static LockState getLockState(Player player, Level level, BlockPos pos) {
        // Positions without a forcefield entity, unowned entities and players in cleaning mode are
        // never locked.
        if (!(level.m_7702_(pos) instanceof ForcefieldBlockEntity forcefield)
                || forcefield.getOwner() == null || CleaningMode.isCleaningActive(player)) {
            return LockState.NONE;
        }
        boolean owner = isOwner(player, forcefield.getOwner());
        // For emitters, a non-owner is locked while guarded whatever the power, and the owner is
        // locked only while the field is active. For example, an owner with an active field gets
        // FIELD_UP, and a non-owner of an unguarded emitter gets NONE. Other forcefield entities
        // lock only non-owners, and only while the field is active.
        if (forcefield instanceof ForcefieldEmitterBlockEntity) {
            if (!owner) {
                return forcefield.isGuarded() ? LockState.NOT_OWNER : LockState.NONE;
            }
            return forcefield.isFieldActive() ? LockState.FIELD_UP : LockState.NONE;
        }
        return forcefield.isFieldActive() && !owner ? LockState.NOT_OWNER : LockState.NONE;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // The pane check comes first and returns, so panes never reach getLockState; outside
        // cleaning mode every pane break is cancelled.
        if (ForcefieldPaneBlock.isPane(event.getState())) {
            if (!CleaningMode.isCleaningActive(event.getPlayer())) {
                event.setCanceled(true);
                if (event.getPlayer() instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237115_("message.elsazo.forcefield.unbreakable"), true);
                }
            }
            return;
        }
        // getLockState needs a Level, so breaks reported with any other kind of level accessor go
        // through.
        if (!(event.getLevel() instanceof Level level)) return;
        LockState locked = getLockState(event.getPlayer(), level, event.getPos());
        if (locked != LockState.NONE) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_(locked == LockState.FIELD_UP
                        ? "message.elsazo.forcefield.turn_off_first"
                        : "message.elsazo.forcefield.machine_locked"), true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        // Cleaning mode returns before the pane test, matching onBreak, where cleaning also lets
        // panes be broken.
        if (CleaningMode.isCleaningActive(player)) return;
        if (ForcefieldPaneBlock.isPane(level.m_8055_(event.getPos()))
                || getLockState(player, level, event.getPos()) != LockState.NONE) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        event.getPosition().ifPresent(pos -> {
            // Cancelling here stops mining progress on a locked block; panes are not tested here,
            // and onLeftClick and onBreak cover them.
            if (getLockState(event.getEntity(), event.getEntity().m_9236_(), pos) != LockState.NONE) {
                event.setCanceled(true);
            }
        });
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level && !level.f_46443_) {
            ForcefieldManager.removeLevelBlocks(level);
        }
    }
}
