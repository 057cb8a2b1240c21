// Stand-in for Minecraft's GameTestHelper: one running test at its origin in a level, written from this mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final AABB bounds;
    /** The actions waiting for their tick (ticks counted from the test's start). */
    private final TreeMap<Long, List<Runnable>> actions = new TreeMap<>();
    private long tick;
    private boolean done;
    private Throwable error;

    /** A test whose structure of that size stands at origin. */
    public GameTestHelper(ServerLevel level, BlockPos origin, BlockPos size) {
        this.level = level;
        this.origin = origin;
        this.bounds = new AABB(origin, origin.m_121955_(size));
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos relative) {
        return origin.m_121955_(relative);
    }

    /** absoluteVec */
    public Vec3 m_177227_(Vec3 relative) {
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** setBlock */
    public void m_177245_(BlockPos pos, Block block) {
        m_177252_(pos, block.m_49966_());
    }

    /** setBlock */
    public void m_177252_(BlockPos pos, BlockState state) {
        level.m_7731_(m_177449_(pos), state, 3);
    }

    /** getBlockEntity */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T m_177347_(BlockPos pos) {
        return (T) level.m_7702_(m_177449_(pos));
    }

    /** assertBlockPresent */
    public void m_177208_(Block block, BlockPos pos) {
        Block there = level.m_8055_(m_177449_(pos)).m_60734_();
        if (there != block) throw new GameTestAssertException("Expected " + block + " at " + pos + ", got " + there);
    }

    /** assertBlockNotPresent */
    public void m_177341_(Block block, BlockPos pos) {
        if (level.m_8055_(m_177449_(pos)).m_60734_() == block) throw new GameTestAssertException("Did not expect " + block + " at " + pos);
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** assertFalse */
    public void m_277053_(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** runAfterDelay */
    public void m_177306_(long ticks, Runnable action) {
        actions.computeIfAbsent(tick + ticks, t -> new ArrayList<>()).add(action);
    }

    /** succeed: the test is over; the entities it left in its structure (players aside) are removed. */
    public void m_177412_() {
        if (done) return;
        done = true;
        for (Entity e : level.m_6249_(null, bounds.m_82400_(1.0), e -> !(e instanceof Player))) e.m_146870_();
    }

    /** Runs the test function at tick 0; a throw fails the test. */
    public void start(java.util.function.Consumer<GameTestHelper> test) {
        run(() -> test.accept(this));
    }

    /** One server tick of the test: the actions due now run. */
    public void tick() {
        tick++;
        while (!done && !actions.isEmpty() && actions.firstKey() <= tick) {
            for (Runnable action : actions.pollFirstEntry().getValue()) if (!done) run(action);
        }
    }

    private void run(Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            done = true;
            error = t;
        }
    }

    public long ticks() {
        return tick;
    }

    public boolean done() {
        return done;
    }

    /** Why the test failed, or null. */
    public Throwable error() {
        return error;
    }
}
