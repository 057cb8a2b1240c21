/*
 * Forge event handlers that tie guard posts, barracks and the jail into the game loop. Each server
 * tick ends by ticking the jails and then the guards. Break, left-click and break-speed handlers
 * share isProtectedFromPlayer, so a post owned by someone else cannot be mined unless cleaning
 * mode is on. Barracks are also kept from being broken while isGuardedAgainst holds. Teleport,
 * per-second tick, respawn, death, logout and server-stop handlers keep jailed players confined,
 * update their wounds and release them.
 */
package dev.elsazo.stellar.guard;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.client.PlayerUuidHolder;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class GuardEvents {

    private GuardEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Both tick calls run once per tick, in the END phase, with the jails first.
        if (event.phase == TickEvent.Phase.END) {
            GuardJail.tickJails(event.getServer());
            GuardController.tickGuards(event.getServer());
        }
    }

    /** True if the guard post at pos has an owner other than player and the admin check does not let player through. */
    private static boolean isProtectedFromPlayer(Player player, Level level, BlockPos pos) {
        // This check runs on both sides. On the server the owner is compared with the
        // PlayerIdentity UUID; on the client it is compared with PlayerUuidHolder's current
        // player.
        return level.m_7702_(pos) instanceof GuardBlock.GuardBlockEntity guard
                && guard.getOwner() != null
                && !CleaningMode.isCleaningActive(player)
                && (player instanceof ServerPlayer sp
                        ? !guard.getOwner().equals(PlayerIdentity.getPlayerUuid(sp))
                        : !PlayerUuidHolder.isCurrentPlayer(guard.getOwner()));
    }

    /** Stops non-owners from breaking guard posts, and keeps guarded barracks from being broken. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level l && isProtectedFromPlayer(event.getPlayer(), l, event.getPos())) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237115_("message.elsazo.barracks.not_owner"), true);
        }
        // barracks of another player stay intact while they are still guarded
        if (!event.isCanceled()
                && event.getLevel() instanceof ServerLevel level
                && event.getPlayer() instanceof ServerPlayer player
                && !CleaningMode.isCleaningActive(player)
                && level.m_7702_(event.getPos()) instanceof BarracksBlockEntity barracks
                && isGuardedAgainst(level.m_7654_(), barracks.getOwner(), level.m_46472_(), event.getPos(), PlayerIdentity.getPlayerUuid(player))) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.elsazo.barracks.trinity_guards")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /**
     * Whether breaker is kept from breaking owner's barracks at pos: true while the army has a mega guard
     * or is shielded.
     */
    public static boolean isGuardedAgainst(MinecraftServer server, @Nullable UUID owner, ResourceKey<Level> dimension, BlockPos pos, UUID breaker) {
        // No owner or a player breaking their own barracks is never blocked.
        if (owner == null || owner.equals(breaker)) return false;
        ArmyData.Army army = ArmyData.get(server).find(owner);
        // Only the army's registered barracks, at this exact position and in this dimension, is
        // protected.
        if (army == null || army.barracks == null
                || !army.barracks.equals(pos)
                || !dimension.equals(army.dimension)) {
            return false;
        }
        // Any non-null entry in megaGuards is enough; otherwise the result rests on the shielding
        // check.
        for (UUID mega : army.megaGuards)
            if (mega != null) return true;
        return MegaGuardManager.shielding(server, owner);
    }

    /** Cancel left-click */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Cancelling the left click stops mining from starting on a protected post.
        if (isProtectedFromPlayer(event.getEntity(), event.getLevel(), event.getPos()))
            event.setCanceled(true);
    }

    /** 0 speed */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Break speed can arrive without a position, and then nothing is checked.
        event.getPosition().ifPresent(pos -> {
            if (isProtectedFromPlayer(event.getEntity(), event.getEntity().m_9236_(), pos))
                event.setCanceled(true);
        });
    }

    /** Jailed players cannot teleport, except through commands. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTeleport(EntityTeleportEvent event) {
        // Command teleports are let through before the jail check.
        if (event instanceof EntityTeleportEvent.TeleportCommand) return;
        if (event.getEntity() instanceof ServerPlayer player && dev.elsazo.stellar.guard.GuardJail.isJailed(player.m_20148_()))
            event.setCanceled(true);
    }

    /** Runs once per second for each player. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Tick count modulo 20 limits wound updates to every twentieth tick, and only in the END
        // phase.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0) {
            dev.elsazo.stellar.guard.GuardJail.updateWounds(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only a clone caused by death clears wounds, and the new player then starts at full
        // health.
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            dev.elsazo.stellar.guard.GuardJail.clearWounds(player);
            player.m_21153_(player.m_21233_());
        }
    }

    /** A jailed player is released on death. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && dev.elsazo.stellar.guard.GuardJail.isJailed(player.m_20148_()))
            dev.elsazo.stellar.guard.GuardJail.release(player.f_8924_, player.m_20148_());
    }

    /** A player is released on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Release is called for every player who logs out, without the isJailed check used on
        // death.
        if (event.getEntity() instanceof ServerPlayer player)
            dev.elsazo.stellar.guard.GuardJail.release(player.f_8924_, player.m_20148_());
    }

    /** Releases everyone before the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // All jails are released before the server stops.
        dev.elsazo.stellar.guard.GuardJail.releaseAll(event.getServer());
    }
}
