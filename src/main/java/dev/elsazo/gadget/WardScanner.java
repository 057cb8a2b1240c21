/*
 * Implements a right-click item that finds the first foreign, non-allied zone along the player's
 * line of sight and reports its defenses in chat. The use handler calls scan only for server-side
 * players. scan asks findTarget for a zone before any fuel is checked, so a miss never uses fuel.
 * After fuel is taken, scan sets the long cooldown, sends the lines from buildReport and writes a
 * raid-log entry. isWithinReach lets findTarget pass over camouflaged zones that are too far from
 * their ward, so a zone further along the ray can still be chosen.
 */
package dev.elsazo.gadget;

import dev.elsazo.core.ClaimCache;
import dev.elsazo.core.CoreActions;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.NewbieShields;
import dev.elsazo.core.RaidLog;
import dev.elsazo.core.WardDefense;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.guard.ArmyData;
import dev.elsazo.stellar.guard.GuardController;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scans the foreign zone the player is looking at. A miss costs nothing but a short delay; a hit
 * consumes one fuel item (except in creative), starts the item's cooldown, shows a report of the
 * zone's defenses and records the scan in the owner's raid log.
 */
public class WardScanner extends Item {

    /**
     * Used both as the ray length in findTarget and as the number shown in the "none" message.
     */
    public static final double SCAN_RANGE = 128;
    /**
     * Set only after a scan succeeds; misses and a lack of fuel set 10 instead.
     */
    public static final int SCAN_COOLDOWN = 100;
    /** Distance to the ward at or under which a camouflaged zone can be scanned. */
    public static final double NEARBY_RANGE = 8.0;

    public WardScanner(Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                           @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) scan(serverPlayer);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    private void scan(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        long now = ZoneManager.get(server).now();
        ZoneState zone = findTarget(player, now);
        if (zone == null) {
            MessageThrottle.sendError(player, Component.m_237110_("message.elsazo.scanner.none", (int) SCAN_RANGE));
            player.m_36335_().m_41524_(this, 10); // short anti-spam delay
            return;
        }
        // Fuel is checked only after a target is found. The creative check comes first, so
        // consumeFuel is never called for those players.
        if (!player.m_7500_() && !consumeFuel(player)) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.scanner.fuel"));
            player.m_36335_().m_41524_(this, 10);
            return;
        }
        player.m_36335_().m_41524_(this, SCAN_COOLDOWN);
        for (Component line : buildReport(server, zone, now)) player.m_213846_(line);
        // The entry goes to the scanned zone's owner, with the scanner's profile name, an empty
        // detail string and the scanner's block position.
        RaidLog.log(server, zone.ownerId, RaidLog.EventType.SCAN,
                player.m_36316_().getName(), "", player.m_20183_());

        // A sparse particle line along the look direction, plus two sounds.
        ServerLevel serverLevel = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Places 19 particles at 2, 4, … 38 blocks along the look vector, so the visible line is
        // shorter than the 128-block scan range.
        for (int i = 2; i < 40; i += 2) {
            Vec3 p = eye.m_82549_(look.m_82490_(i));
            serverLevel.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
        serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.8f);
        serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /** The first foreign, non-allied zone within reach along the player's line of sight, or null. */
    @Nullable
    public static ZoneState findTarget(ServerPlayer player, long now) {
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        UUID self = PlayerIdentity.getPlayerUuid(player);
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Samples 129 points, at 0 to 128 blocks in 1-block steps. A zone crossed by several
        // samples is tested again at each one.
        for (double dist = 0; dist <= SCAN_RANGE; dist += 1.0) {
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(look.m_82490_(dist)));
            ZoneState zone = zones.getZoneAt(player.m_9236_().m_46472_(), pos);
            // Own zones and zones where the player has an ally entry are passed over, so the ray
            // can reach a foreign zone behind them.
            if (zone == null || zone.ownerId.equals(self) || zone.getAlly(self) != null) continue;
            if (isWithinReach(zone, player, now)) return zone;
        }
        return null;
    }

    /**
     * Whether the zone can be scanned from the player's position: a camouflaged zone only from within
     * {@link #NEARBY_RANGE} of its ward.
     */
    static boolean isWithinReach(ZoneState zone, ServerPlayer player, long now) {
        // Only the horizontal x and z are given to distanceToWard. A zone without camouflage is
        // always in reach at any distance along the ray.
        if (ClaimCache.isCamouflagedAt(zone, now)
                && WardGuard.distanceToWard(zone, player.m_20185_(), player.m_20189_()) > NEARBY_RANGE) return false;
        return true;
    }

    private static boolean consumeFuel(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        // Walks the slots in index order and shrinks the first stellarite block stack it finds by
        // one. It returns false without changing anything when there is none.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack candidate = inventory.m_8020_(i);
            if (candidate.m_150930_(ItemRegistry.stellariteBlockItem.get())) {
                candidate.m_41774_(1);
                inventory.m_6596_();
                return true;
            }
        }
        return false;
    }

    /** The report lines shown to the scanning player. */
    public static List<Component> buildReport(MinecraftServer server, ZoneState zone, long now) {
        List<Component> lines = new ArrayList<>();
        // The lines are built in a fixed order: title, newbie shield, ward shell, defense, guards,
        // trinity, and owner presence.
        lines.add(Component.m_237110_("message.elsazo.scanner.title",
                PlayerIdentity.displayName(server, zone.ownerId))
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
        if (NewbieShields.isNewbieProtecting(zone, now))
            lines.add(Component.m_237110_("message.elsazo.scanner.newbie",
                    CoreActions.formatDuration(zone.newbieUntil - now)).m_130940_(ChatFormatting.GREEN));

        Component shell;
        // Tier 0 or below reports no shell. A ward in breach cooldown shows only its remaining
        // time, not its HP.
        if (zone.wardTier <= 0)
            shell = Component.m_237115_("message.elsazo.scanner.shell_none").m_130940_(ChatFormatting.GRAY);
        else if (WardGuard.isCoolingDown(zone, now))
            shell = Component.m_237110_("message.elsazo.scanner.shell_broken",
                    CoreActions.formatDuration(zone.wardBreachedUntil - now)).m_130940_(ChatFormatting.RED);
        else shell = Component.m_237110_("message.elsazo.scanner.shell",
                zone.wardTier, String.format("%,d", zone.wardHp),
                String.format("%,d", WardGuard.getMaxIntegrity(server, zone))).m_130940_(ChatFormatting.WHITE);
        lines.add(shell);

        // A starved defense (state 2) is shown greyed out.
        if (zone.wardTier > 0 && zone.defense) {
            boolean starved = WardDefense.getState(zone, now) == 2;
            lines.add(Component.m_237115_(starved ? "message.elsazo.scanner.defense_starved"
                    : "message.elsazo.scanner.defense").m_130940_(starved ? ChatFormatting.GRAY : ChatFormatting.AQUA));
        }

        ArmyData.Army army = ArmyData.get(server).find(zone.ownerId);
        // The guard count is the number of slot keys built for the owner's army. With no army the
        // count is 0 and the "none" line is shown.
        int guards = army == null ? 0 : GuardController.buildSlotKeys(army).size();
        if (guards > 0)
            lines.add(Component.m_237110_("message.elsazo.scanner.guards", guards,
                    Component.m_237115_("gui.elsazo.guard_tier." + army.paidTier.name().toLowerCase(Locale.ROOT)))
                    .m_130940_(ChatFormatting.WHITE));
        else lines.add(Component.m_237115_("message.elsazo.scanner.guards_none").m_130940_(ChatFormatting.GRAY));

        // Without an army the switch state is never queried and counts as 0, which adds no trinity
        // line. State 4 reads as asleep, and any other nonzero state reads as awake.
        int trinityState = army == null ? 0 : MegaGuardManager.getSwitchState(server, zone.ownerId, 0);
        if (trinityState == 4) lines.add(Component.m_237115_("message.elsazo.scanner.trinity_asleep")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        else if (trinityState != 0) lines.add(Component.m_237115_("message.elsazo.scanner.trinity_awake")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));

        boolean online = PlayerIdentity.findPlayer(server, zone.ownerId) != null;
        // An online owner always shows as online. An offline owner shows the protected variant
        // only when isOwnerOffline holds for the zone.
        lines.add(Component.m_237115_(online ? "message.elsazo.scanner.online"
                : WardGuard.isOwnerOffline(zone, now) ? "message.elsazo.scanner.offline_protected"
                : "message.elsazo.scanner.offline")
                .m_130940_(online ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        return lines;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Adds a single gray translated line.
        tooltip.add(Component.m_237115_("tooltip.elsazo.ward_scanner").m_130940_(ChatFormatting.GRAY));
    }
}
