// Stand-in for Minecraft's BlockItem: real behaviour, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }

    /** getBlock */
    public Block m_40614_() { return block; }

    /** useOn: places the block */
    @Override public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext ctx) { return m_40576_(new net.minecraft.world.item.context.BlockPlaceContext(ctx)); }

    /** place */
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext ctx) {
        if (!ctx.m_7059_()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = m_5965_(ctx);
        if (state == null) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.Level level = ctx.m_43725_();
        net.minecraft.core.BlockPos pos = ctx.m_8083_();
        net.minecraft.world.level.block.state.BlockState old = level.m_8055_(pos);
        // Unlike Minecraft, the state is set without checking that it can survive there or is
        // unobstructed by entities, and no place sound, block-entity data or game event follows.
        if (!level.m_7731_(pos, state, 11)) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.entity.player.Player player = ctx.m_43723_();
        if (player != null && net.minecraftforge.common.ForgeHooks.onBlockPlace(player, new net.minecraftforge.common.util.BlockSnapshot(level, pos, old), ctx.m_43719_())) {
            level.m_7731_(pos, old, 11);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        ItemStack stack = ctx.m_43722_();
        block.m_6402_(level, pos, state, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return net.minecraft.world.InteractionResult.m_19078_(level.f_46443_);
    }

    /** getPlacementState */
    protected net.minecraft.world.level.block.state.BlockState m_5965_(net.minecraft.world.item.context.BlockPlaceContext ctx) { return block.m_5573_(ctx); }

    @Override public String m_5524_() { return block.m_7705_(); }
}
