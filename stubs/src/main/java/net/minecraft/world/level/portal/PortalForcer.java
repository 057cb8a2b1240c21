// Stand-in for Minecraft's PortalForcer: builds a nether portal, an obsidian frame round the portal blocks; otherwise plain.
package net.minecraft.world.level.portal;

import java.util.Optional;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public class PortalForcer {
    /** level */
    private final ServerLevel f_77648_;

    public PortalForcer(ServerLevel level) {
        this.f_77648_ = level;
    }

    /** createPortal: an obsidian frame around a 2 by 3 portal whose lower corner is at pos, along the axis. */
    public Optional<BlockUtil.FoundRectangle> createPortal(BlockPos pos, Direction.Axis axis) {
        Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        for (int w = -1; w <= 2; w++) {
            for (int h = -1; h <= 3; h++) {
                boolean frame = w == -1 || w == 2 || h == -1 || h == 3;
                f_77648_.m_7731_(pos.m_5484_(along, w).m_6630_(h), (frame ? Blocks.OBSIDIAN : Blocks.NETHER_PORTAL).m_49966_(), 18);
            }
        }
        return Optional.of(new BlockUtil.FoundRectangle());
    }
}
