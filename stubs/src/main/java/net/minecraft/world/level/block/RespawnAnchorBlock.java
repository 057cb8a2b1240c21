// Stand-in for Minecraft's RespawnAnchorBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(Properties properties) { super(properties); }
}
