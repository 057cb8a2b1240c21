/*
 * Acts as a held scanner. While a server player holds the stack, every 20 game ticks it adds to a
 * use counter in the stack's tag and sends that player a ScanDataPacket. buildMapPacket gathers
 * other players' ward centres and chest pins in the player's dimension and drops camouflaged ones
 * where the viewer is untrusted. It sorts them nearest first and packs them into bounded target
 * and owner lists, then adds a holder pin and, at Banner level 2, guild member markers. The
 * UsedTicks counter also drives the durability bar.
 */
package dev.elsazo.item;

import dev.elsazo.CommonConfig;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.ChestLocation;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.ScanDataPacket;
import dev.elsazo.ultima.UltimaManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Special Map — a hand-held scanner that periodically reveals nearby storage to the
 * player. Distances / rough direction come from the live ZoneManager snapshot.
 */
public class SpecialMapItem extends Item {

    /**
     * The tag key is shared by the tick counter and both bar methods.
     */
    public static final String USED_TICKS_KEY = "UsedTicks";

    /**
     * Serves both as the update period and as the amount added to UsedTicks per update, so the
     * counter tracks held game ticks.
     */
    private static final int UPDATE_INTERVAL_TICKS = 20; // 1 second

    /** Bounds on the module radar packet. */
    private static final int MAX_TARGETS = 64;
    /**
     * Caps distinct owners in the packet; markers of any further owner are dropped, not merged.
     */
    private static final int MAX_PLAYER_MARKERS = 8;

    public SpecialMapItem(Properties props) {
        super(props);
    }

    @Override
    public void m_6883_(@NotNull ItemStack stack, @NotNull Level level, @NotNull Entity entity, int slot, boolean selected) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;
        // The stack counts as held when selected or when it is the same object as
        // player.m_21206_(); anywhere else in the inventory it neither wears down nor scans.
        boolean held = selected || player.m_21206_() == stack;
        if (!held) return;

        // The update is gated on the level's game time, so every held map updates on the same
        // ticks rather than on a per-stack schedule.
        if (level.m_46467_() % UPDATE_INTERVAL_TICKS != 0) return;

        CompoundTag tag = stack.m_41784_();
        // With mapDurabilityTicks at 600, updates store 20, 40, up to 580; the 30th computes 600,
        // calls m_41774_(1) and returns without storing the counter or sending a packet.
        int used = tag.m_128451_(USED_TICKS_KEY) + UPDATE_INTERVAL_TICKS;
        if (used >= CommonConfig.mapDurabilityTicks.get()) {
            stack.m_41774_(1);
            return;
        }
        tag.m_128405_(USED_TICKS_KEY, used);

        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), buildMapPacket(player));
    }

    /** One candidate marker — a ward zone center, or a chest pin. */
    private record MapMarker(boolean isPlayer, UUID ownerId, double x, double z) {}

    /**
     * Rebuild the Special Map's module radar from the live ZoneManager snapshot: the
     * ward zones and chest pins of other players in this dimension, nearest first, capped
     * at {@link #MAX_TARGETS} markers and {@link #MAX_PLAYER_MARKERS} distinct owners.
     */
    private static ScanDataPacket buildMapPacket(ServerPlayer player) {
        ZoneManager zm = ZoneManager.get(player.f_8924_);
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        UUID self = PlayerIdentity.getPlayerUuid(player);
        double revealRadius = CommonConfig.revealRadius.get();

        List<MapMarker> markers = new ArrayList<>();
        long now = zm.now();
        // Warded claims of other players.
        for (ZoneState z : zm.allZones()) {
            // Only zones in the viewer's dimension and owned by someone else become markers, with
            // isPlayer true and the centre of the zone's block.
            if (!z.dimension.equals(dim) || z.ownerId.equals(self)) continue;
            if (isThreat(player, z, now)) continue;
            markers.add(new MapMarker(true, z.ownerId, z.pos.m_123341_() + 0.5, z.pos.m_123343_() + 0.5));
        }
        // Chest pins.
        for (ChestLocation loc : zm.getChests()) {
            // A chest is hidden only if its owner's zone is a threat and the chest lies inside
            // that zone; chests outside a camouflaged zone still show.
            ZoneState parent = zm.getZone(loc.key.owner());
            if (parent != null && isThreat(player, parent, now)
                    && parent.isWithinZone(loc.pos)) continue;
            if (!loc.dimension.equals(dim) || loc.key.owner().equals(self)) continue;
            markers.add(new MapMarker(false, loc.key.owner(), loc.pos.m_123341_() + 0.5, loc.pos.m_123343_() + 0.5));
        }
        double px = player.m_20185_(), pz = player.m_20189_();
        // Squared distance gives the same order as true distance without a square root; the
        // packing below relies on this nearest-first order.
        markers.sort(Comparator.comparingDouble(m -> distanceSquared(m, px, pz)));

        // ----- Banner perk level: 1 adds guild colors to owners, 2 adds guild member markers. -----
        dev.elsazo.guild.GuildSavedData.Guild g =
                dev.elsazo.guild.GuildSavedData.get(player.f_8924_).getGuildOf(self);
        int bannerLv = dev.elsazo.guild.GuildFeatures.perkLevel(g, dev.elsazo.guild.GuildFeatures.PerkType.BANNER);

        // ----- Module packing (up to MAX_TARGETS, owners ≤ MAX_PLAYER_MARKERS) -----
        Map<UUID, Integer> modIndexByOwner = new LinkedHashMap<>();
        List<ScanDataPacket.StorageEntry> modOwners = new ArrayList<>();
        List<ScanDataPacket.ModuleEntry> modTargets = new ArrayList<>();
        long mapNow = zm.now();
        for (MapMarker m : markers) {
            // Packing stops at 64 targets; because the list is sorted, the farthest markers are
            // the ones cut.
            if (modTargets.size() >= MAX_TARGETS) break;
            double ddx = m.x - px, ddz = m.z - pz;
            double d = Math.sqrt(ddx * ddx + ddz * ddz);
            boolean precise = d <= revealRadius;
            // Tiers scale with the reveal radius: with revealRadius 50, a marker at 40 is tier 0
            // and precise, 120 is tier 1, 500 is tier 2 and 900 is tier 3.
            int distTier = precise ? 0
                    : d <= revealRadius * 4 ? 1
                    : d <= revealRadius * 16 ? 2 : 3;
            Integer oi = modIndexByOwner.get(m.ownerId);
            if (oi == null) {
                // A ninth new owner is skipped with continue rather than break, so later markers
                // of the first eight owners can still fill target slots.
                if (modOwners.size() >= MAX_PLAYER_MARKERS) continue;
                // Owners are indexed in first-seen order, so each owner entry carries the tier and
                // rounded distance of that owner's nearest marker.
                oi = modOwners.size();
                modIndexByOwner.put(m.ownerId, oi);
                ZoneState oz = zm.getZone(m.ownerId);
                boolean fortified = oz != null && WardGuard.isWardActive(oz, mapNow);
                // Owners outside the viewer's guild, and every owner when bannerLv is below 1, get
                // -1 instead of g.color.
                int color = bannerLv >= 1 && g != null && g.members.containsKey(m.ownerId) ? g.color : -1;
                modOwners.add(new ScanDataPacket.StorageEntry(
                        PlayerIdentity.displayName(player.f_8924_, m.ownerId), fortified, distTier, (int) Math.round(d), color));
            }
            // The bearing in degrees comes from atan2(-dx, dz): a marker straight along +z gives
            // 0, one along -x gives 90 and one along +x gives -90.
            float rot = (float) Math.toDegrees(Math.atan2(-ddx, ddz));
            BlockPos mp = BlockPos.m_274561_(m.x, 0, m.z);
            // Chunk indices (the block coordinate shifted right by 4, so x 35 gives 2 and x -1
            // gives -1) and the rounded distance are sent only for precise markers; others send
            // zeros.
            modTargets.add(new ScanDataPacket.ModuleEntry(m.isPlayer, oi, rot, distTier, precise,
                    precise ? mp.m_123341_() >> 4 : 0, precise ? mp.m_123343_() >> 4 : 0,
                    precise ? (int) Math.round(d) : 0));
        }

        // ----- holder pin (precise within the reveal radius) -----
        ScanDataPacket.ExtraEntry holder = null;
        ServerPlayer holderPlayer = UltimaManager.findHolder(player.f_8924_);
        // The holder pin is left out when there is no holder, the viewer is the holder, the holder
        // is in another dimension, or m_5833_() is true.
        if (holderPlayer != null && holderPlayer != player
                && holderPlayer.m_9236_().m_46472_().equals(dim) && !holderPlayer.m_5833_()) {
            double ddx = holderPlayer.m_20185_() - px, ddz = holderPlayer.m_20189_() - pz;
            double d = Math.sqrt(ddx * ddx + ddz * ddz);
            boolean precise = d <= revealRadius;
            // Distance is disclosed only inside the reveal radius.
            int distTier = precise ? 0 : d <= revealRadius * 4 ? 1 : d <= revealRadius * 16 ? 2 : 3;
            holder = new ScanDataPacket.ExtraEntry(holderPlayer.m_36316_().getName(),
                    (float) Math.toDegrees(Math.atan2(-ddx, ddz)), distTier, precise,
                    precise ? holderPlayer.m_146903_() >> 4 : 0,
                    precise ? holderPlayer.m_146907_() >> 4 : 0,
                    precise ? (int) Math.round(d) : 0);
        }

        // ----- guild members (Banner ≥ 2) -----
        List<ScanDataPacket.RecordEntry> avatars = new ArrayList<>();
        // Guild member markers need Banner level 2; unlike targets, they always carry the rounded
        // distance and never chunk coordinates.
        if (bannerLv >= 2 && g != null) {
            for (UUID mid : g.members.keySet()) {
                if (mid.equals(self)) continue;
                ServerPlayer mp = PlayerIdentity.findPlayer(player.f_8924_, mid);
                if (mp == null || mp.m_5833_() || !mp.m_9236_().m_46472_().equals(dim)) continue;
                double ddx = mp.m_20185_() - px, ddz = mp.m_20189_() - pz;
                double d = Math.sqrt(ddx * ddx + ddz * ddz);
                int distTier = d <= revealRadius ? 0 : d <= revealRadius * 4 ? 1 : d <= revealRadius * 16 ? 2 : 3;
                avatars.add(new ScanDataPacket.RecordEntry(mp.m_36316_().getName(),
                        (float) Math.toDegrees(Math.atan2(-ddx, ddz)), distTier, (int) Math.round(d), g.color));
            }
        }

        return new ScanDataPacket((int) revealRadius, modTargets, modOwners, holder, avatars);
    }

    /** Whether the zone is camouflaged and the viewer isn't trusted there — such zones stay off the map. */
    private static boolean isThreat(ServerPlayer viewer, ZoneState z, long nowTicks) {
        return dev.elsazo.core.ClaimCache.isCamouflagedAt(z, nowTicks)
                && !dev.elsazo.core.ClaimCache.isTrusted(viewer, z);
    }

    private static double distanceSquared(MapMarker m, double px, double pz) {
        double dx = m.x - px, dz = m.z - pz;
        return dx * dx + dz * dz;
    }

    @Override
    public boolean shouldCauseReequipAnimation(@NotNull ItemStack old, @NotNull ItemStack n, boolean slotChanged) {
        // Comparing only the slot and the item type means the UsedTicks rewrite on each update
        // does not replay the re-equip animation.
        return slotChanged || old.m_41720_() != n.m_41720_();
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.special_map").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_142522_(@NotNull ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128451_(USED_TICKS_KEY) > 0;
    }

    @Override
    public int m_142158_(@NotNull ItemStack stack) {
        int total = CommonConfig.mapDurabilityTicks.get();
        int used = stack.m_41782_() ? stack.m_41783_().m_128451_(USED_TICKS_KEY) : 0;
        // The width runs from 13 down to 0 as use grows: with 36000 used of 72000, 13 - 6.5 = 6.5,
        // which rounds to 7.
        return Math.round(13.0f - 13.0f * used / total);
    }

    @Override
    public int m_142159_(@NotNull ItemStack stack) {
        return 0x55AAFF;
    }
}
