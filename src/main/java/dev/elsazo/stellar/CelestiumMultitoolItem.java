/*
 * Adds area breaking, reach and particle effects to a celestium sword item. onBlockStartBreak
 * picks its targets from tree, a breadth-first walk of log-tagged blocks plus nearby
 * non-persistent leaves, or from dig, a 3x3 in the plane of the struck face. It then breaks each
 * target through PickaxeDrops, which collects overflow into a shared spill list. The BREAKING set
 * holds the player's id while that loop runs, so a nested call for the same player returns false
 * instead of starting another area break. The main-hand attribute map is built lazily, once per
 * item instance, and reused.
 */
package dev.elsazo.stellar;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.elsazo.boss.RealmService;
import dev.elsazo.core.TransientState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The celestium multitool: a celestium {@link StellarSwordItem} that also mines like an axe and
 * a shovel. Breaking a log fells up to {@link #TREE_LIMIT} connected logs plus their natural
 * leaves, breaking a shovel block digs the 3x3 around it, all via {@link PickaxeDrops}. Held in
 * the main hand it also extends entity and block reach.
 */
public class CelestiumMultitoolItem extends StellarSwordItem {

    public static final float DAMAGE_BONUS = 1.15F;
    /** Most logs felled at once. */
    public static final int TREE_LIMIT = 200;
    /** Most leaves taken along with a felled tree. */
    static final int LEAF_LIMIT = 300;

    /** Mining speeds on shovel and axe blocks. */
    static final float SHOVEL_SPEED = 80f;
    static final float AXE_SPEED = 64f;

    /**
     * Ids of players with an area break in progress; an id is added just before the break loop and
     * removed in a finally block, so an exception while breaking cannot leave it stuck.
     */
    private static final Set<UUID> BREAKING = TransientState.track(new HashSet<>());

    /** Reach added while held in the main hand. */
    public static final double ENTITY_REACH_BONUS = 2.0;
    public static final double BLOCK_REACH_BONUS = 1.5;

    /**
     * Fixed ids keep the two reach modifiers identical each time the main-hand map is built.
     */
    private static final UUID ENTITY_REACH_ID =
            UUID.fromString("7c1e5a52-3f0b-4d7e-9a61-2f8d0c4b9e11");
    private static final UUID BLOCK_REACH_ID =
            UUID.fromString("0b93f6d4-8c2a-4e57-b1d8-6a4e2c9f7d35");

    /**
     * Stays null until the first MAINHAND query; whatever base modifiers the parent returns at
     * that moment are frozen into the cached map for later calls.
     */
    @Nullable
    private Multimap<Attribute, AttributeModifier> mainHand;

    public CelestiumMultitoolItem(Item.Properties props) {
        super(StellarTier.CELESTIUM, props);
    }

    /** Main-hand modifiers plus the reach bonuses, built once. */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> base = super.m_7167_(slot);
        // Other slots get the parent's map unchanged; only the main hand adds reach, as ADDITION
        // modifiers, so 2.0 entity reach and 1.5 block reach are added flat on top of the player's
        // base values.
        if (slot != EquipmentSlot.MAINHAND) return base;
        if (mainHand == null) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
            b.putAll(base);
            b.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(ENTITY_REACH_ID, "Multitool reach",
                    ENTITY_REACH_BONUS, AttributeModifier.Operation.ADDITION));
            b.put(ForgeMod.BLOCK_REACH.get(), new AttributeModifier(BLOCK_REACH_ID, "Multitool reach",
                    BLOCK_REACH_BONUS, AttributeModifier.Operation.ADDITION));
            mainHand = b.build();
        }
        return mainHand;
    }

    @Override
    public float baseDamage() {
        return 575f;
    }

    @Override
    public void m_6883_(@NotNull ItemStack stack, @NotNull Level level,
                              @NotNull Entity e, int slot, boolean selected) {
        super.m_6883_(stack, level, e, slot, selected);
        // The particle trail runs only when the level flag f_46443_ is set, the slot is selected
        // and the holder is a player.
        if (!level.f_46443_ || !selected || !(e instanceof Player p)) return;
        // The stack must be the very object that m_21205_ returns, and m_188503_(3) must give 0,
        // one value of three, which thins the effect to a fraction of ticks.
        if (p.m_21205_() != stack || level.f_46441_.m_188503_(3) != 0) return;
        double yaw = Math.toRadians(p.f_20883_);
        // Moves the point 0.45 blocks back against the yaw direction: with yaw 0 the cos term
        // takes 0.45 off x and the sin term leaves z as it is.
        double hx = p.m_20185_() - Math.cos(yaw) * 0.45, hz = p.m_20189_() - Math.sin(yaw) * 0.45;
        level.m_7106_(ParticleTypes.f_123789_,
                hx + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                p.m_20186_() + 0.8 + level.f_46441_.m_188500_() * 1.2,
                hz + (level.f_46441_.m_188500_() - 0.5) * 0.6, 0, 0.01, 0);
        // A second particle appears on one roll in four of those ticks, drifting down at 0.03 per
        // tick from between 1.6 and 2.2 above m_20186_.
        if (level.f_46441_.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_123810_,
                    hx, p.m_20186_() + 1.6 + level.f_46441_.m_188500_() * 0.6, hz, 0, -0.03, 0);
        }
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The parent's result is kept and returned unchanged; the two bursts are sent only for
        // server players, centred at half the target's height.
        boolean r = super.m_7579_(stack, target, attacker);
        if (attacker instanceof ServerPlayer sp) {
            sp.m_284548_().m_8767_(ParticleTypes.f_123789_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    30, 0.4, 0.5, 0.4, 0.3);
            sp.m_284548_().m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    12, 0.3, 0.4, 0.3, 0.4);
        }
        return r;
    }

    @Override
    public float m_8102_(@NotNull ItemStack stack, @NotNull BlockState state) {
        // Shovel-tagged blocks mine at 80 and axe-tagged ones at 64; a block carrying both tags
        // takes the shovel speed, and any other block uses the sword's speed.
        if (state.m_204336_(BlockTags.f_144283_)) return SHOVEL_SPEED;
        if (state.m_204336_(BlockTags.f_144280_)) return AXE_SPEED;
        return super.m_8102_(stack, state);
    }

    @Override
    public boolean isCorrectToolForDrops(@NotNull ItemStack stack, @NotNull BlockState state) {
        // Shovel and axe blocks count as correctly harvested too.
        return state.m_204336_(BlockTags.f_144283_)
                || state.m_204336_(BlockTags.f_144280_)
                || super.isCorrectToolForDrops(stack, state);
    }

    /** Breaking a log fells the tree; breaking a shovel block digs the 3x3 around it. */
    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        // Returning false lets the ordinary single-block break run; the BREAKING check stops a
        // nested call for a player whose area break is already running.
        if (!(player instanceof ServerPlayer sp) || !(player.m_9236_() instanceof ServerLevel level)
                || BREAKING.contains(sp.m_20148_())) return false;
        if (sp.m_6144_()) return false;   // sneaking: break just this block
        if (RealmService.isRealm(level)) return false;   // no area breaking in realms
        // The origin's state is read before anything breaks: a log origin uses tree, a
        // shovel-tagged origin uses dig, and anything else gets an empty list.
        BlockState origin = level.m_8055_(pos);
        boolean tree = origin.m_204336_(BlockTags.f_13106_);
        var targets = tree ? tree(level, pos)
                : origin.m_204336_(BlockTags.f_144283_) ? dig(sp, level, pos) : List.<BlockPos>of();
        // A list of one holds only the origin, and tree returns an empty list when no natural
        // leaves are found, so both cases fall back to a normal break.
        if (targets.size() <= 1) return false;
        List<ItemStack> spill = new ArrayList<>();
        BREAKING.add(sp.m_20148_());
        try {
            for (BlockPos p : targets) {
                // The origin is part of every target list, so it is broken here as well, which is
                // why the method returns true once the loop is done.
                if (!level.m_8055_(p).m_60795_()) PickaxeDrops.breakBlock(sp, level, p, stack, spill);
            }
        } finally {
            BREAKING.remove(sp.m_20148_());
        }
        // Only the presence of leftovers in spill matters here; it triggers the grey message and
        // nothing else.
        if (!spill.isEmpty()) {
            sp.m_5661_(Component.m_237115_("message.elsazo.multitool.full")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
        if (tree) {
            level.m_5594_(null, pos, SoundEvents.f_12630_, SoundSource.PLAYERS, 1.2f, 0.6f);
            level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 0.7f);
        }
        return true;
    }

    /**
     * The felled tree: follow logs sideways and up from the origin, then, if natural leaves touch
     * any of those logs, add the natural leaves (distance up to 4) within 5 blocks of a log.
     * Returns an empty list when no natural leaf touches the logs.
     */
    public static List<BlockPos> tree(Level level, BlockPos origin) {
        // Breadth-first walk in which seen marks every position already examined, log or not, so
        // each is checked once; the walk stops after TREE_LIMIT logs even with positions still
        // queued.
        List<BlockPos> logs = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        boolean natural = false;   // only logs touching natural leaves count as a tree
        // Bounding box of the visited logs, used to size the leaf scan; there is no minY because
        // no neighbour below the origin is ever visited.
        int minX = origin.m_123341_(), maxX = minX, minZ = origin.m_123343_(), maxZ = minZ, maxY = origin.m_123342_();
        while (!queue.isEmpty() && logs.size() < TREE_LIMIT) {
            BlockPos p = queue.poll();
            logs.add(p);
            minX = Math.min(minX, p.m_123341_());
            maxX = Math.max(maxX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_());
            maxZ = Math.max(maxZ, p.m_123343_());
            maxY = Math.max(maxY, p.m_123342_());
            for (Direction d : Direction.values()) {
                // All six neighbours of each visited log are tested, and a single natural leaf
                // anywhere marks the whole set as a tree.
                if (naturalLeaf(level.m_8055_(p.m_121945_(d)))) natural = true;
            }
            // Neighbours one step sideways or up, never below the origin's level and never further
            // than 10 blocks sideways from the origin.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = 0; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = p.m_7918_(dx, dy, dz);
                        // Example: with the origin at x=0, neighbours from x=-10 to x=10 are
                        // accepted, and a log at x=11 is never queued, however it connects.
                        if (n.m_123342_() < origin.m_123342_()
                                || Math.abs(n.m_123341_() - origin.m_123341_()) > 10
                                || Math.abs(n.m_123343_() - origin.m_123343_()) > 10) continue;
                        if (seen.add(n) && level.m_8055_(n).m_204336_(BlockTags.f_13106_)) queue.add(n);
                    }
                }
            }
        }
        if (!natural) return List.of();
        List<BlockPos> out = new ArrayList<>(logs);
        int leaves = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans from the origin's y to four above the top log, and four beyond the log box
        // sideways; a lone trunk from y=64 to y=69 gives a 9x9 footprint over 10 layers, and every
        // loop stops at LEAF_LIMIT.
        for (int y = origin.m_123342_(); y <= maxY + 4 && leaves < LEAF_LIMIT; y++) {
            for (int x = minX - 4; x <= maxX + 4 && leaves < LEAF_LIMIT; x++) {
                for (int z = minZ - 4; z <= maxZ + 4 && leaves < LEAF_LIMIT; z++) {
                    BlockState s = level.m_8055_(m.m_122178_(x, y, z));
                    // A leaf counts only if it is non-persistent, its distance value is at most 4,
                    // and some log lies within 5 on every axis, which makes the search region a
                    // cube, not a sphere.
                    if (naturalLeaf(s) && s.m_61143_(LeavesBlock.f_54418_) <= 4 && nearAny(logs, m, 5)) {
                        // out gets the result of m_7949_ rather than m itself, because m is
                        // overwritten on the next iteration.
                        out.add(m.m_7949_());
                        leaves++;
                    }
                }
            }
        }
        return out;
    }

    /** Leaves that are not persistent, i.e. not player-placed. */
    private static boolean naturalLeaf(BlockState s) {
        // A leaves block that lacks the persistence property is never treated as natural.
        return s.m_60734_() instanceof LeavesBlock && s.m_61138_(LeavesBlock.f_54419_)
                && !s.m_61143_(LeavesBlock.f_54419_);
    }

    /**
     * Checks each log in turn, so the leaf scan costs the box volume times up to 200 logs.
     */
    private static boolean nearAny(List<BlockPos> logs, BlockPos p, int r) {
        for (BlockPos l : logs) {
            if (Math.abs(l.m_123341_() - p.m_123341_()) <= r && Math.abs(l.m_123342_() - p.m_123342_()) <= r
                    && Math.abs(l.m_123343_() - p.m_123343_()) <= r) return true;
        }
        return false;
    }

    /** The 3x3 of shovel blocks in the plane of the face being dug (falls back to the floor). */
    static List<BlockPos> dig(ServerPlayer sp, ServerLevel level, BlockPos origin) {
        // Casts a ray of 8 blocks from the player; a miss or a non-block hit falls back to UP,
        // which gives a horizontal 3x3.
        HitResult hit = sp.m_19907_(8, 1f, false);
        Direction face = hit instanceof BlockHitResult bhr
                && hit.m_6662_() == HitResult.Type.BLOCK
                ? bhr.m_82434_() : Direction.UP;
        List<BlockPos> out = new ArrayList<>();
        out.add(origin);
        for (int u = -1; u <= 1; u++) {
            for (int v = -1; v <= 1; v++) {
                if (u == 0 && v == 0) continue;
                // u and v span the two axes perpendicular to the face's axis: a face on the Z axis
                // digs an x-y square.
                BlockPos p = switch (face.m_122434_()) {
                    case Y -> origin.m_7918_(u, 0, v);
                    case X -> origin.m_7918_(0, u, v);
                    case Z -> origin.m_7918_(u, v, 0);
                };
                BlockState s = level.m_8055_(p);
                // Neighbours must pass the shovel tag and the three further state checks; the
                // origin skips all of them and always comes first in the list.
                if (s.m_204336_(BlockTags.f_144283_) && s.m_60800_(level, p) >= 0
                        && level.m_7702_(p) == null && s.m_60819_().m_76178_()) out.add(p);
            }
        }
        return out;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The item's own lines come first and the parent's are appended after them; the axe line
        // takes TREE_LIMIT as an argument, so the number shown follows the constant.
        tip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tip.add(Component.m_237110_("tooltip.elsazo.celestium_multitool.axe", TREE_LIMIT)
                .m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool.shovel")
                .m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool.reach")
                .m_130940_(ChatFormatting.AQUA));
        tip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool.rules")
                .m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tip, flag);
    }
}
