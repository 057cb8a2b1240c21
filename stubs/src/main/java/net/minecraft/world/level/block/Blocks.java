// Stand-in for Minecraft's Blocks: plain, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = new AirBlock(Properties.m_284310_().m_60910_().m_222994_().m_60996_());
    public static final Block AIR = f_50016_;
    public static final Block f_152497_ = new Block(Properties.m_284310_());
    public static final Block f_152537_ = new Block(Properties.m_284310_());
    public static final Block f_152551_ = new Block(Properties.m_284310_());
    public static final Block f_152597_ = new Block(Properties.m_284310_());
    public static final Block f_49990_ = new Block(Properties.m_284310_());
    public static final Block f_49996_ = new Block(Properties.m_284310_());
    public static final Block f_49999_ = new Block(Properties.m_284310_());
    public static final Block f_50032_ = new Block(Properties.m_284310_());
    public static final Block f_50039_ = new Block(Properties.m_284310_());
    public static final Block f_50050_ = new Block(Properties.m_284310_());
    public static final Block f_50069_ = new Block(Properties.m_284310_());
    public static final Block f_50087_ = new Block(Properties.m_284310_());
    public static final Block f_50127_ = new Block(Properties.m_284310_());
    public static final Block f_50155_ = new LadderBlock(Properties.m_284310_());
    public static final Block f_50156_ = new Block(Properties.m_284310_());
    public static final Block f_50266_ = new TripWireHookBlock(Properties.m_284310_());
    public static final Block f_50267_ = new Block(Properties.m_284310_());
    public static final Block f_50322_ = new Block(Properties.m_284310_());
    public static final Block f_50330_ = new Block(Properties.m_284310_());
    public static final Block f_50332_ = new Block(Properties.m_284310_());
    public static final Block f_50336_ = new Block(Properties.m_284310_());
    public static final Block f_50493_ = new Block(Properties.m_284310_());
    public static final Block f_50616_ = new Block(Properties.m_284310_());
    public static final Block f_50724_ = new Block(Properties.m_284310_());
}
