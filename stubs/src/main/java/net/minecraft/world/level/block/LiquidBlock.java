// Stand-in for Minecraft's LiquidBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties properties) {
        super(properties);
    }
}
