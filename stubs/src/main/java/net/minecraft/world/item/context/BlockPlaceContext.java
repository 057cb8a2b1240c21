// Stand-in for Minecraft's BlockPlaceContext: plain, written from this mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean f_43628_ = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this(player.m_9236_(), player, hand, stack, hit); }

    public BlockPlaceContext(UseOnContext ctx) { this(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43724_(), ctx.m_43722_(), ctx.m_43718_()); }

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.m_82425_().m_121945_(hit.m_82434_());
        // This stub reads the state's plain replaceable flag. The game calls canBeReplaced with
        // this context, so blocks such as slabs or snow layers can also accept the placement.
        this.f_43628_ = level.m_8055_(hit.m_82425_()).m_247087_();
    }

    @Override public BlockPos m_8083_() { return f_43628_ ? super.m_8083_() : relativePos; }
    /** canPlace */
    public boolean m_7059_() { return f_43628_ || m_43725_().m_8055_(m_8083_()).m_247087_(); }
    /** replacingClickedOnBlock */
    public boolean m_7058_() { return f_43628_; }
    /** getNearestLookingDirection */
    public Direction m_7820_() { return m_43723_() == null ? Direction.NORTH : Direction.m_122382_(m_43723_())[0]; }
    /** getNearestLookingDirections */
    public Direction[] m_6232_() { return m_43723_() == null ? Direction.values() : Direction.m_122382_(m_43723_()); }
}
