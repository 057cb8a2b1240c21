package dev.elsazo.stellar.forcefield;

import dev.elsazo.core.FuelMessages;
import dev.elsazo.core.TransientState;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;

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
 * Runs every emitter network once a second, per owner:
 *
 *  1. The network is powered when a loaded controller inside the owner's zone receives a
 *     redstone signal. If not, the field is off and all its panes are removed.
 *  2. Otherwise every emitter inside that zone is paired with the next emitter east, south
 *     and up within REACH blocks, and panes are laid along the cells between them.
 *  3. Each pane costs EMC_PER_PANE_PER_SECOND from the owner's pool every second. If the
 *     pool can't pay, the field collapses.
 */
public final class ForcefieldService {

    /**
     * An emitter up to REACH blocks away can pair, leaving at most REACH - 1 cells between the
     * two. A neighbour at distance 20 gives a 19-cell row; one at 21 is never seen.
     */
    public static final int REACH = 20;
    /**
     * Cost grows linearly with pane count: 12 panes burn 60,000 per second.
     */
    public static final long EMC_PER_PANE_PER_SECOND = 5000;
    /** Warn when the pool has less than this many seconds of field left. */
    public static final int LOW_FUEL_SECONDS = 60;

    private ForcefieldService() {}

    private record Key(ResourceKey<Level> dim, UUID owner) {}

    /**
     * Entries are kept per dimension and owner, so the same owner's parts in two dimensions never
     * form one network.
     */
    private static final Map<Key, Set<BlockPos>> EMITTERS = new HashMap<>();
    private static final Map<Key, Set<BlockPos>> CONTROLLERS = new HashMap<>();

    /** What the network menu shows: is it up, how much is standing, and what is it costing. */
    public record Status(boolean powered, boolean active, int panes, int emitters, long burnPerSecond) {}

    /**
     * Holds only the last computed status; owners never run report the all-false default from
     * status().
     */
    private static final Map<UUID, Status> STATUS = TransientState.track(new HashMap<>());

    /** Owners already warned about low or empty fuel; each warning is sent once until cleared. */
    private static final Set<UUID> WARNED_LOW = TransientState.track(new HashSet<>());
    private static final Set<UUID> WARNED_DRY = TransientState.track(new HashSet<>());

    public static void addEmitter(Level level, UUID owner, BlockPos pos) {
        EMITTERS.computeIfAbsent(new Key(level.m_46472_(), owner), k -> new HashSet<>()).add(pos.m_7949_());
    }

    public static void removeEmitter(Level level, UUID owner, BlockPos pos) {
        var s = EMITTERS.get(new Key(level.m_46472_(), owner));
        if (s != null) s.remove(pos);
    }

    public static void addController(Level level, UUID owner, BlockPos pos) {
        CONTROLLERS.computeIfAbsent(new Key(level.m_46472_(), owner), k -> new HashSet<>()).add(pos.m_7949_());
    }

    public static void removeController(Level level, UUID owner, BlockPos pos) {
        var s = CONTROLLERS.get(new Key(level.m_46472_(), owner));
        if (s != null) s.remove(pos);
    }

    /** Forgets every registered emitter and controller in this level's dimension. */
    public static void clear(Level level) {
        // Only the registration maps are cleared. STATUS, the warning sets and the ledger's
        // recorded panes are left as they are.
        EMITTERS.keySet().removeIf(k -> k.dim().equals(level.m_46472_()));
        CONTROLLERS.keySet().removeIf(k -> k.dim().equals(level.m_46472_()));
    }

    public static Status status(UUID owner) {
        return STATUS.getOrDefault(owner, new Status(false, false, 0, 0, 0));
    }

    public static boolean isActive(UUID owner) {
        return status(owner).active();
    }

    /** Links of the emitter at pos in level, recomputed on demand. */
    public static List<Direction> linksOf(Level level, UUID owner, BlockPos pos) {
        // All six directions are tried, so a link shows from both of its emitters, not only from
        // the lower one that builds it.
        Set<BlockPos> emitters = EMITTERS.getOrDefault(new Key(level.m_46472_(), owner), Set.of());
        List<Direction> out = new ArrayList<>();
        for (Direction d : Direction.values()) {
            if (segment(level, emitters, pos, d) != null) out.add(d);
        }
        return out;
    }

    public static int controllerCount(MinecraftServer server, UUID owner) {
        return ForcefieldLedger.get(server).of(owner).controllers.size();
    }

    public static void tick(MinecraftServer server) {
        // All work happens on every 20th server tick, which gives the once-a-second cadence the
        // costs are priced for.
        if (server.m_129921_() % 20 != 0) return;
        ForcefieldLedger ledger = ForcefieldLedger.get(server);

        // Owners that still have panes standing are visited too, so their panes get removed
        // even when no parts are registered. Without a core they are looked up in the overworld.
        Set<Key> keys = new HashSet<>(CONTROLLERS.keySet());
        keys.addAll(EMITTERS.keySet());
        EmcRegistry registry = EmcRegistry.get(server);
        for (var e : ledger.all().entrySet()) {
            if (!e.getValue().panes.isEmpty()) {
                CoreRecord c = registry.getCore(e.getKey());
                keys.add(new Key(c != null ? c.dimension : Level.f_46428_, e.getKey()));
            }
        }

        for (Key key : keys) {
            ServerLevel level = server.m_129880_(key.dim());
            // A dimension the server doesn't return is skipped, and its recorded panes stay until
            // a later pass can reach it.
            if (level == null) continue;
            run(server, level, key, ledger, registry.getCore(key.owner()));
        }
    }

    private static void run(MinecraftServer server, ServerLevel level, Key key,
                            ForcefieldLedger ledger, CoreRecord core) {
        ForcefieldLedger.Entry entry = ledger.of(key.owner());
        // Parts only count while the owner's core is in this dimension and they sit inside its zone.
        boolean zoneOk = core != null && core.dimension.equals(key.dim());
        // Any loaded controller inside the zone with a redstone signal powers the network.
        boolean powered = false;
        if (zoneOk) {
            for (BlockPos c : CONTROLLERS.getOrDefault(key, Set.of())) {
                // A controller must be in the zone, in a loaded chunk and receiving a signal. An
                // unloaded controller cannot power the field.
                if (core.contains(c) && level.m_46749_(c) && level.m_276867_(c)) {
                    powered = true; break;
                }
            }
        }
        Set<BlockPos> emitters = new HashSet<>();
        if (zoneOk) {
            for (BlockPos e : EMITTERS.getOrDefault(key, Set.of())) {
                if (core.contains(e)) emitters.add(e);
            }
        }

        // This is read before any drop or apply, so publish can tell whether the field toggled
        // this pass.
        // Passes for a dimension other than the core's leave the owner's panes and status alone.
        boolean foreign = core != null && !zoneOk;
        boolean wasActive = !foreign && !entry.panes.isEmpty();

        if (!powered) {
            if (!foreign) drop(level, entry, ledger);
            publish(key.owner(), false, false, 0, emitters.size(), 0, wasActive, level, core);
            return;
        }

        Map<BlockPos, Direction.Axis> cells = wantedCells(level, emitters);
        // This must run before cost is computed. It removes cells whose occupant couldn't be
        // moved, and wanted is a live view of cells, so those cells are neither built nor charged.
        clearCells(level, cells, entry, core);
        Set<BlockPos> wanted = cells.keySet();
        // BigInteger keeps pane count times rate from overflowing before the pool comparison.
        BigInteger cost = BigInteger.valueOf(EMC_PER_PANE_PER_SECOND)
            .multiply(BigInteger.valueOf(wanted.size()));

        if (wanted.isEmpty()) {
            // Powered but no walls to build: nothing stands.
            drop(level, entry, ledger);
            publish(key.owner(), true, false, 0, emitters.size(), 0, wasActive, level, core);
            return;
        }
        // An underfunded field is dropped whole, never built partly. Paying exactly the cost is
        // allowed and leaves zero.
        if (entry.pool.compareTo(cost) < 0) {
            drop(level, entry, ledger);
            // The add succeeds only for owners not yet warned, so the dry message is sent once per
            // outage. Line 188 re-arms it after the next paid second.
            if (WARNED_DRY.add(key.owner())) {
                FuelMessages.sendFuelMessage(server, key.owner(),
                    Component.m_237115_("message.elsazo.fuel.forcefield_dry"));
            }
            publish(key.owner(), true, false, 0, emitters.size(), cost.longValue(), wasActive, level, core);
            return;
        }
        WARNED_DRY.remove(key.owner());
        entry.pool = entry.pool.subtract(cost);
        apply(level, entry, wanted);
        ledger.m_77762_();
        // Low fuel: hysteresis, warn once below a minute left and again only after it was clearly refilled.
        BigInteger left = entry.pool.divide(cost);
        if (left.compareTo(BigInteger.valueOf(LOW_FUEL_SECONDS)) < 0) {
            if (WARNED_LOW.add(key.owner())) {
                FuelMessages.sendFuelMessage(server, key.owner(),
                    Component.m_237110_("message.elsazo.fuel.forcefield_low", left.longValue()));
            }
        } else if (left.compareTo(BigInteger.valueOf(LOW_FUEL_SECONDS * 2)) > 0) {
            WARNED_LOW.remove(key.owner());
        }
        // This counts entry.panes, which can still hold unloaded cells that left the plan, so it
        // may exceed the number just paid for.
        publish(key.owner(), true, true, entry.panes.size(), emitters.size(), cost.longValue(), wasActive, level, core);
    }

    private static void publish(UUID owner, boolean powered, boolean active, int panes,
                                int emitters, long burn, boolean wasActive, ServerLevel level,
                                @Nullable CoreRecord core) {
        if (core == null || core.dimension.equals(level.m_46472_())) {
            STATUS.put(owner, new Status(powered, active, panes, emitters, burn));
        }
        Key key = new Key(level.m_46472_(), owner);
        if (active != wasActive) {
            // Every registered controller of this owner and dimension sounds when it is loaded,
            // even one outside the zone.
            for (BlockPos c : CONTROLLERS.getOrDefault(key, Set.of())) {
                if (level.m_46749_(c)) {
                    level.m_5594_(null, c,
                        active ? SoundEvents.f_11736_
                               : SoundEvents.f_11738_,
                        SoundSource.BLOCKS, 1.0F, 0.6F);
                }
            }
        }
        // Guarded flags can change without the field toggling: push both every time.
        for (Set<BlockPos> set : List.of(CONTROLLERS.getOrDefault(key, Set.of()),
                                         EMITTERS.getOrDefault(key, Set.of()))) {
            for (BlockPos p : set) {
                if (level.m_46749_(p) && level.m_7702_(p) instanceof ForcefieldPart part) {
                    part.setFieldActive(active);
                    part.setGuarded(core != null && core.dimension.equals(level.m_46472_())
                        && core.contains(p));
                }
            }
        }
    }

    /** Straight rows between emitter pairs, each cell tagged with the axis of its row. */
    private static Map<BlockPos, Direction.Axis> wantedCells(ServerLevel level, Set<BlockPos> emitters) {
        Map<BlockPos, Direction.Axis> out = new HashMap<>();
        // Only the three positive directions are scanned, so each emitter pair is found once, from
        // its lower end.
        Direction[] dirs = { Direction.EAST, Direction.SOUTH, Direction.UP };
        for (BlockPos e : emitters) {
            if (!level.m_46749_(e)) continue; // unloaded neighbors are unknown, not free air
            for (Direction d : dirs) {
                List<BlockPos> cells = segment(level, emitters, e, d);
                if (cells != null) {
                    // A cell on two crossing rows keeps whichever axis got there first. The set's
                    // iteration order decides which.
                    for (BlockPos c : cells) out.putIfAbsent(c, d.m_122434_());
                }
            }
        }
        return out;
    }

    /**
     * Pushes living entities out of cells that are about to get a pane. Cells already holding
     * one of the owner's panes are skipped; cells whose occupant can't be moved anywhere are
     * left out of the field.
     */
    private static void clearCells(ServerLevel level, Map<BlockPos, Direction.Axis> cells,
                                   ForcefieldLedger.Entry entry, @Nullable CoreRecord core) {
        Set<LivingEntity> seen = new HashSet<>();
        Set<LivingEntity> stuck = new HashSet<>();
        List<BlockPos> blocked = new ArrayList<>();
        for (var e : cells.entrySet()) {
            BlockPos c = e.getKey();
            if (entry.panes.contains(c) && ForcefieldPaneBlock.isPane(level.m_8055_(c))) continue;
            for (var ent : level.m_6443_(LivingEntity.class,
                    new AABB(c), en -> !en.m_5833_() && en.m_6084_())) {
                // An entity overlapping several cells is pushed at most once per pass.
                if (!seen.add(ent)) {
                    if (stuck.contains(ent)) blocked.add(c);
                    continue;
                }
                if (!pushOut(level, ent, c, e.getValue(), cells, core)) {
                    blocked.add(c);
                    stuck.add(ent);
                }
            }
        }
        // Removal happens after the loop so the map isn't changed while it is iterated.
        for (BlockPos c : blocked) cells.remove(c);
    }

    /**
     * Shove the entity out of this cell: horizontally first, preferring the sides facing away
     * from the core, then up or down unless the row is vertical. false if every tried spot
     * collides or still touches the field.
     */
    private static boolean pushOut(ServerLevel level, LivingEntity e,
                                   BlockPos cell, Direction.Axis axis, Map<BlockPos, Direction.Axis> cells,
                                   @Nullable CoreRecord core) {
        List<Direction> sides = new ArrayList<>();
        // Only sides across the row are tried, since moving along it stays in the field. Vertical
        // rows try all four horizontal sides.
        for (Direction d : Direction.Plane.HORIZONTAL) if (d.m_122434_() != axis) sides.add(d);
        Vec3 away = core == null ? Vec3.f_82478_
            : Vec3.m_82512_(cell)
                .m_82546_(Vec3.m_82512_(core.pos));
        // The sort is descending by alignment with the vector from core to cell. With no core
        // every score is 0 and the plane order is kept.
        sides.sort((a, b) -> Double.compare(dot(b, away), dot(a, away)));
        if (axis != Direction.Axis.Y) { sides.add(Direction.UP); sides.add(Direction.DOWN); }
        AABB box = e.m_20191_();
        for (Direction d : sides) {
            double shift = switch (d) {
                // Each case gives the distance that moves the box just clear of the cell on that
                // side. For a cell at x=10 and minX 10.3, EAST gives 0.7.
                case EAST -> cell.m_123341_() + 1 - box.f_82288_;
                case WEST -> cell.m_123341_() - box.f_82291_;
                case SOUTH -> cell.m_123343_() + 1 - box.f_82290_;
                case NORTH -> cell.m_123343_() - box.f_82293_;
                case UP -> cell.m_123342_() + 1 - box.f_82289_;
                case DOWN -> cell.m_123342_() - box.f_82292_;
            };
            // Margins of 0.02, 1.02 and 2.02 blocks past the edge are tried. With the EAST shift
            // of 0.7 that gives 0.72, 1.72 and 2.72.
            for (int extra = 0; extra <= 2; extra++) {
                // A zero shift takes its sign from the direction so the margin still moves the
                // box. The abs below always moves it toward d.
                double push = shift + Math.signum(shift == 0
                    ? d.m_122421_().m_122540_() : shift) * (0.02 + extra);
                Vec3i n = d.m_122436_();
                Vec3 off = new Vec3(
                    n.m_123341_() * Math.abs(push), n.m_123342_() * Math.abs(push), n.m_123343_() * Math.abs(push));
                AABB target = box.m_82383_(off);
                if (!level.m_45756_(e, target) || touchesField(target, cells)) continue;
                Vec3 to = e.m_20182_().m_82549_(off);
                e.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                // Velocity is zeroed and f_19789_ reset after the move.
                e.m_20256_(Vec3.f_82478_);
                e.f_19789_ = 0;
                return true;
            }
        }
        return false;
    }

    private static double dot(Direction d, Vec3 v) {
        // Y is ignored; only horizontal sides are ranked.
        return d.m_122429_() * v.f_82479_ + d.m_122431_() * v.f_82481_;
    }

    /** Would this spot overlap a cell we are about to build? Then pushing there is no relief. */
    private static boolean touchesField(AABB box, Map<BlockPos, Direction.Axis> cells) {
        for (BlockPos c : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_ - 1e-4, box.f_82292_ - 1e-4, box.f_82293_ - 1e-4))) {
            if (cells.containsKey(c)) return true;
        }
        return false;
    }

    /**
     * The cells strictly between emitter from and the next emitter in direction d within
     * REACH blocks, or null if there are none, the way is blocked, it runs into an unloaded
     * chunk, or no emitter is reached.
     */
    static List<BlockPos> segment(Level level, Set<BlockPos> emitters, BlockPos from, Direction d) {
        List<BlockPos> cells = new ArrayList<>();
        BlockPos.MutableBlockPos m = from.m_122032_();
        for (int i = 1; i <= REACH; i++) {
            m.m_122173_(d);
            if (!level.m_46749_(m)) return null;
            // Two adjacent emitters have no cells between them, which counts as no link.
            if (emitters.contains(m)) return cells.isEmpty() ? null : cells;
            BlockState s = level.m_8055_(m);
            // Existing panes don't block the line, nor do replaceable blocks.
            if (!s.m_60795_() && !ForcefieldPaneBlock.isPane(s) && !s.m_247087_()) return null;
            cells.add(m.m_7949_());
        }
        return null;
    }

    /** Place panes on target, withdraw panes off it, PRESERVING the ones that still fit. */
    private static void apply(ServerLevel level, ForcefieldLedger.Entry entry, Set<BlockPos> wanted) {
        // Strip only what left the plan; unloaded cells stay recorded.
        Iterator<BlockPos> it = entry.panes.iterator();
        while (it.hasNext()) {
            BlockPos p = it.next();
            // Panes in unloaded chunks stay recorded so a later pass can remove them. A recorded
            // cell whose block is no longer a pane is only forgotten.
            if (!wanted.contains(p) && level.m_46749_(p)) {
                if (ForcefieldPaneBlock.isPane(level.m_8055_(p))) {
                    level.m_7471_(p, false);
                }
                it.remove();
            }
        }
        for (BlockPos p : wanted) {
            if (entry.panes.contains(p) && ForcefieldPaneBlock.isPane(level.m_8055_(p))) continue;
            BlockState s = level.m_8055_(p);
            // Other non-fluid blocks in the way are broken with drops before the pane goes in.
            if (!s.m_60795_() && !ForcefieldPaneBlock.isPane(s) && s.m_60819_().m_76178_()) {
                level.m_46961_(p, true);
            }
            level.m_7731_(p, ForcefieldRegistry.PANE.get().m_49966_(), 3);
            entry.panes.add(p);
        }
    }

    /** Collapse the target. Clears whatever entry.panes says, not just what we remember building. */
    private static void drop(ServerLevel level, ForcefieldLedger.Entry entry, ForcefieldLedger ledger) {
        // An empty field returns early, so the ledger isn't marked when nothing changed.
        if (entry.panes.isEmpty()) return;
        Iterator<BlockPos> it = entry.panes.iterator();
        while (it.hasNext()) {
            BlockPos p = it.next();
            if (!level.m_46749_(p)) continue; // left recorded, removed on a later pass
            if (ForcefieldPaneBlock.isPane(level.m_8055_(p))) {
                level.m_7471_(p, false);
            }
            it.remove();
        }
        ledger.m_77762_();
    }

}
