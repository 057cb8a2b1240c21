// Stand-in for Minecraft's PortalForcer: plain, written from this mod's calls.
package net.minecraft.world.level.portal;

import java.util.Optional;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public class PortalForcer {
    /** level */
    private final ServerLevel f_77648_;

    public PortalForcer(ServerLevel level) {
        this.f_77648_ = level;
    }

    /** createPortal: no portal is built in the stand-in world. */
    public Optional<BlockUtil.FoundRectangle> createPortal(BlockPos pos, Direction.Axis axis) {
        return Optional.empty();
    }
}
