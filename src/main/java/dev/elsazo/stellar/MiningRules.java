package dev.elsazo.stellar;

import java.util.UUID;

import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.mining.MiningWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/**
 * Where a player may mine and at what range.
 */
public final class MiningRules {

    /**
     * Used for every non-Celestium tier.
     */
    public static final int BASE_RANGE = 4;
    public static final int CELESTIUM_RANGE = 8;

    private MiningRules() {}

    /** True in the server's mining dimension. */
    public static boolean isInMiningDimension(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(MiningWorld.DIM);
    }

    /**
     * Whether {@code player} may mine at {@code pos}: only inside a zone, as its owner
     * or as an ally with break permission.
     */
    public static boolean canMineAt(ServerPlayer player, BlockPos pos) {
        ZoneState zone = ZoneManager.get(player.f_8924_)
                .getZoneAt(player.m_9236_().m_46472_(), pos);
        // Outside any zone nobody may mine, not even the player.
        if (zone == null) return false;

        // Owner and ally entries are compared against the UUID PlayerIdentity gives, not the
        // entity's own id.
        UUID pid = PlayerIdentity.getPlayerUuid(player);
        if (zone.ownerId.equals(pid)) return true;
        AccessSettings perm = zone.getAlly(pid);
        // An ally with no settings or without break permission is refused.
        return perm != null && perm.breakAllowed;
    }

    /** Base mining range for the player's tier. */
    public static int rangeOf(StellarTier tier) {
        return tier.isCelestium() ? CELESTIUM_RANGE : BASE_RANGE;
    }

    // ============================================================ named mining zones

    /** Where a mined block stands for the player. */
    public enum MiningZone {
        /** Inside a zone the player may mine in. */
        HOME,
        /** The mining dimension. */
        MINING,
        /** Anywhere else. */
        WILD
    }

    /** Vein radius for one tier in one mining zone, {@code range} being the base
     *  radius. */
    public static int veinRadius(StellarTier tier, int range, MiningZone zone) {
        return switch (zone) {
            case HOME -> range;
            // Integer halving: a range of 9 gives 4.
            case MINING -> range / 2;
            // The passed range is ignored here; only the tier counts, giving 8 for Celestium and 4
            // otherwise.
            case WILD -> rangeOf(tier);
        };
    }

    /** Whether a zone is the player's own mining ground. */
    public static boolean isHome(MiningZone zone) {
        return zone == MiningZone.HOME;
    }

    /** Names the zone one block stands in. The mining dimension wins over zone
     *  access. */
    public static MiningZone zoneAt(ServerPlayer player, BlockPos pos) {
        // Checked first, so zone ownership in the mining dimension never yields HOME.
        if (isInMiningDimension(player)) return MiningZone.MINING;
        return canMineAt(player, pos) ? MiningZone.HOME : MiningZone.WILD;
    }

    /**
     * The mineable-block whitelist for Stellar's area mining: ores, stone and
     * stone-like blocks.
     */
    public static boolean isMineable(BlockState state) {
        // Matches any of the listed tags, or one of four specific blocks.
        return state.m_204336_(Tags.Blocks.ORES)
            || state.m_204336_(BlockTags.f_13061_)
            || state.m_204336_(BlockTags.f_13062_)
            || state.m_204336_(Tags.Blocks.STONE)
            || state.m_204336_(Tags.Blocks.COBBLESTONE)
            || state.m_204336_(Tags.Blocks.NETHERRACK)
            || state.m_204336_(Tags.Blocks.END_STONES)
            || state.m_60713_(Blocks.f_152497_)
            || state.m_60713_(Blocks.f_152537_)
            || state.m_60713_(Blocks.f_152597_)
            || state.m_60713_(Blocks.f_152551_);
    }
}
