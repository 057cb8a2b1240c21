// Stand-in for Minecraft's AbstractGlassBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class AbstractGlassBlock extends Block {
    public AbstractGlassBlock(Properties properties) {
        super(properties);
    }
}
