package dev.elsazo.stellar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Stellar and Celestium pickaxe: unbreakable, with power levels that
 * multiply mining speed, and area or vein mining around the hit block.
 */
public class StellarPickaxeItem extends PickaxeItem {


    /** Power level, 0 to max; each level doubles mining speed. */
    public static final String TAG_POWER = "Power";
    /** Side length of the shaped area: 1 is just the block you hit. */
    public static final String TAG_SIZE = "Size";
    /** Cube vs face: when on, Size also goes deep along the hit face's normal. */
    public static final String TAG_CUBE = "Cube";
    /** Keep ores: on = the area skips ore blocks entirely. */
    public static final String TAG_KEEP_ORES = "KeepOres";
    /** Vein mining. Celestium only. */
    public static final String TAG_VEIN = "Vein";
    /** Voided block ids, capped at MAX_VOIDED entries. */
    public static final String TAG_VOIDED = "Voided";
    public static final int MAX_VOIDED = 256;

    private static final int EFFICIENCY = 10;
    /** Vein-mining block cap. */
    private static final int VEIN_LIMIT = 64;
    /** Breaks we started ourselves: re-entry guard for onBlockStartBreak. */
    static final Set<UUID> BREAKING = new HashSet<>();
    private final StellarTier tier;

    public StellarPickaxeItem(StellarTier tier, Item.Properties props) {
        // The attack damage bonus is 1 and the attack speed modifier is -2.8.
        super(tier, 1, -2.8F, props.m_41487_(1).m_41486_());
        this.tier = tier;
    }

    public StellarTier tier() {
        return tier;
    }

    /** Five for Stellar, ten for Celestium. */
    public int maxPower() {
        return tier.isCelestium() ? 10 : 5;
    }
    public int maxSize() {
        return tier.isCelestium() ? 32 : 16;
    }

    public static int power(ItemStack stack) {
        return stack.m_41784_().m_128451_(TAG_POWER);
    }

    public static int size(ItemStack stack) {
        CompoundTag t = stack.m_41784_();
        // A missing Size reads as 1, meaning just the hit block. A stored value is not clamped
        // here; applySettings clamps it.
        return t.m_128441_(TAG_SIZE) ? t.m_128451_(TAG_SIZE) : 1;
    }
    public static boolean cube(ItemStack stack) {
        return stack.m_41784_().m_128471_(TAG_CUBE);
    }
    public static boolean keepOres(ItemStack stack) {
        return stack.m_41784_().m_128471_(TAG_KEEP_ORES);
    }
    public static boolean vein(ItemStack stack) {
        return stack.m_41784_().m_128471_(TAG_VEIN);
    }

    public static Set<String> voided(ItemStack stack) {
        // This read does not create tag data. With nothing stored, it returns an empty immutable
        // set.
        CompoundTag t = stack.m_41783_();
        if (t == null || !t.m_128441_(TAG_VOIDED)) return Set.of();
        // Type 8 selects string entries, matching the StringTags that setVoided writes.
        ListTag list = t.m_128437_(TAG_VOIDED, 8);
        Set<String> out = new HashSet<>();
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }
    /** Stores at most MAX_VOIDED non-empty ids of up to 128 characters; the rest are dropped. */
    public static void setVoided(ItemStack stack, Collection<String> kinds) {
        ListTag list = new ListTag();
        for (String k : kinds) {
            // The cap is checked before adding, so at most MAX_VOIDED ids are kept. Duplicates in
            // kinds are stored as given; voided() collapses them into a set.
            if (list.size() >= MAX_VOIDED) break;
            if (!k.isEmpty() && k.length() <= 128) list.add(StringTag.m_129297_(k));
        }
        // An empty list removes the key rather than storing an empty list.
        if (list.isEmpty()) stack.m_41784_().m_128473_(TAG_VOIDED);
        else stack.m_41784_().m_128365_(TAG_VOIDED, list);
    }

    public void setPower(ItemStack stack, int power) {
        // Power is clamped to 0..maxPower. For example, 12 on a Stellar pick stores 5.
        stack.m_41784_().m_128405_(TAG_POWER, Math.max(0, Math.min(maxPower(), power)));
    }

    /** Writes all area settings at once; power is set separately. */
    public void applySettings(ItemStack stack, int size, boolean cube, boolean keepOres, boolean vein) {
        CompoundTag t = stack.m_41784_();
        // Size is clamped to 1..maxSize, so a setting of 0 stores 1.
        t.m_128405_(TAG_SIZE, Math.max(1, Math.min(maxSize(), size)));
        t.m_128379_(TAG_CUBE, cube);
        t.m_128379_(TAG_KEEP_ORES, keepOres);
        // Vein is forced off on Stellar picks whatever the caller passes.
        t.m_128379_(TAG_VEIN, vein && tier.isCelestium());
    }

    /**
     * Adds 101 to the tool's speed, then doubles it per power level.
     * Speeds of 1 or less (the wrong tool for the block) stay untouched.
     */
    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        // Example: a base speed of 9 becomes 110, and at power 3 that is 880. Power 10 multiplies
        // by 1024.
        float base = super.m_8102_(stack, state);
        if (base <= 1.0F) return base;
        base += 101.0F;
        return base * (float) Math.pow(2, power(stack));
    }

    @Override
    public boolean m_41465_() {
        return false;
    }
    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }
    @Override
    public boolean m_5812_(ItemStack stack) {
        return power(stack) > 0;
    }
    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }
    @Override
    public boolean m_41386_(DamageSource source) {
        return false;
    }
    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }
    // Only re-run the equip animation on slot changes or item swaps, not on tag updates.
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    /**
     * Breaks the hit block now and queues the rest of the shaped area for
     * later ticks. Sneaking, or a block the area may not break, limits the
     * hit to that single block.
     */
    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        // Returning false leaves the break to the normal path. This covers client calls and the
        // nested call made by our own breakBlock.
        if (!(player instanceof ServerPlayer sp) || !(player.m_9236_() instanceof ServerLevel level)
                || BREAKING.contains(player.m_20148_())) return false;

        BlockState origin = level.m_8055_(pos);
        boolean more = breakable(level, pos, origin, stack) && !player.m_6144_();
        PickaxeRules.Place place = PickaxeRules.placeOf(sp, pos);
        boolean mining = place == PickaxeRules.Place.MINING;
        boolean full = place == PickaxeRules.Place.HOME;
        // The size is capped by where the block is.
        int cap = PickaxeRules.cap(tier, maxSize(), place);
        // The stored size is only read here, never rewritten, so moving to a place with a higher
        // cap restores it.
        int size = Math.min(size(stack), cap);
        // Cube mode only where the place allows it.
        boolean cube = PickaxeRules.cubeAllowed(place) && cube(stack);
        // Vein mining applies only when the hit block is an ore. Its list is bounded by
        // VEIN_LIMIT, not by the place cap.
        List<BlockPos> targets = !more ? List.of()
                : vein(stack) && origin.m_204336_(Tags.Blocks.ORES) ? veinOf(level, pos, origin)
                : area(sp, pos, size, cube);

        PickaxeUndo.Hit hit = PickaxeUndo.begin(sp);

        // Guard against re-entry while breaking the hit block ourselves.
        BREAKING.add(player.m_20148_());
        // The hit block is broken inside the undo scope.
        PickaxeUndo.use(hit);
        // The finally block clears the guard and the undo scope even if breakBlock throws.
        // Otherwise this player's later breaks would be ignored.
        try {
            PickaxeDrops.breakBlock(sp, level, pos, stack);
        } finally {
            BREAKING.remove(player.m_20148_());
            PickaxeUndo.use(null);
        }
        // The rest of the area is broken by a job on later ticks.
        List<BlockPos> rest = new ArrayList<>(targets);
        // This removes by value, not by index. The origin appears once in both area() and
        // veinOf().
        rest.remove(pos); // the origin already broke above
        // With nothing left to queue, the undo hit is finished right away.
        if (rest.isEmpty()) PickaxeUndo.finish(sp, hit);
        else PickaxeJobs.add(new PickaxeJobs.Job(sp, level, stack, pos.m_7949_(),
                rest, full, mining, hit));
        // Returning true skips the normal harvest, because breakBlock already broke the block.
        return true;
    }

    /** Whether the area mining may break this block. */
    static boolean breakable(Level level, BlockPos pos, BlockState state, ItemStack stack) {
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return false; // air and liquids
        if (state.m_60800_(level, pos) < 0) return false; // unbreakable blocks
        if (state.m_204336_(BlockTags.f_13070_)) return false;
        String ns = ForgeRegistries.BLOCKS.getKey(state.m_60734_()).m_135827_();
        if (ns.equals("securitycraft")) return false; // SecurityCraft blocks are left alone
        if (keepOres(stack) && state.m_204336_(Tags.Blocks.ORES)) return false;
        return true;
    }

    /** size x size against the face you hit; cube goes deep along the face normal. */
    private List<BlockPos> area(ServerPlayer player, BlockPos origin, int size, boolean cube) {
        // The ray reaches 8 blocks and ignores fluids. It only picks which face was hit.
        HitResult hit = player.m_19907_(8.0D, 1.0F, false);
        Direction face = hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK
                ? bhr.m_82434_() : Direction.UP; // missed: treat it as a floor
        List<BlockPos> out = new ArrayList<>();
        int lo = -(size - 1) / 2; // 2 -> 0,1 / 3 -> -1,0,1 / 4 -> -1,0,1,2 / 5 -> -2..2
        int hi = size / 2;
        // Each case varies the two axes of the face plane and steps inward
        // along the face normal.
        Direction.Axis axis = face.m_122434_();
        // The list holds size * size * depth positions. For example, a 32 cube gives 32768
        // positions.
        int depth = cube ? size : 1;
        for (int d = 0; d < depth; d++)
            for (int u = lo; u <= hi; u++)
                for (int v = lo; v <= hi; v++)
                    out.add(switch (axis) {
                        // Example: on an UP face, step d is d blocks below the origin, so a cube
                        // digs downward.
                        case Y -> origin.m_7918_(u, -face.m_122430_() * d, v);  // floor/ceiling
                        case X -> origin.m_7918_(-face.m_122429_() * d, u, v);
                        case Z -> origin.m_7918_(u, v, -face.m_122431_() * d);
                    });
        return out; // origin included; the caller drops it
    }

    /** Flood out from the hit block: every same-type neighbour, up to a cap. */
    private static List<BlockPos> veinOf(Level level, BlockPos origin, BlockState state) {
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        // Breadth-first over the six face neighbours, with no diagonals. Matching is by block
        // type, not full state.
        while (!queue.isEmpty() && out.size() < VEIN_LIMIT) {
            BlockPos p = queue.poll();
            out.add(p);
            for (Direction d : Direction.values()) {
                BlockPos n = p.m_121945_(d);
                if (seen.add(n) && level.m_8055_(n).m_60713_(state.m_60734_()))
                    queue.add(n);
            }
        }
        return out;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        int p = power(stack);
        // 1 << p equals the 2^p speed multiplier that m_8102_ applies.
        tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.power", p, maxPower(), 1 << p)
                .m_130940_(p > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        int s = size(stack);
        tip.add(Component.m_237110_(cube(stack) ? "tooltip.elsazo.pickaxe.cube" : "tooltip.elsazo.pickaxe.face", s, s)
                .m_130940_(ChatFormatting.AQUA));
        if (keepOres(stack))
            tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.keep_ores").m_130940_(ChatFormatting.GREEN));
        if (vein(stack))
            tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.vein").m_130940_(ChatFormatting.LIGHT_PURPLE));
        int wild = PickaxeRules.wildSize(tier);
        tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.wild", wild, wild).m_130940_(ChatFormatting.YELLOW));
        // This shows half of maxSize: 8 for Stellar and 16 for Celestium.
        int home = maxSize() / 2;
        tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.mining", home, home).m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.direct").m_130940_(ChatFormatting.DARK_AQUA));
        tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.smelt").m_130940_(ChatFormatting.GOLD));
        int off = voided(stack).size();
        if (off > 0)
            tip.add(Component.m_237110_("tooltip.elsazo.pickaxe.voiding", off).m_130940_(ChatFormatting.RED));
        if (tier.isCelestium())
            tip.add(Component.m_237115_("tooltip.elsazo.celestium_pickaxe.bits").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tip.add(Component.m_237115_("tooltip.elsazo.pickaxe.keys").m_130940_(ChatFormatting.DARK_GRAY));
        tip.add(Component.m_237115_("tooltip.elsazo.stellar.unbreakable").m_130940_(ChatFormatting.GRAY));
    }

    public static boolean isCelestiumPick(ItemStack stack) {
        return stack.m_41720_() instanceof StellarPickaxeItem p && p.tier.isCelestium();
    }
}
