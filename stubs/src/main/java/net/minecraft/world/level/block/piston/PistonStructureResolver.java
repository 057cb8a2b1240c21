// Stand-in for Minecraft's PistonStructureResolver: the blocks a piston would push (at most 12) or destroy, and whether it can move; otherwise plain.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/** The line of blocks a piston moves (no slime or honey: a pulling piston takes the one block at its head). */
public class PistonStructureResolver {
    /** The most blocks one piston moves. */
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.extending = extending;
        this.pushDirection = extending ? pistonDirection : pistonDirection.m_122424_();
        this.startPos = extending ? pistonPos.m_121945_(pistonDirection) : pistonPos.m_5484_(pistonDirection, 2);
    }

    /** resolve: walks the line from the head until air; a block that breaks when pushed ends it, an immovable one (or a 13th) fails it. */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        for (BlockPos pos = startPos; ; pos = pos.m_121945_(pushDirection)) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) return true;
            PushReaction reaction = state.m_60811_();
            if (reaction == PushReaction.DESTROY) {
                if (extending) toDestroy.add(pos);
                return true;
            }
            // obsidian-like blocks, unbreakable ones (bedrock) and blocks with a block entity stay put
            if (reaction == PushReaction.BLOCK || state.m_60800_(level, pos) < 0 || state.m_155947_() || toPush.size() == MAX_PUSH) return false;
            toPush.add(pos);
            if (!extending) return true;
        }
    }

    /** getToPush */
    public List<BlockPos> m_60436_() {
        return toPush;
    }

    /** getToDestroy */
    public List<BlockPos> m_60437_() {
        return toDestroy;
    }
}
