// Stand-in for Minecraft's GameTestHelper: plain, written from this mod's calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    /** getLevel */
    public ServerLevel m_177100_() {
        return null;
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos relative) {
        return relative;
    }

    /** absoluteVec */
    public Vec3 m_177227_(Vec3 relative) {
        return relative;
    }

    /** setBlock */
    public void m_177245_(BlockPos pos, Block block) {
    }

    /** setBlock */
    public void m_177252_(BlockPos pos, BlockState state) {
    }

    /** getBlockEntity */
    public <T extends BlockEntity> T m_177347_(BlockPos pos) {
        return null;
    }

    /** assertBlockPresent */
    public void m_177208_(Block block, BlockPos pos) {
    }

    /** assertBlockNotPresent */
    public void m_177341_(Block block, BlockPos pos) {
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** assertFalse */
    public void m_277053_(boolean condition, String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }

    /** fail */
    public void m_177284_(String message) {
        throw new IllegalStateException(message);
    }

    /** runAfterDelay */
    public void m_177306_(long ticks, Runnable action) {
    }

    /** succeed */
    public void m_177412_() {
    }
}
