// Stand-in for Minecraft's PistonStructureResolver: plain, written from this mod's calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class PistonStructureResolver {
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    /** resolve */
    public boolean m_60422_() {
        return false;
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
