/*
 * Runs a fuel-paid force field once every TICK_INTERVAL server ticks for each (dimension, owner)
 * pair. Block entities feed two in-memory position registries through the add and remove methods.
 * tick gathers every pair from those registries plus owners with recorded panes, and tickOwner
 * then decides power from projectors and builds pane positions with findEnclosure and traceLine.
 * It pushes living entities out of those cells, charges the saved fuel pool and places or removes
 * panes in ForcefieldSavedData. Results go to the states map and to each loaded block entity
 * through updateState; warning sets keep fuel messages from repeating every pass.
 */
package dev.elsazo.stellar.forcefield;

import dev.elsazo.core.FuelMessages;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Central Force Field logic: block-entity registry, pane detection,
 * fuel-based upkeep loop, pushing entities out of planned panes and
 * fill/clear reconciliation.
 */
public final class ForcefieldManager {
    private ForcefieldManager() {}

    /**
     * tick returns early unless server.m_129921_() is a multiple of this, so with 20 the field
     * logic runs on one tick in twenty.
     */
    public static final int TICK_INTERVAL = 20;
    /**
     * A pass costs this times the number of pane positions, so 12 positions take 60000 from the
     * pool.
     */
    public static final long FUEL_PER_BLOCK = 5000L;
    /**
     * Counted in passes, not ticks: the warning fires when pool / cost drops below 60 and re-arms
     * only once it rises above 120.
     */
    public static final int LOW_FUEL_THRESHOLD = 60;

    /**
     * Shared key of both registries; two keys are equal when dimension and owner match.
     */
    private record ForcefieldKey(ResourceKey<Level> dimension, UUID owner) {}

    // Live block positions registered by the block entities, keyed by
    // dimension and owner. Not persisted; the placed panes are kept in
    // ForcefieldSavedData.OwnerData.panes instead.
    private static final Map<ForcefieldKey, Set<BlockPos>> forcefieldBlocks = new HashMap<>();
    /**
     * Projector positions; a field is powered only if one of these passes the checks in tickOwner.
     */
    private static final Map<ForcefieldKey, Set<BlockPos>> projectorBlocks = new HashMap<>();

    /** Last computed field state of an owner. */
    public record FieldState(boolean active, boolean powered, int blockCount, int affectedCount, long cost) {}

    /**
     * Holds the last FieldState per owner, written only for passes in the zone's dimension or for
     * owners without a zone.
     */
    private static final Map<UUID, FieldState> states = TrackedCollections.registerMap(new HashMap());
    /**
     * Owners already sent the low-fuel message; add returns false while the owner is present, so
     * the message goes out once per low spell.
     */
    private static final Set<UUID> lowFuelWarned = TrackedCollections.registerCollection(new HashSet());
    /**
     * Owners already sent the dry message; cleared on the first pass that can pay again.
     */
    private static final Set<UUID> dryWarned = TrackedCollections.registerCollection(new HashSet());

    public static void addForcefieldBlock(Level level, UUID owner, BlockPos pos) {
        forcefieldBlocks.computeIfAbsent(new ForcefieldKey(level.m_46472_(), owner), key -> new HashSet<>())
                .add(pos.m_7949_());
    }

    /**
     * Emptied sets stay in the map, so tick still visits the key and can clear its panes after the
     * last block is gone.
     */
    public static void removeForcefieldBlock(Level level, UUID owner, BlockPos pos) {
        Set<BlockPos> positions = forcefieldBlocks.get(new ForcefieldKey(level.m_46472_(), owner));
        if (positions != null) positions.remove(pos);
    }

    public static void addProjectorBlock(Level level, UUID owner, BlockPos pos) {
        projectorBlocks.computeIfAbsent(new ForcefieldKey(level.m_46472_(), owner), key -> new HashSet<>())
                .add(pos.m_7949_());
    }

    public static void removeProjectorBlock(Level level, UUID owner, BlockPos pos) {
        Set<BlockPos> positions = projectorBlocks.get(new ForcefieldKey(level.m_46472_(), owner));
        if (positions != null) positions.remove(pos);
    }

    /** Drops all registry entries of the given level's dimension. */
    public static void removeLevelBlocks(Level level) {
        // Both registries lose every key of this dimension whatever the owner, and later passes no
        // longer reach those owners through the registries.
        forcefieldBlocks.keySet().removeIf(key -> key.dimension.equals(level.m_46472_()));
        projectorBlocks.keySet().removeIf(key -> key.dimension.equals(level.m_46472_()));
    }

    public static FieldState getState(UUID owner) {
        // Owners that were never ticked get an all-false, zero state; the default is not stored.
        return states.getOrDefault(owner, new FieldState(false, false, 0, 0, 0L));
    }

    public static boolean isPowered(UUID owner) {
        return getState(owner).powered();
    }

    public static void tick(MinecraftServer server) {
        if (server.m_129921_() % TICK_INTERVAL != 0) return;

        ForcefieldSavedData state = ForcefieldSavedData.forServer(server);

        // A set union, so a pair present in both registries is ticked only once.
        Set<ForcefieldKey> allKeys = new HashSet<>(projectorBlocks.keySet());
        allKeys.addAll(forcefieldBlocks.keySet());
        // Also visit owners that still have placed panes, so those panes can
        // be cleared even when none of the owner's block entities is registered.
        ZoneManager zoneManager = ZoneManager.get(server);
        // Owners with recorded panes but no registered blocks are added here so their panes can
        // still be cleared.
        for (Map.Entry<UUID, ForcefieldSavedData.OwnerData> entry : state.getOwners().entrySet()) {
            if (!entry.getValue().panes.isEmpty()) {
                // Owners without a zone fall back to the overworld.
                ZoneState zone = zoneManager.getZone(entry.getKey());
                ResourceKey<Level> dim = zone != null ? zone.dimension : Level.f_46428_;
                allKeys.add(new ForcefieldKey(dim, entry.getKey()));
            }
        }

        for (ForcefieldKey key : allKeys) {
            // Pairs whose dimension has no ServerLevel are skipped for this pass.
            ServerLevel level = server.m_129880_(key.dimension);
            if (level == null) continue;
            // The zone is looked up by owner, not by the key's dimension, so tickOwner itself must
            // check whether the zone lies in this dimension.
            tickOwner(server, level, key, state, zoneManager.getZone(key.owner));
        }
    }

    private static void tickOwner(MinecraftServer server, ServerLevel level, ForcefieldKey key, ForcefieldSavedData state, ZoneState zone) {
        // Creates an owner record if none exists, so the fields read below are available for every
        // key.
        ForcefieldSavedData.OwnerData data = state.getOrCreateOwner(key.owner);
        // Blocks only count when the owner's zone lies in this dimension;
        // without a zone the unpowered branch clears any remaining panes.
        boolean zoneInDim = zone != null && zone.dimension.equals(key.dimension);
        // The pane record and state belong to the zone's dimension; passes for another dimension
        // leave them alone.
        boolean foreign = zone != null && !zoneInDim;

        boolean powered = false;
        // Power needs a zone here: any projector inside the zone that passes both level checks
        // powers the field, and the loop stops at the first.
        if (zoneInDim) {
            for (BlockPos projectorPos : projectorBlocks.getOrDefault(key, Set.of())) {
                if (zone.isWithinZone(projectorPos) && level.m_46749_(projectorPos) && level.m_276867_(projectorPos)) {
                    powered = true;
                    break;
                }
            }
        }

        Set<BlockPos> zoneBlocks = new HashSet<>();
        // Registered field blocks outside the zone are ignored and never frame panes.
        if (zoneInDim) {
            for (BlockPos blockPos : forcefieldBlocks.getOrDefault(key, Set.of())) {
                if (zone.isWithinZone(blockPos)) zoneBlocks.add(blockPos);
            }
        }

        // Counts as filled before this pass only when panes are recorded; foreign passes report
        // false so updateState plays no transition sound for them.
        boolean wasActive = !foreign && !data.panes.isEmpty();

        // Unpowered passes remove panes, except foreign ones, and publish an inactive state that
        // still reports the number of field blocks in the zone.
        if (!powered) {
            if (!foreign) clearBlocks(level, data, state);
            updateState(key.owner, false, false, 0, zoneBlocks.size(), 0L, wasActive, level, zone);
            return;
        }

        // Pane positions are the straight runs of passable blocks between two
        // field blocks; positions whose entities cannot be pushed out are dropped.
        Map<BlockPos, Direction.Axis> enclosure = findEnclosure(level, zoneBlocks);
        // Mutates the enclosure, so the key set taken next and the cost exclude cells whose entity
        // could not be moved.
        clearBlockedPositions(level, enclosure, data, zone);
        Set<BlockPos> enclosureSurface = enclosure.keySet();
        // BigInteger keeps large products from overflowing; 40 positions give 5000 × 40 = 200000.
        BigInteger cost = BigInteger.valueOf(FUEL_PER_BLOCK).multiply(BigInteger.valueOf(enclosureSurface.size()));

        // Powered but with no valid pane positions: the field is active, nothing is charged and
        // any old panes go.
        if (enclosureSurface.isEmpty()) {
            clearBlocks(level, data, state);
            updateState(key.owner, true, false, 0, zoneBlocks.size(), 0L, wasActive, level, zone);
            return;
        }

        // When the pool cannot cover a full pass, nothing is charged and all panes are removed;
        // the reported cost is what the pass would have needed.
        if (data.pool.compareTo(cost) < 0) {
            clearBlocks(level, data, state);
            if (dryWarned.add(key.owner)) {
                FuelMessages.sendFuelMessage(server, key.owner, Component.m_237115_("message.elsazo.fuel.forcefield_dry"));
            }
            updateState(key.owner, true, false, 0, zoneBlocks.size(), cost.longValue(), wasActive, level, zone);
            return;
        }

        dryWarned.remove(key.owner);
        data.pool = data.pool.subtract(cost);
        fillBlocks(level, data, enclosureSurface);
        // Pool and panes changed; mark the saved data dirty.
        state.m_77762_();
        // Integer division of the remaining pool: 250000 left at cost 5000 gives 50, below 60, so
        // the message carries 50.
        BigInteger ticksLeft = data.pool.divide(cost);
        if (ticksLeft.compareTo(BigInteger.valueOf(LOW_FUEL_THRESHOLD)) < 0) {
            if (lowFuelWarned.add(key.owner)) {
                FuelMessages.sendFuelMessage(server, key.owner,
                        Component.m_237110_("message.elsazo.fuel.forcefield_low", new Object[]{ticksLeft.longValue()}));
            }
        } else if (ticksLeft.compareTo(BigInteger.valueOf(LOW_FUEL_THRESHOLD * 2L)) > 0) {
            lowFuelWarned.remove(key.owner);
        }

        // blockCount is the recorded pane count after filling, which can include unloaded panes
        // that fillBlocks kept.
        updateState(key.owner, true, true, data.panes.size(), zoneBlocks.size(), cost.longValue(), wasActive, level, zone);
    }

    /**
     * Publishes the result of one pass. It stores the state, plays a sound at each loaded
     * projector when powered differs from the pre-pass pane state, and pushes the active and
     * guarded flags to every loaded block entity of this key.
     */
    private static void updateState(UUID owner, boolean active, boolean powered, int blockCount, int affectedCount, long cost, boolean wasFilled, ServerLevel level, @Nullable ZoneState zone) {
        if (zone == null || zone.dimension.equals(level.m_46472_())) {
            states.put(owner, new FieldState(active, powered, blockCount, affectedCount, cost));
        }

        ForcefieldKey key = new ForcefieldKey(level.m_46472_(), owner);
        // A first powered pass with no panes recorded plays the powered sound, and a pass losing
        // power with panes present plays the other one.
        if (powered != wasFilled) {
            for (BlockPos projectorPos : projectorBlocks.getOrDefault(key, Set.of())) {
                if (level.m_46749_(projectorPos)) {
                    level.m_5594_(null, projectorPos, powered ? SoundEvents.f_11736_ : SoundEvents.f_11738_, SoundSource.BLOCKS, 1.0F, 0.6F);
                }
            }
        }
        // Both registries are walked so that projectors and field blocks alike get the flags.
        for (Set<BlockPos> set : List.of(projectorBlocks.getOrDefault(key, Set.of()), forcefieldBlocks.getOrDefault(key, Set.of()))) {
            for (BlockPos pos : set) {
                if (level.m_46749_(pos) && level.m_7702_(pos) instanceof ForcefieldBlockEntity blockEntity) {
                    // Guarded when the block lies inside the owner's zone in this dimension.
                    blockEntity.setFieldActive(powered);
                    blockEntity.setGuarded(zone != null && zone.dimension.equals(level.m_46472_()) && zone.isWithinZone(pos));
                }
            }
        }
    }

    /**
     * Maps every position on a straight line (east, south or up) between two
     * field blocks to the axis of that line.
     */
    private static Map<BlockPos, Direction.Axis> findEnclosure(ServerLevel level, Set<BlockPos> zoneBlocks) {
        Map<BlockPos, Direction.Axis> additions = new HashMap<>();
        Direction[] directions = {Direction.EAST, Direction.SOUTH, Direction.UP};

        for (BlockPos blockPos : zoneBlocks) {
            // Lines are not traced from unloaded field blocks.
            if (!level.m_46749_(blockPos)) continue;
            for (Direction dir : directions) {
                List<BlockPos> planeLine = traceLine(level, zoneBlocks, blockPos, dir);
                if (planeLine == null) continue;
                for (BlockPos pos : planeLine) {
                    additions.putIfAbsent(pos, dir.m_122434_());
                }
            }
        }

        return additions;
    }

    /**
     * Pushes living entities out of the planned pane positions; positions
     * whose entity could not be moved are removed from the map.
     */
    private static void clearBlockedPositions(ServerLevel level, Map<BlockPos, Direction.Axis> enclosure, ForcefieldSavedData.OwnerData data, @Nullable ZoneState zone) {
        Set<LivingEntity> handled = new HashSet<>();
        Set<LivingEntity> stuck = new HashSet<>();
        List<BlockPos> survivors = new ArrayList<>();
        for (Map.Entry<BlockPos, Direction.Axis> entry : enclosure.entrySet()) {
            BlockPos pos = entry.getKey();
            // Skip cells already holding this owner's pane.
            if (data.panes.contains(pos) && ForcefieldPaneBlock.isPane(level.m_8055_(pos))) continue;
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, new AABB(pos), entity -> !entity.m_5833_() && entity.m_6084_())) {
                if (!handled.add(entity)) {
                    if (stuck.contains(entity)) survivors.add(pos);
                    continue;
                }
                if (!pushEntityOut(level, entity, pos, entry.getValue(), enclosure, zone)) {
                    stuck.add(entity);
                    survivors.add(pos);
                }
            }
        }
        // Removal waits until the loop ends, because the map is iterated above and pushEntityOut
        // tests targets against the full enclosure.
        for (BlockPos pos : survivors) enclosure.remove(pos);
    }

    /**
     * Tries side directions across the pane first, sorted by the horizontal dot product with the
     * vector from the zone centre so that outward sides come first. Lines along X or Z then try up
     * and down last. Each direction gets three distances, and the first target box passing
     * level.m_45756_ without touching any pane cell is applied.
     */
    private static boolean pushEntityOut(ServerLevel level, LivingEntity entity, BlockPos pos, Direction.Axis planeAxis, Map<BlockPos, Direction.Axis> enclosure, @Nullable ZoneState zone) {
        List<Direction> directions = new ArrayList<>();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir.m_122434_() != planeAxis) directions.add(dir);
        }
        Vec3 away = zone == null ? Vec3.f_82478_ : Vec3.m_82512_(pos).m_82546_(Vec3.m_82512_(zone.pos));
        // Prefer the directions pointing away from the zone centre.
        directions.sort((first, second) -> Double.compare(projectDot(second, away), projectDot(first, away)));
        if (planeAxis != Direction.Axis.Y) {
            directions.add(Direction.UP);
            directions.add(Direction.DOWN);
        }

        AABB box = entity.m_20191_();
        for (Direction dir : directions) {
            for (int step = 0; step <= 2; step++) {
                double gap = switch (dir) {
                    case EAST -> pos.m_123341_() + 1 - box.f_82288_;
                    case WEST -> pos.m_123341_() - box.f_82291_;
                    case SOUTH -> pos.m_123343_() + 1 - box.f_82290_;
                    case NORTH -> pos.m_123343_() - box.f_82293_;
                    case UP -> pos.m_123342_() + 1 - box.f_82289_;
                    case DOWN -> pos.m_123342_() - box.f_82292_;
                };
                // The distance clears the cell plus 0.02 and then one more block per step. EAST
                // with pos x 10 and box min x 10.3 gives 0.7 + 0.02 = 0.72, so the box starts at
                // 11.02. When the gap is exactly 0, the sign comes from the direction.
                double amount = gap + Math.signum(gap == 0d ? dir.m_122421_().m_122540_() : gap) * (0.02 + step);
                Vec3i normal = dir.m_122436_();
                // Absolute amounts times the unit normal give the direction; WEST with box max x
                // 10.6 at pos x 10 gives −0.62, ending at 9.98.
                Vec3 offset = new Vec3(normal.m_123341_() * Math.abs(amount), normal.m_123342_() * Math.abs(amount), normal.m_123343_() * Math.abs(amount));
                AABB target = box.m_82383_(offset);
                if (!level.m_45756_(entity, target) || intersectsShield(target, enclosure)) continue;
                Vec3 newPos = entity.m_20182_().m_82549_(offset);
                entity.m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
                entity.m_20256_(Vec3.f_82478_);
                entity.f_19789_ = 0.0F;
                return true;
            }
        }
        return false;
    }

    private static double projectDot(Direction dir, Vec3 v) {
        // Uses only the X and Z parts, so height differences from the zone centre never affect the
        // order.
        return dir.m_122429_() * v.f_82479_ + dir.m_122431_() * v.f_82481_;
    }

    private static boolean intersectsShield(AABB box, Map<BlockPos, Direction.Axis> enclosure) {
        // The max bounds are exclusive, so step back slightly before
        // converting them to block positions.
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_ - 1.0E-4, box.f_82292_ - 1.0E-4, box.f_82293_ - 1.0E-4))) {
            if (enclosure.containsKey(pos)) return true;
        }
        return false;
    }

    /**
     * Walks up to 20 blocks from start; returns the passable positions up to
     * the next field block, or null when no such block is reached.
     */
    static List<BlockPos> traceLine(Level level, Set<BlockPos> zoneBlocks, BlockPos start, Direction dir) {
        List<BlockPos> traversed = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = start.m_122032_();
        for (int i = 1; i <= 20; i++) {
            cursor.m_122173_(dir);
            if (!level.m_46749_(cursor)) return null;
            if (zoneBlocks.contains(cursor)) {
                return traversed.isEmpty() ? null : traversed;
            }

            BlockState state = level.m_8055_(cursor);
            // Air-like cells, existing panes and states passing m_247087_ may hold a pane; any
            // other block ends the line with null.
            if (state.m_60795_() || ForcefieldPaneBlock.isPane(state) || state.m_247087_()) {
                traversed.add(cursor.m_7949_());
                continue;
            }

            return null;
        }

        return null;
    }

    /**
     * Traces all six directions against every registered field block of this dimension and owner,
     * without the zone filter tickOwner applies.
     */
    public static List<Direction> getOpenDirections(Level level, UUID owner, BlockPos pos) {
        Set<BlockPos> zoneBlocks = forcefieldBlocks.getOrDefault(new ForcefieldKey(level.m_46472_(), owner), Set.of());
        List<Direction> open = new ArrayList<>();
        for (Direction dir : Direction.values()) {
            if (traceLine(level, zoneBlocks, pos, dir) != null) open.add(dir);
        }
        return open;
    }

    /**
     * Reads the saved controller list, not the live registry, and creates an owner record when
     * none exists.
     */
    public static int getBlockCount(MinecraftServer server, UUID owner) {
        return ForcefieldSavedData.forServer(server).getOrCreateOwner(owner).controllers.size();
    }

    /**
     * Removes stale panes first, then places a pane at every planned position not already holding
     * a recorded one.
     */
    private static void fillBlocks(ServerLevel level, ForcefieldSavedData.OwnerData data, Set<BlockPos> positions) {
        // Remove loaded panes that are no longer part of the field.
        var iterator = data.panes.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            if (positions.contains(pos)) continue;
            // Stale panes in unloaded chunks stay recorded so a later pass can remove them.
            if (!level.m_46749_(pos)) continue;
            if (ForcefieldPaneBlock.isPane(level.m_8055_(pos))) {
                level.m_7471_(pos, false);
            }
            iterator.remove();
        }

        for (BlockPos pos : positions) {
            // Keep existing panes; break other non-fluid blocks with drops
            // before placing a fresh pane.
            if (data.panes.contains(pos) && ForcefieldPaneBlock.isPane(level.m_8055_(pos))) continue;
            BlockState existing = level.m_8055_(pos);
            if (!existing.m_60795_() && !ForcefieldPaneBlock.isPane(existing)
                    && existing.m_60819_().m_76178_()) {
                level.m_46961_(pos, true);
            }
            // A pane already present but not recorded is set again and added to the record.
            level.m_7731_(pos, ModRegistry.PANE_BLOCK.get().m_49966_(), 3);
            data.panes.add(pos);
        }
    }

    private static void clearBlocks(ServerLevel level, ForcefieldSavedData.OwnerData data, ForcefieldSavedData state) {
        // Returns without marking the data dirty when nothing is recorded.
        if (data.panes.isEmpty()) return;
        var iterator = data.panes.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            // Unloaded panes stay recorded for a later pass, yet the data is still marked dirty
            // below.
            if (!level.m_46749_(pos)) continue;
            if (ForcefieldPaneBlock.isPane(level.m_8055_(pos))) {
                level.m_7471_(pos, false);
            }
            iterator.remove();
        }
        state.m_77762_();
    }
}
