package dev.elsazo.stellar;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import dev.elsazo.core.TrackedCollections;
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
 * The Celestium Multitool: a Celestium sword with extra entity and block reach that also mines
 * like an axe and a shovel. Breaking a log fells the whole tree with its nearby leaves; breaking
 * a block of the other tool tag also breaks its neighbours in the plane of the struck face.
 */
public class CelestiumMultitool extends StellarSword {

    public static final float ATTACK_SPEED_MULTIPLIER = 1.15f;
    /** Maximum number of logs collected from one tree. */
    public static final int MAX_TREE_BLOCKS = 200;
    /**
     * Cap on leaves added to one batch. Every loop of the leaf scan checks it, so the scan stops
     * as soon as it is reached.
     */
    static final int MAX_LEAVES = 300;
    /** Mining speed on blocks in the first matched tool tag. */
    static final float FAST_MINING_SPEED = 80f;
    /** Mining speed on blocks in the second matched tool tag. */
    static final float MEDIUM_MINING_SPEED = 64f;

    /** Players currently breaking a batch, so the extra breaks do not start another batch. */
    private static final Set<UUID> activeBreakers = TrackedCollections.registerCollection(new HashSet<>());

    /** Long-range sword: +2m entity reach for melee, +1.5m block reach for mining. */
    public static final double ENTITY_REACH_BONUS = 2.0;
    public static final double BLOCK_REACH_BONUS = 1.5;

    /**
     * Fixed ids, so each bonus is the same modifier every time the map is built.
     */
    private static final UUID ENTITY_REACH_MODIFIER_ID = UUID.fromString("7c1e5a52-3f0b-4d7e-9a61-2f8d0c4b9e11");
    private static final UUID BLOCK_REACH_MODIFIER_ID = UUID.fromString("0b93f6d4-8c2a-4e57-b1d8-6a4e2c9f7d35");

    /** Main-hand modifiers with the reach bonuses added, built once. */
    @Nullable
    private Multimap<Attribute, AttributeModifier> cachedModifiers;

    public CelestiumMultitool(Item.Properties props) {
        super(StellarTier.CELESTIUM, props);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        var modifiers = super.m_7167_(slot);
        // Only the main hand gets the reach bonuses. Other slots return the parent's modifiers
        // untouched.
        if (slot != EquipmentSlot.MAINHAND) {
            return modifiers;
        }
        // Built once per item instance and reused. Later changes to the parent's main-hand
        // modifiers are not reflected.
        if (this.cachedModifiers == null) {
            var builder = ImmutableMultimap.<Attribute, AttributeModifier>builder();
            builder.putAll(modifiers);
            builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(
                    ENTITY_REACH_MODIFIER_ID, "Multitool reach", ENTITY_REACH_BONUS,
                    AttributeModifier.Operation.ADDITION));
            builder.put(ForgeMod.BLOCK_REACH.get(), new AttributeModifier(
                    BLOCK_REACH_MODIFIER_ID, "Multitool reach", BLOCK_REACH_BONUS,
                    AttributeModifier.Operation.ADDITION));
            this.cachedModifiers = builder.build();
        }
        return this.cachedModifiers;
    }

    @Override
    public float getAttackDamage() {
        return 575.0f;
    }

    @Override
    public void m_6883_(@NotNull ItemStack stack, @NotNull Level level, @NotNull Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Runs only on the client, only while selected, and only when this exact stack object is
        // the main-hand item.
        if (!level.f_46443_ || !selected || !(entity instanceof Player player) || player.m_21205_() != stack) {
            return;
        }
        // Returns early unless the random roll is 0, so particles appear on only some ticks.
        if (level.f_46441_.m_188503_(3) != 0) {
            return;
        }
        // The spawn point is offset 0.45 blocks from the player, by -cos and -sin of the body yaw.
        double yaw = Math.toRadians(player.f_20883_);
        double x = player.m_20185_() - Math.cos(yaw) * 0.45;
        double z = player.m_20189_() - Math.sin(yaw) * 0.45;
        level.m_7106_(ParticleTypes.f_123789_,
            x + (level.f_46441_.m_188500_() - 0.5) * 0.6,
            player.m_20186_() + 0.8 + level.f_46441_.m_188500_() * 1.2,
            z + (level.f_46441_.m_188500_() - 0.5) * 0.6,
            0.0, 0.01, 0.0);
        if (level.f_46441_.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_123810_,
                x,
                player.m_20186_() + 1.6 + level.f_46441_.m_188500_() * 0.6,
                z,
                0.0, -0.03, 0.0);
        }
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        boolean hit = super.m_7579_(stack, target, attacker);
        if ((attacker instanceof ServerPlayer player)) {
            player.m_284548_().m_8767_(ParticleTypes.f_123789_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                30, 0.4, 0.5, 0.4, 0.30);
            player.m_284548_().m_8767_(ParticleTypes.f_123797_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                12, 0.30, 0.40, 0.30, 0.40);
        }
        return hit;
    }

    @Override
    public float m_8102_(@NotNull ItemStack stack, @NotNull BlockState state) {
        // Checked in order, so a block in both tags gets the fast speed.
        if (state.m_204336_(BlockTags.f_144283_)) {
            return FAST_MINING_SPEED;
        }
        if (state.m_204336_(BlockTags.f_144280_)) {
            return MEDIUM_MINING_SPEED;
        }
        return super.m_8102_(stack, state);
    }

    @Override
    public boolean isCorrectToolForDrops(@NotNull ItemStack stack, @NotNull BlockState state) {
        return state.m_204336_(BlockTags.f_144283_) || state.m_204336_(BlockTags.f_144280_)
            || super.isCorrectToolForDrops(stack, state);
    }

    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        // Returning false lets the normal single-block break go ahead. This happens on the client,
        // during a batch already running for this player, under m_6144_, or in the boss realm.
        if (!(player instanceof ServerPlayer serverPlayer) || !(player.m_9236_() instanceof ServerLevel level)
            || activeBreakers.contains(serverPlayer.m_20148_())
            || serverPlayer.m_6144_()
            || dev.elsazo.boss.RealmTeleport.isRealm(level)) {
            return false;
        }
        BlockState target = level.m_8055_(pos);
        // Logs take the tree path even if they also carry the other tag. Blocks in neither tag
        // break normally.
        boolean isLog = target.m_204336_(BlockTags.f_13106_);
        List<BlockPos> batch;
        if (isLog) {
            batch = findTreeBlocks(level, pos);
        } else if (target.m_204336_(BlockTags.f_144283_)) {
            batch = findFaceNeighbors(serverPlayer, level, pos);
        } else {
            return false;
        }
        // Includes the empty list returned for a tree with no leaves, and a face with no matching
        // neighbours.
        if (batch.size() <= 1) {
            return false;
        }
        List<ItemStack> drops = new java.util.ArrayList<>();
        // The guard makes any onBlockStartBreak reached while this loop runs return false. The
        // finally clears it even if a break throws; otherwise this player could never batch again.
        activeBreakers.add(serverPlayer.m_20148_());
        try {
            for (BlockPos each : batch) {
                // Each state is read again, since earlier breaks in this loop can change later
                // positions.
                if (!level.m_8055_(each).m_60795_()) {
                    OreDropHandler.captureBreakDrops(serverPlayer, level, each, stack, drops);
                }
            }
        } finally {
            activeBreakers.remove(serverPlayer.m_20148_());
        }
        // Shown only when captureBreakDrops leaves stacks in the list.
        if (!drops.isEmpty()) {
            serverPlayer.m_5661_(Component.m_237115_("message.elsazo.multitool.full")
                .m_130940_(ChatFormatting.GRAY), true);
        }
        if (isLog) {
            level.m_5594_(null, pos, SoundEvents.f_12630_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
            level.m_5594_(null, pos, SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        }
        // True cancels the normal break. The struck position is always the first batch entry, so
        // it was already broken in the loop.
        return true;
    }

    /**
     * Connected logs of the struck tree at or above the origin, plus nearby natural leaves;
     * empty when none of the logs touches leaves.
     */
    public static List<BlockPos> findTreeBlocks(Level level, BlockPos origin) {
        List<BlockPos> logs = new java.util.ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        var queue = new ArrayDeque<BlockPos>();
        queue.add(origin);
        visited.add(origin);
        boolean touchedFoliage = false;
        int minX = origin.m_123341_();
        int maxX = origin.m_123341_();
        int minZ = origin.m_123343_();
        int maxZ = origin.m_123343_();
        int canopyTop = origin.m_123342_();
        // Breadth-first search capped at MAX_TREE_BLOCKS logs. Logs still queued at the cap are
        // left standing.
        while (!queue.isEmpty() && logs.size() < MAX_TREE_BLOCKS) {
            BlockPos current = queue.poll();
            logs.add(current);
            minX = Math.min(minX, current.m_123341_());
            maxX = Math.max(maxX, current.m_123341_());
            minZ = Math.min(minZ, current.m_123343_());
            maxZ = Math.max(maxZ, current.m_123343_());
            canopyTop = Math.max(canopyTop, current.m_123342_());
            // A log touching leaves on any of its six faces marks the group as a tree. Logs with
            // no adjacent leaves yield an empty list.
            for (Direction face : Direction.values()) {
                if (isLeaves(level.m_8055_(current.m_121945_(face)))) {
                    touchedFoliage = true;
                }
            }
            // Diagonals are followed, but dy runs only 0..1, so the search never goes below the
            // origin's layer.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = 0; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos neighbor = current.m_7918_(dx, dy, dz);
                        if (neighbor.m_123342_() < origin.m_123342_()
                            || Math.abs(neighbor.m_123341_() - origin.m_123341_()) > 10
                            || Math.abs(neighbor.m_123343_() - origin.m_123343_()) > 10
                            || !visited.add(neighbor)) {
                            continue;
                        }
                        if (level.m_8055_(neighbor).m_204336_(BlockTags.f_13106_)) {
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }
        if (!touchedFoliage) {
            return List.of();
        }
        List<BlockPos> batch = new java.util.ArrayList<>(logs);
        // Only non-persistent leaves with a distance of 4 or less, within 5 blocks of a collected log, are added.
        int leaves = 0;
        var walk = new BlockPos.MutableBlockPos();
        // Scan box runs from the origin's height to 4 above the highest log, and 4 beyond the
        // logs' x and z extent. For logs spanning x 0..2 it covers x -4..6.
        for (int y = origin.m_123342_(); y <= canopyTop + 4 && leaves < MAX_LEAVES; y++) {
            for (int x = minX - 4; x <= maxX + 4 && leaves < MAX_LEAVES; x++) {
                for (int z = minZ - 4; z <= maxZ + 4 && leaves < MAX_LEAVES; z++) {
                    BlockState state = level.m_8055_(walk.m_122178_(x, y, z));
                    if (isLeaves(state) && state.m_61143_(LeavesBlock.f_54418_) <= 4
                        && isWithinRange(logs, walk, 5)) {
                        // walk is reused for every position, so a separate position must be
                        // stored.
                        batch.add(walk.m_7949_());
                        leaves++;
                    }
                }
            }
        }
        return batch;
    }

    private static boolean isLeaves(BlockState state) {
        // States without the property are not counted as leaves.
        return state.m_60734_() instanceof LeavesBlock
            && state.m_61138_(LeavesBlock.f_54419_)
            && !state.m_61143_(LeavesBlock.f_54419_);
    }

    /**
     * Per-axis test, a cube rather than a sphere. Range 5 is an 11x11x11 cube around each log.
     */
    private static boolean isWithinRange(List<BlockPos> logs, BlockPos leaf, int range) {
        for (BlockPos log : logs) {
            if (Math.abs(log.m_123341_() - leaf.m_123341_()) <= range
                && Math.abs(log.m_123342_() - leaf.m_123342_()) <= range
                && Math.abs(log.m_123343_() - leaf.m_123343_()) <= range) {
                return true;
            }
        }
        return false;
    }

    /** The origin plus matching blocks in the 3x3 plane of the struck face around it. */
    static List<BlockPos> findFaceNeighbors(ServerPlayer player, ServerLevel level, BlockPos origin) {
        // UP, meaning a horizontal 3x3, is used when the trace does not report a block hit.
        Direction face = Direction.UP;
        var hit = player.m_19907_(8.0, 1.0f, false);
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            face = blockHit.m_82434_();
        }
        List<BlockPos> batch = new java.util.ArrayList<>();
        // The origin is added unconditionally, so the list always has at least one element.
        batch.add(origin);
        for (int uOffset = -1; uOffset <= 1; uOffset++) {
            for (int vOffset = -1; vOffset <= 1; vOffset++) {
                if (uOffset == 0 && vOffset == 0) {
                    continue;
                }
                // Varies the two axes across the face's axis. For an X face at (0,64,0) this
                // covers y 63..65 and z -1..1.
                BlockPos wallNeighbor = switch (face.m_122434_()) {
                    case Y -> origin.m_7918_(uOffset, 0, vOffset);
                    case X -> origin.m_7918_(0, uOffset, vOffset);
                    case Z -> origin.m_7918_(uOffset, vOffset, 0);
                };
                BlockState neighborState = level.m_8055_(wallNeighbor);
                // Neighbours must carry the same tag, give a non-negative m_60800_ value, have no
                // m_7702_ result, and have a fluid state passing m_76178_.
                if (neighborState.m_204336_(BlockTags.f_144283_)
                    && neighborState.m_60800_(level, wallNeighbor) >= 0.0f
                    && level.m_7702_(wallNeighbor) == null
                    && neighborState.m_60819_().m_76178_()) {
                    batch.add(wallNeighbor);
                }
            }
        }
        return batch;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool")
            .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237110_("tooltip.elsazo.celestium_multitool.axe", MAX_TREE_BLOCKS)
            .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool.shovel")
            .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool.reach")
            .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.elsazo.celestium_multitool.rules")
            .m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
