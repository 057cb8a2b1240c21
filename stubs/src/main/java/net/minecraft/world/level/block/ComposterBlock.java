// Stand-in for Minecraft's ComposterBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class ComposterBlock extends Block {
    public ComposterBlock(Properties properties) { super(properties); }
}
