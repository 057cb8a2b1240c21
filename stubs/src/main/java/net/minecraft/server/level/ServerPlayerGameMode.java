// Stand-in for Minecraft's ServerPlayerGameMode: real behaviour, written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    /** player */
    protected final ServerPlayer f_9245_;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    /** getGameModeForPlayer */
    public GameType m_9290_() { return gameMode; }
    /** changeGameModeForPlayer */
    public boolean m_143473_(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        // Unlike Minecraft, the new mode is not sent to other players and the previous mode is not
        // kept.
        type.updatePlayerAbilities(f_9245_.m_150110_());
        return true;
    }
    /** isSurvival */
    public boolean m_9294_() { return gameMode.m_46409_(); }
    /** isCreative */
    public boolean m_9295_() { return gameMode.m_46408_(); }

    /** destroyBlock: the block's own removal (posting BreakEvent first, which may cancel it) */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = f_9245_.m_284548_();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        int xp = net.minecraftforge.common.ForgeHooks.onBlockBreakEvent(level, gameMode, f_9245_, pos);
        if (xp == -1) return false;
        net.minecraft.world.item.ItemStack tool = f_9245_.m_21205_();
        if (!tool.m_41619_() && tool.m_41720_().onBlockStartBreak(tool, pos, f_9245_)) return false;
        net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(pos);
        state.m_60734_().m_5707_(level, pos, state, f_9245_);
        boolean removed = state.m_60734_().onDestroyedByPlayer(state, level, pos, f_9245_, !gameMode.m_46408_(), null);
        boolean canHarvest = state.m_60734_().canHarvestBlock(state, level, pos, f_9245_);
        // Unlike Minecraft, the break event's experience is never dropped and the held tool is not
        // worn by the break.
        if (removed && canHarvest && !gameMode.m_46408_()) state.m_60734_().m_6240_(level, f_9245_, pos, state, be, tool.m_41777_());
        return removed;
    }
}
