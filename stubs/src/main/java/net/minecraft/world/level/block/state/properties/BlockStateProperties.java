// Stand-in for Minecraft's BlockStateProperties: plain, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    /** DOUBLE_BLOCK_HALF */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
}
