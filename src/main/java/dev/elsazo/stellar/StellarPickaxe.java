/*
 * Implements a pickaxe item for two stellar tiers whose settings live in the stack's tag: power,
 * area size, cube, keep-ores, vein, a voided-block list and a to-chest flag, read by static
 * accessors and written by clamping setters. Mining speed grows with power, and the item reports a
 * tier Fortune level through both enchantment queries. When a break starts on the server,
 * onBlockStartBreak gathers targets as either a connected ore vein or a square or cube on the hit
 * face. It breaks the clicked block through OreDropHandler with an undo record active, then hands
 * the remaining targets to VeinMiner or stores the record with MiningUndo.
 */
package dev.elsazo.stellar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Stellarite Pickaxe and Celestium Pickaxe.
 * <p>
 * {@code Power} (0..max) multiplies mining speed by <code>2^power</code>.
 * {@code Size} sets the mining area as a <code>size × size</code> square;
 * {@code Cube} extends it into a full cube. {@code KeepOres}, when on, refuses to
 * mine any ore-tagged block. {@code Vein} (Celestium only) mines connected
 * same-type ore blocks in one break (capped at 64).
 */
public class StellarPickaxe extends PickaxeItem {

    // ---- data keys ---------------------------------------------------------

    public static final String KEY_POWER = "Power";
    public static final String KEY_SIZE = "Size";
    public static final String KEY_CUBE = "Cube";
    public static final String KEY_KEEP_ORES = "KeepOres";
    public static final String KEY_VEIN = "Vein";
    public static final String KEY_VOIDED = "Voided";
    /**
     * Upper bound on stored entries enforced by setVoided; entries it skips as invalid do not
     * count toward it.
     */
    public static final int MAX_VOIDED_ENTRIES = 256;
    public static final String KEY_TO_CHEST = "ToChest";

    private static final int CELESTIUM_POWER_CAP = 10;
    /**
     * Caps the number of positions collectVein returns, origin included.
     */
    private static final int MAX_MINING_BLOCKS = 64;

    /** Players currently inside {@link #onBlockStartBreak}; guards against re-entry. */
    static final Set<UUID> miningPlayers = new HashSet<>();

    private final StellarTier tier;

    public StellarPickaxe(StellarTier tier, Item.Properties p) {
        super(tier, 1, -2.8F, p.m_41487_(1).m_41486_());
        this.tier = tier;
    }

    public StellarTier getStellarTier() { return tier; }

    // ---- caps by tier -----------------------------------------------------


    public int getMaxPower() { return tier.isCelestium() ? 10 : 5; }

    public int getMaxSize() { return tier.isCelestium() ? 32 : 16; }

    /** Fortune level granted passively (Stellar III, Celestium V). */
    public int getFortuneLevel() { return tier.isCelestium() ? 5 : 3; }

    /** Report the virtual Fortune level to all vanilla/Forge enchantment queries. */
    @Override
    public int getEnchantmentLevel(ItemStack stack, Enchantment ench) {
        // Takes the larger of a real level on the stack and the tier level, so a Celestium pickaxe
        // that actually carries level 3 reports 5, while one carrying level 6 still reports 6.
        int base = super.getEnchantmentLevel(stack, ench);
        if (ench == Enchantments.f_44987_) return Math.max(base, getFortuneLevel());
        return base;
    }

    /** Include the passive Fortune in the full enchantment map. */
    @Override
    public Map<Enchantment, Integer> getAllEnchantments(ItemStack stack) {
        // Works on a copy so the map returned by the superclass is left as it is; merge with max
        // adds the entry when absent and otherwise keeps the higher level.
        Map<Enchantment, Integer> m = new HashMap<>(super.getAllEnchantments(stack));
        m.merge(Enchantments.f_44987_, getFortuneLevel(), Math::max);
        return m;
    }

    // ---- state accessors --------------------------------------------------

    public static int getPower(ItemStack s) { return s.m_41784_().m_128451_(KEY_POWER); }

    public static int getSize(ItemStack s) {
        CompoundTag t = s.m_41784_();
        // Checks for the key explicitly so a stack that never had a size set mines a single block
        // (size 1).
        return t.m_128441_(KEY_SIZE) ? t.m_128451_(KEY_SIZE) : 1;
    }

    public static boolean isCube(ItemStack s) { return s.m_41784_().m_128471_(KEY_CUBE); }

    public static boolean keepsOres(ItemStack s) { return s.m_41784_().m_128471_(KEY_KEEP_ORES); }

    public static boolean hasVein(ItemStack s) { return s.m_41784_().m_128471_(KEY_VEIN); }

    public static Set<String> getVoidedBlocks(ItemStack s) {
        CompoundTag tag = s.m_41783_();
        // The empty result is an immutable set, while a populated one is a fresh HashSet in which
        // duplicate list entries collapse into one.
        if (tag == null || !tag.m_128441_(KEY_VOIDED)) return Set.of();
        ListTag list = tag.m_128437_(KEY_VOIDED, 8); // 8 = string tag type
        Set<String> out = new HashSet<>();
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    public static boolean isToChest(ItemStack s) {
        CompoundTag tag = s.m_41783_();
        // Unlike the accessors above, reads the tag without creating it and treats a missing tag
        // as off.
        return tag != null && tag.m_128471_(KEY_TO_CHEST);
    }

    public static void setToChest(ItemStack s, boolean enabled) {
        // Turning the flag off removes the key instead of storing false, and leaves a stack
        // without a tag untouched.
        if (enabled) s.m_41784_().m_128379_(KEY_TO_CHEST, true);
        else if (s.m_41783_() != null) s.m_41783_().m_128473_(KEY_TO_CHEST);
    }

    public static void setVoided(ItemStack s, Collection<String> keys) {
        ListTag list = new ListTag();
        for (String key : keys) {
            // The size check runs before each add, so of 300 valid keys only the first 256 are
            // kept.
            if (list.size() >= MAX_VOIDED_ENTRIES) break;
            // Empty keys and keys longer than 128 characters are skipped silently.
            if (!key.isEmpty() && key.length() <= 128) list.add(StringTag.m_129297_(key));
        }
        // An empty result removes the key entirely, so getVoidedBlocks then reports no voided
        // blocks.
        if (list.isEmpty()) s.m_41784_().m_128473_(KEY_VOIDED);
        else s.m_41784_().m_128365_(KEY_VOIDED, list);
    }

    public void setPower(ItemStack s, int power) {
        // Clamps into 0..getMaxPower(): on a Stellarite pickaxe 7 becomes 5 and -1 becomes 0.
        s.m_41784_().m_128405_(KEY_POWER, Math.max(0, Math.min(getMaxPower(), power)));
    }

    public void setShape(ItemStack s, int size, boolean cube, boolean keep, boolean vein) {
        CompoundTag t = s.m_41784_();
        // Size is clamped into 1..getMaxSize(), so 40 on Celestium becomes 32.
        t.m_128405_(KEY_SIZE, Math.max(1, Math.min(getMaxSize(), size)));
        t.m_128379_(KEY_CUBE, cube);
        t.m_128379_(KEY_KEEP_ORES, keep);
        // Vein can only be stored as true on a Celestium tier; a Stellarite pickaxe always gets
        // false.
        t.m_128379_(KEY_VEIN, vein && tier.isCelestium());
    }

    // ---- mining speed --------------------------------------------------------

    @Override public float m_8102_(ItemStack stack, BlockState state) {
        float base = super.m_8102_(stack, state);
        // Speeds at or below 1 pass through unchanged, so power only boosts blocks the superclass
        // already speeds up.
        if (base <= 1.0F) return base;
        // Adds a flat 101 before doubling per power level: a base of 9 at power 3 gives (9 + 101)
        // × 8 = 880.
        return (base + 101F) * (float) Math.pow(2, getPower(stack));
    }

    @Override public boolean m_41465_() { return false; }

    @Override public boolean isDamageable(ItemStack stack) { return false; }

    /**
     * True only while a power level above zero is stored.
     */
    @Override public boolean m_5812_(ItemStack stack) { return getPower(stack) > 0; }

    @Override
    public boolean m_8120_(ItemStack stack) { return false; }

    // ---- invulnerability ----------------------------------------------------

    @Override public boolean m_41386_(DamageSource source) { return false; }

    // ---- prevent repair via anvil ----------------------------------------------

    @Override
    public boolean isRepairable(ItemStack stack) { return false; }

    // ---- re-equip animation only on slot or item change -----------------------

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Changing tag data on the stack in the same slot, such as power or size, does not replay
        // the animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    // ---- area mine -------------------------------------------------------------

    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        // Returning false here leaves the break to the default handling, which covers client-side
        // calls.
        if (!(player instanceof ServerPlayer sp) || !(player.m_9236_() instanceof ServerLevel level)) return false;
        // A player marked in miningPlayers is already inside the captureBreak call below, so the
        // nested call falls back to a plain break.
        if (miningPlayers.contains(player.m_20148_())) return false; // re-entrancy guard
        BlockState state = level.m_8055_(pos);
        // When canOperate is false the target list is empty, yet the clicked block is still handed
        // to captureBreak below.
        boolean canOperate = isMineable(level, pos, state, stack) && !player.m_6144_();
        MiningRules.MiningZone zone = MiningRules.zoneAt(sp, pos);
        boolean mining = (zone == MiningRules.MiningZone.MINING);
        boolean home = (zone == MiningRules.MiningZone.HOME);
        int reach = MiningRules.veinRadius(tier, getMaxSize(), zone);
        // The stored size is limited by the zone's reach from MiningRules: a size of 32 in a zone
        // whose reach is 5 mines a 5×5 face.
        int size = Math.min(getSize(stack), reach);
        // Cube mode applies only in zones MiningRules counts as home. The vein is used only when
        // Vein is on and the clicked block is ore-tagged, and then size and reach play no part.
        boolean cube = MiningRules.isHome(zone) && isCube(stack);

        // Collect mining targets: an ore vein or the mining area.
        List<BlockPos> targets = !canOperate ? List.of()
                : hasVein(stack) && state.m_204336_(Tags.Blocks.ORES)
                        ? collectVein(level, pos, state)
                        : collectMiningArea(sp, pos, size, cube);

        MiningUndo.UndoRecord record = MiningUndo.createRecord(sp);
        miningPlayers.add(player.m_20148_());
        MiningUndo.setActive(record);
        // The record is active only for the duration of this single break; finally clears both the
        // player mark and the active record even if the break throws.
        try {
            // Break the clicked block now, with the undo record active.
            OreDropHandler.captureBreak(sp, level, pos, stack);
        } finally {
            miningPlayers.remove(player.m_20148_());
            MiningUndo.setActive((MiningUndo.UndoRecord) null);
        }

        // Queue the remaining extra blocks; with none left, store the undo record directly.
        List<BlockPos> extra = new ArrayList<>(targets);
        // Both collectors include the clicked position, which was already broken above; the copy
        // is needed because targets may be the immutable empty list.
        extra.remove(pos);
        // With no extra blocks the record holding the single break goes straight to MiningUndo;
        // otherwise the job carries it so later breaks join the same record.
        if (extra.isEmpty()) MiningUndo.pushRecord(sp, record);
        else VeinMiner.enqueue(new VeinMiner.MineJob(sp, level, stack, pos.m_7949_(), extra, home, mining, record));
        // Returning true tells Forge the break was handled here.
        return true;
    }

    /**
     * Whether this pickaxe may mine the block: not air, no fluid, not unbreakable,
     * not in the excluded block tag, not from SecurityCraft, and not an ore while
     * keep-ores is on.
     */
    static boolean isMineable(Level level, BlockPos pos, BlockState state, ItemStack tool) {
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return false; // air / fluid
        if (state.m_60800_(level, pos) < 0) return false;                  // unbreakable
        if (state.m_204336_(BlockTags.f_13070_)) return false;
        // SecurityCraft blocks are always protected from the mining box
        if (ForgeRegistries.BLOCKS.getKey(state.m_60734_()).m_135827_().equals("securitycraft")) return false;
        // Keep-ores mode skips ore blocks
        if (keepsOres(tool) && state.m_204336_(Tags.Blocks.ORES)) return false;
        return true;
    }

    /** Area mine: a size×size square on the hit face; cube mode extends it
        size blocks deep, away from the face. */
    private List<BlockPos> collectMiningArea(ServerPlayer sp, BlockPos center,
                                             int size, boolean cube) {
        // Casts the player's view up to 8 blocks to learn which face was hit; a miss lays the
        // square flat, as for an UP face.
        var hit = sp.m_19907_(8, 1.0F, false);
        Direction face = (hit instanceof BlockHitResult bhr
                && hit.m_6662_() == HitResult.Type.BLOCK)
                ? bhr.m_82434_() : Direction.UP;
        List<BlockPos> out = new ArrayList<>();
        // lo and hi always span size values including 0: size 3 gives -1..1, size 4 gives -1..2,
        // size 2 gives 0..1, so even sizes extend one block more to the positive side.
        int lo = -(size - 1) / 2;
        int hi = size / 2;
        Direction.Axis axis = face.m_122434_();
        // Without cube mode only the layer at d = 0, level with the clicked block, is produced.
        int depth = cube ? size : 1;
        for (int d = 0; d < depth; d++) {
            for (int u = lo; u <= hi; u++) {
                for (int v = lo; v <= hi; v++) {
                    BlockPos p = switch (axis) {
                        // Offsets the layer against the face's step, so for a top face of a size-3
                        // cube the layers sit at y, y-1 and y-2, going into the surface.
                        case Y -> center.m_7918_(u, -face.m_122430_() * d, v);
                        case X -> center.m_7918_(-face.m_122429_() * d, u, v);
                        case Z -> center.m_7918_(u, v, -face.m_122431_() * d);
                    };
                    out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * BFS the connected blocks of {@code state}'s block at {@code origin} (6-neighborhood,
     * same block only), up to {@link #MAX_MINING_BLOCKS}. The origin is
     * included first.
     */
    private static List<BlockPos> collectVein(Level level, BlockPos origin, BlockState state) {
        List<BlockPos> out = new ArrayList<>();
        // Positions are marked seen before being checked, so each neighbour is tested once whether
        // it matches or not, and nothing is queued twice.
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        // The cap counts output, not queue size, so once 64 positions are emitted any still-queued
        // neighbours are dropped.
        while (!queue.isEmpty() && out.size() < MAX_MINING_BLOCKS) {
            BlockPos p = queue.poll();
            out.add(p);
            for (Direction d : Direction.values()) {
                BlockPos n = p.m_121945_(d);
                // Matches by block only, so neighbours of the same block in a different state
                // still join the vein.
                if (seen.add(n) && level.m_8055_(n).m_60713_(state.m_60734_())) {
                    queue.add(n);
                }
            }
        }
        return out;
    }

    // ---- tooltip --------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level lvl,
                        List<Component> tip, TooltipFlag flag) {
        int power = getPower(stack);
        // 1 << power shows the same multiplier the speed formula applies, e.g. 16 at power 4.
        tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.power", power, getMaxPower(), 1 << power)
                .m_130940_(power > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        int size = getSize(stack);
        // Size is passed twice to fill both dimensions of the shown area.
        tip.add(Component.m_237110_(isCube(stack) ? "tooltip.elsazo.pickaxe.cube" : "tooltip.elsazo.pickaxe.face", size, size)
                .m_130940_(ChatFormatting.AQUA));
        if (keepsOres(stack)) tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.keep_ores").m_130940_(ChatFormatting.GREEN));
        if (hasVein(stack)) tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.vein").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.wild", MiningRules.rangeOf(tier), MiningRules.rangeOf(tier)).m_130940_(ChatFormatting.YELLOW));
        // Shows half the tier's maximum size: 8 for Stellarite, 16 for Celestium.
        tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.mining", getMaxSize() / 2, getMaxSize() / 2).m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237115_(isToChest(stack) ? "tooltip.elsazo.pickaxe.to_chest" : "tooltip.elsazo.pickaxe.direct").m_130940_(ChatFormatting.DARK_AQUA));
        tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.smelt").m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237115_(tier.isCelestium()
                ? "tooltip.elsazo.pickaxe.sense.celestium"
                : "tooltip.elsazo.pickaxe.sense.stellarite").m_130940_(ChatFormatting.AQUA));
        // Builds the level through the enchantment.level translation key, so 3 or 5 is shown in
        // the game's own level format.
        tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.fortune", Component.m_237115_("enchantment.level." + getFortuneLevel())).m_130940_(ChatFormatting.LIGHT_PURPLE));
        int voided = getVoidedBlocks(stack).size();
        // The voiding line appears only when at least one block is on the voided list.
        if (voided > 0) tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.voiding", voided).m_130940_(ChatFormatting.RED));
        tip.add(Component.m_237115_(tier.isCelestium() ? "tooltip.elsazo.celestium_pickaxe.bits" : "tooltip.elsazo.stellarite_pickaxe.bits").m_130940_(tier.isCelestium() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA));
        tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.keys").m_130940_(ChatFormatting.DARK_GRAY));
        tip.add(Component.m_237115_("tooltip.elsazo.stellar.unbreakable").m_130940_(ChatFormatting.GRAY));
    }

    /** Is the passed stack a Celestium pickaxe? */
    public static boolean isCelestiumPickaxe(ItemStack s) {
        // Any item other than a StellarPickaxe gives false.
        return s.m_41720_() instanceof StellarPickaxe sp && sp.tier.isCelestium();
    }
}
