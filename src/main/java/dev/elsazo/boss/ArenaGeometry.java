package dev.elsazo.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The floating boss arena - a floor disc in the boss realm with pillars
 * around its rim and a spectator deck ring beyond them. The geometry is
 * computed analytically so it can be built once and restored block by block.
 */
public final class ArenaGeometry {
    private ArenaGeometry() {}

    /**
     * FLOOR_Y is where feet stand; the floor surface block itself sits one lower, at 199.
     */
    public static final int FLOOR_Y = 200;
    /** Disc centre, half a block off the block grid. */
    public static final double CX = 0.5, CZ = 0.5;
    public static final int R = 40;
    public static final double DOME_R = 58, DOME_H = 60;
    /** How far below the floor a fighter may fall before it is out of bounds. */
    public static final double FALL = 8;
    public static final int SPEC_R0 = 64, SPEC_R1 = 71, SPEC_Y = 204;
    /** Chunk radius around the arena that is force-loaded. */
    public static final int CHUNK_R = 5;
    /** Seat position of the celestium throne. */
    public static final Vec3 SOLVANE_SPAWN = new Vec3(CX, SPEC_Y, -49.5);

    private record Palette(Block floor, Block ring, Block gold, Block crystal) {
        BlockState floorS() { return floor.defaultBlockState(); }
        BlockState ringS() { return ring.defaultBlockState(); }
        BlockState goldS() { return gold.defaultBlockState(); }
        BlockState crystalS() { return crystal.defaultBlockState(); }
    }

    /** Same geometry, per-realm blocks. */
    private static Palette palette(BossType kind) {
        return kind == BossType.CELESTIUM
                ? new Palette(BossRegistry.celestialNightstone.get(), BossRegistry.celestialBasalt.get(),
                BossRegistry.celestialGilded.get(), BossRegistry.celestialCrystal.get())
                : new Palette(BossRegistry.starfallCloud.get(), BossRegistry.starfallMarble.get(),
                BossRegistry.starfallGilded.get(), BossRegistry.starfallCrystal.get());
    }

    /** Any block of the arena palette (both realms). */
    public static boolean isArenaBlock(BlockState state) {
        Block b = state.getBlock();
        return b == BossRegistry.starfallCloud.get() || b == BossRegistry.starfallMarble.get()
                || b == BossRegistry.starfallGilded.get() || b == BossRegistry.starfallCrystal.get()
                || b == BossRegistry.celestialNightstone.get() || b == BossRegistry.celestialBasalt.get()
                || b == BossRegistry.celestialGilded.get() || b == BossRegistry.celestialCrystal.get();
    }

    /** The boss of this realm (stellarite when the level is not a boss
     *  realm). */
    public static BossType kindOf(ServerLevel level) {
        BossType k = BossType.ofRealm(level.dimension());
        return k == null ? BossType.STELLARITE : k;
    }

    /**
     * Deterministic position hash, so every rebuild gives the same ragged edges. Masking the sign
     * bit keeps the result non-negative, so hash % n always falls in 0..n-1.
     */
    private static int hash(int x, int z) {
        int h = x * 73856093 ^ z * 19349663;
        h ^= h >>> 13;
        return h & 0x7fffffff;
    }

    /** The stellarite arena block at a position, or null for open space. */
    @Nullable
    public static BlockState blockAt(int x, int y, int z) {
        return blockAt(BossType.STELLARITE, x, y, z);
    }

    @Nullable
    public static BlockState blockAt(BossType kind, int x, int y, int z) {
        Palette pal = palette(kind);
        boolean cel = kind == BossType.CELESTIUM;
        // Measures from the block's centre. With CX = CZ = 0.5 this is just dx = x, dz = z, so
        // block (3, 4) lies at r = 5.
        double dx = x + 0.5 - CX, dz = z + 0.5 - CZ;
        double r = Math.sqrt(dx * dx + dz * dz);
        int top = FLOOR_Y - 1; // the arena floor surface block
        // floor surface: a gold star at the centre, circles at radius 10, 20,
        // 30 and the rim edge, gilded where they cross the 45-degree spokes
        if (y == top && r <= R + 0.5) {
            double th = Math.atan2(dz, dx);
            // |cos(4θ)| repeats every 45°, giving eight points: radius 7.2 on the spokes (θ = 0,
            // 45°, ...), falling to 2.6 midway between them.
            double star = 2.6 + 4.6 * Math.pow(Math.abs(Math.cos(4 * th)), 3);
            if (r <= star) return pal.goldS();
            // celestium edges the star with crystal
            if (cel && r <= star + 1.0) return pal.crystalS();
            if (!(Math.abs(r - 10) < 0.55 || Math.abs(r - 20) < 0.55
                    || Math.abs(r - 30) < 0.55 || r >= R - 1.5)) return pal.floorS();
            // wrapDegrees gives -180..180 and Java's % keeps the sign, so abs yields 0..45. Values
            // near 0 or 45 are within 3.5° of a spoke.
            double spoke = Math.abs(Mth.wrapDegrees(Math.toDegrees(th)) % 45);
            return spoke < 3.5 || spoke > 41.5 ? pal.goldS() : pal.ringS();
        }
        // one layer under the surface
        if (y == top - 1 && r <= R - 0.5) return pal.floorS();
        if (!cel) {
            // stellarite: uneven tiers shrinking below the floor
            if (y == top - 2 && r <= 35 + hash(x, z) % 5) return pal.floorS();
            if (y == top - 3 && r <= 26 + hash(z, x) % 6) return pal.floorS();
            if (y == top - 4 && r <= 14 + hash(x ^ 7, z) % 5) return pal.floorS();
        } else {
            // celestium: a jagged underside tapering down to LOW_CEL, with
            // scattered ring-block bands
            if (y < top - 1 && y >= LOW_CEL) {
                int k = top - 1 - y;
                // k runs 1..20 here (y from 198 down to LOW_CEL = 178). The base reach shrinks
                // from about 36.2 at k = 1 to about 1.8 at k = 20, jittered by -3..+3.
                double reach = 38.0 * (1 - k / 21.0) + (hash(x, z) % 7) - 3.0;
                if (hash(x * 3 + k, z * 5 - k) % 9 == 0) reach -= 5.0;
                if (r <= reach) {
                    return k % 7 == 3 && hash(x, z + k) % 3 == 0
                            ? pal.ringS() : pal.floorS();
                }
                // scattered crystal just outside the underside's edge
                if (k >= 4 && r <= reach + 1.5 && hash(z, x ^ k) % 23 == 0) {
                    return pal.crystalS();
                }
            }
        }
        // eight pillars around the rim, each on a floor-level pad; the
        // celestium ones are taller with a gold band and a crystal tip
        for (int i = 0; i < 8; i++) {
            // Pillars stand at 22.5° + i·45°, halfway between the gilded spokes, at radius 45.
            // Their 2.6-block pads (42.4..47.6) never touch the floor disc, which ends at 40.5.
            double a = Math.PI / 8 + i * Math.PI / 4;
            double px = CX + Math.cos(a) * (R + 5), pz = CZ + Math.sin(a) * (R + 5);
            double d = Math.hypot(x + 0.5 - px, z + 0.5 - pz);
            if (d < 2.6 && y == top) return pal.floorS();
            if (cel) {
                if (d < 2.0 && y == top - 1) return pal.ringS();
                // Celestium pillar: ring blocks for y 200..206, gold at 207, a crystal tip at
                // 208..210.
                if (d < 1.0 && y > top && y <= top + 11) {
                    return y <= top + 7 ? pal.ringS()
                            : y == top + 8 ? pal.goldS() : pal.crystalS();
                }
                // Skips the shorter stellarite pillar below. That pillar has ring blocks at
                // 200..202 and gold at 203.
                continue;
            }
            if (d < 1.0 && y > top && y <= top + 4) {
                return y == top + 4 ? pal.goldS() : pal.ringS();
            }
        }
        // spectator deck ring, edged with ring blocks
        if (y == FLOOR_Y + 3 && r >= SPEC_R0 - 0.5 && r <= SPEC_R1 + 0.5) {
            return r <= SPEC_R0 + 0.5 || r >= SPEC_R1 - 0.5 ? pal.ringS() : pal.floorS();
        }
        // a one-block rail on the deck's inner edge
        if (y == FLOOR_Y + 4 && r >= SPEC_R0 - 0.5 && r <= SPEC_R0 + 0.5) return pal.ringS();
        // celestium adds the throne
        return cel ? throne(pal, x, y, z) : null;
    }

    /**
     * The celestium throne: a stair from the floor onto a gilded dais over a
     * ragged, tapering rock base, the stepped seat with armrests, a tall back
     * with a crystal star, a crown finial and a pole at each side.
     */
    @Nullable
    private static BlockState throne(Palette pal, int x, int y, int z) {
        int top = FLOOR_Y - 1;      // arena floor surface y
        int ax = Math.abs(x);
        // bounding box of the throne
        if (z > -40 || z < -57 || ax > 11 || y < top - 8 || y > top + 27) return null;
        // stair from the floor edge onto the dais
        if (y == top && z >= -44 && z <= -40 && ax <= 2) {
            return ax == 2 ? pal.goldS() : pal.floorS();
        }
        // The dais clips its four corners: |x| 9..10 is left out on the rows z = -44 and z = -55.
        boolean inDais = ax <= 10 && z >= -55 && z <= -44
                && (ax < 9 || (z != -44 && z != -55));
        if (y == top && inDais) {
            boolean edge = ax == 10 || z == -44 || z == -55
                    || (ax == 9 && (z == -45 || z == -54));
            return edge ? pal.goldS() : pal.ringS();
        }
        // rock base under the dais, narrowing with depth and a little ragged
        if (y < top && y >= top - 8) {
            // k = 4 gives half-width 5 and z -52..-47. The base loses one z row per side every two
            // layers. Layers 1 and 2 are always solid; deeper ones drop about one block in five.
            int k = top - y;                    // 1..8
            int w = 9 - k;                      // half-width
            int zs = -45 - (k / 2);             // south edge
            int ze = -54 + (k / 2);             // north edge
            if (ax <= w && z <= zs && z >= ze) return (hash(x, z) % 5 != 0 || k < 3)
                    ? pal.floorS() : null;
            return null;
        }
        if (y == top + 1 && ax <= 8 && z >= -54 && z <= -46) {
            return z == -46 ? pal.goldS() : pal.ringS();
        }
        if (y == top + 2 && ax <= 6 && z >= -54 && z <= -48) {
            return z == -48 ? pal.goldS() : pal.ringS();
        }
        // the seat
        if ((y == top + 3 || y == top + 4) && ax <= 4 && z >= -52 && z <= -48) {
            return y == top + 4 && z == -48 ? pal.goldS() : pal.ringS();
        }
        // armrests
        if (ax == 5 && z >= -52 && z <= -48 && y >= top + 3 && y <= top + 7) {
            if (y == top + 7) return z == -48 ? pal.crystalS() : null;
            return y == top + 6 ? pal.goldS() : pal.ringS();
        }
        // the back, narrowing towards its top
        if ((z == -53 || z == -54) && y >= top + 3 && y <= top + 24) {
            // Half-width is 5 up to y 214, then loses one every two layers, down to 0 (a single
            // column) at 223.
            int half = y <= top + 15 ? 5 : 5 - ((y - (top + 15)) + 1) / 2;
            if (ax <= half) {
                int dy = Math.abs(y - (top + 13));
                // crystal star on the front face of the back
                boolean star = z == -53 && ((ax == 0 && dy <= 5) || (dy == 0 && ax <= 4)
                        || ax + dy <= 2);
                if (star) return pal.crystalS();
                return ax == half || y == top + 3 ? pal.goldS() : pal.ringS();
            }
        }
        // the crown finial and the two side gems on the back
        if (z == -53 && x == 0 && y >= top + 25 && y <= top + 27) {
            return y == top + 27 ? pal.crystalS() : pal.goldS();
        }
        // At y 221..222 the back is only one block wide, so these gems at |x| = 2 stand free
        // beside it.
        if (z == -53 && ax == 2 && y >= top + 22 && y <= top + 23) return pal.crystalS();
        // a pole at each side of the back with a crystal tip
        if (ax == 7 && (z == -53 || z == -52) && y >= top + 2 && y <= top + 19) {
            if (z == -52) return y == top + 2 ? pal.goldS() : null;
            return y >= top + 17 ? pal.crystalS() : (y == top + 16 ? pal.goldS() : pal.ringS());
        }
        return null;
    }

    /** Lowest y of the celestium arena's underside. */
    private static final int LOW_CEL = 178;
    /** Highest y the celestium arena reaches. */
    private static final int HIGH_CEL = 227;
    /** Highest y the stellarite arena reaches. */
    private static final int HIGH_STE = 205;
    /** Lowest y scanned for the stellarite arena, one below its deepest
     *  tier. */
    private static final int LOW_STE = FLOOR_Y - 1 - 5;

    private static int low(BossType k) {
        return k == BossType.CELESTIUM ? LOW_CEL : LOW_STE;
    }

    private static int high(BossType k) {
        return k == BossType.CELESTIUM ? HIGH_CEL : HIGH_STE;
    }

    /** Build the arena into the realm. */
    public static void build(ServerLevel level) {
        setActive(level, true);
        BossType kind = kindOf(level);
        int low = low(kind), high = high(kind);
        // 73 covers the deck's outer edge at r 71.5. The chunk window (±5 chunks, blocks -80..95)
        // contains the whole scan, so every block read here is loaded.
        int reach = SPEC_R1 + 2;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -reach; x <= reach; x++)
            for (int z = -reach; z <= reach; z++)
                for (int y = low; y <= high; y++) {
                    BlockState want = blockAt(kind, x, y, z);
                    // Blocks that already match are not rewritten. Flag 2 sends the change to
                    // clients without neighbour updates.
                    if (want != null && level.getBlockState(p.set(x, y, z)) != want) {
                        level.setBlock(p, want, 2);
                    }
                }
    }

    /**
     * Rebuild the arena blocks inside a square of the given radius (in
     * blocks) centred on (cx, cz). Blocks that already match are skipped.
     */
    public static void clearAround(ServerLevel level, int cx, int cz, int radius) {
        BossType kind = kindOf(level);
        int low = low(kind), high = kind == BossType.CELESTIUM ? HIGH_CEL : HIGH_STE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++)
                for (int y = low; y <= high; y++) {
                    BlockState want = blockAt(kind, x, y, z);
                    if (want != null && level.getBlockState(p.set(x, y, z)) != want) {
                        level.setBlock(p, want, Block.UPDATE_ALL);
                    }
                }
    }

    /** Clear the arena blocks in a ring band, up to the floor surface, to air. */
    public static void clearBand(ServerLevel level, double r0, double r1) {
        BossType kind = kindOf(level);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The +1 covers block centres out to r1.
        int reach = (int) Math.ceil(r1) + 1;
        for (int x = -reach; x <= reach; x++)
            for (int z = -reach; z <= reach; z++) {
                double r = Math.hypot(x + 0.5 - CX, z + 0.5 - CZ);
                if (r < r0 || r > r1) continue;
                // Only palette blocks from the underside up to the floor surface are removed.
                // Pillars, deck and any foreign blocks are left alone.
                for (int y = low(kind); y <= FLOOR_Y - 1; y++) {
                    if (isArenaBlock(level.getBlockState(p.set(x, y, z)))) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
    }

    /** Force-load (loading them first) or release every arena chunk. */
    public static void setActive(ServerLevel level, boolean forced) {
        for (int cx = -CHUNK_R; cx <= CHUNK_R; cx++)
            for (int cz = -CHUNK_R; cz <= CHUNK_R; cz++) {
                // Loads or generates each chunk before forcing it. Releasing never loads anything.
                if (forced) level.getChunk(cx, cz);
                level.setChunkForced(cx, cz, forced);
            }
    }

    /** True for chunks inside the arena chunk window. */
    public static boolean inArenaChunks(ChunkPos chunk) {
        return Math.abs(chunk.x) <= CHUNK_R && Math.abs(chunk.z) <= CHUNK_R;
    }

    // ---- geometry helpers ----

    public static double distanceFromCenter(double x, double z) {
        return Math.hypot(x - CX, z - CZ);
    }

    public static Vec3 center() {
        return new Vec3(CX, FLOOR_Y, CZ);
    }

    /** A random point on the floor disc, feet on the floor. */
    public static Vec3 randomRing(RandomSource random, double minR, double maxR) {
        double a = random.nextDouble() * Math.PI * 2;
        double d = minR + random.nextDouble() * (maxR - minR);
        return new Vec3(CX + Math.cos(a) * d, FLOOR_Y, CZ + Math.sin(a) * d);
    }

    /** A random point on the spectator ring, feet on the deck. */
    public static Vec3 randomSpawn(RandomSource random) {
        double a = random.nextDouble() * Math.PI * 2;
        // 68.5, inside the deck's 63.5..71.5 span.
        double d = (SPEC_R0 + SPEC_R1) / 2.0 + 1.0;
        return new Vec3(CX + Math.cos(a) * d, SPEC_Y, CZ + Math.sin(a) * d);
    }

    /** True once a fighter has left the fighting space. */
    public static boolean isOutsideArena(Vec3 p) {
        // The fighting space is a cylinder of radius 58, spanning y 192..260.
        return distanceFromCenter(p.x, p.z) > DOME_R || p.y > FLOOR_Y + DOME_H || p.y < FLOOR_Y - FALL;
    }

    /** True once a spectator has left the deck area. */
    public static boolean isInSpectatorRing(Vec3 p) {
        double r = distanceFromCenter(p.x, p.z);
        // The spectator bounds: r 63.8..72.5 and y 198..228.
        return r < SPEC_R0 - 0.2 || r > SPEC_R1 + 1.5 || p.y < SPEC_Y - 6 || p.y > SPEC_Y + 24;
    }

    /** Yaw facing from a position toward the arena centre. */
    public static float facingCenter(double x, double z) {
        // atan2 measures from +x, while Minecraft's yaw 0 faces +z, hence the -90°.
        return (float) (Mth.atan2(CZ - z, CX - x) * Mth.RAD_TO_DEG) - 90f;
    }

    /** True for positions inside the fighting space above the arena. */
    public static boolean isBuildArea(BlockPos pos) {
        return distanceFromCenter(pos.getX() + 0.5, pos.getZ() + 0.5) <= DOME_R
                && pos.getY() >= FLOOR_Y - 6 && pos.getY() < FLOOR_Y + DOME_H;
    }

    /** Set a position to air. */
    static void removeBlock(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
