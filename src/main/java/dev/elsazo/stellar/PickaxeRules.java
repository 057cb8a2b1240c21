package dev.elsazo.stellar;

import dev.elsazo.data.AllyPerms;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.mining.MiningWorld;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/** Every pickaxe limit by the ZONE you are breaking in: its cap, and whether cubes fill blocks.
 *  Your own claim (or one whose owner lets you break there) is the MOST generous, the mining world
 *  HALF, anywhere else the LOWEST. A stranger's claim is never "home". */
public final class PickaxeRules {

    /** Wilderness side caps by tier. */
    public static final int WILD_STELLARITE = 4;
    public static final int WILD_CELESTIUM = 8;

    private PickaxeRules() {}

    /** True when the player is in the mining world. */
    public static boolean inMiningWorld(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(MiningWorld.DIM);
    }

    /** True when the block is inside A CLAIM THAT'S YOURS or one whose ally rights let you break blocks. */
    public static boolean inOwnZone(ServerPlayer player, BlockPos pos) {
        CoreRecord zone = EmcRegistry.get(player.f_8924_).zoneContaining(player.m_9236_().m_46472_(), pos);
        // With no claim at the position, the place is not home. placeOf() then falls through to
        // WILD.
        if (zone == null) return false;
        UUID me = Identity.uuid(player);
        // The owner always counts. Otherwise an ally entry with break rights is required, and a
        // stranger with no entry gets false.
        if (zone.owner.equals(me)) return true;
        AllyPerms ally = zone.ally(me);
        return ally != null && ally.breakBlocks;
    }

    /** Wilderness max side by tier: 4 for stellarite, 8 for celestium. */
    public static int wildSize(StellarTier tier) {
        // Every tier that is not celestium gets the stellarite size.
        return tier.isCelestium() ? WILD_CELESTIUM : WILD_STELLARITE;
    }

    /** Where the block sits, most generous first: your own claim, the mining world, else wild. */
    public enum Place { HOME, MINING, WILD }

    /** The cubic side allowed at a zone: the full size at home, half in the mining world, and the
     *  tier's wilderness size anywhere else. */
    public static int cap(StellarTier tier, int maxSize, Place place) {
        return switch (place) {
            case HOME -> maxSize;
            // Integer division: a maxSize of 9 gives 4, and a maxSize of 1 gives 0.
            case MINING -> maxSize / 2;
            case WILD -> wildSize(tier);
        };
    }

    /** Cube-filling only applies inside YOUR claim. */
    public static boolean cubeAllowed(Place place) {
        return place == Place.HOME;
    }

    /** Resolve a block position's zone: the mining world first, then your own claim, else wild. */
    public static Place placeOf(ServerPlayer player, BlockPos pos) {
        // The mining world is checked before claims, so even your own claim there gets MINING
        // (half), never HOME.
        return inMiningWorld(player) ? Place.MINING : inOwnZone(player, pos) ? Place.HOME : Place.WILD;
    }

    /** The pickaxe only mines rock. */
    public static boolean mineable(BlockState state) {
        return state.m_204336_(Tags.Blocks.ORES)
                || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13062_)
                || state.m_204336_(Tags.Blocks.STONE)
                || state.m_204336_(Tags.Blocks.COBBLESTONE)
                || state.m_204336_(Tags.Blocks.NETHERRACK)
                || state.m_204336_(Tags.Blocks.END_STONES)
                || state.m_60713_(Blocks.f_152497_) || state.m_60713_(Blocks.f_152537_)
                || state.m_60713_(Blocks.f_152597_) || state.m_60713_(Blocks.f_152551_);
    }
}
