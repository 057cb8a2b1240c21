// Stand-in for Minecraft's PoweredBlock (the redstone block): a block that powers the blocks next to it.
package net.minecraft.world.level.block;

public class PoweredBlock extends Block {
    public PoweredBlock(Properties properties) {
        super(properties);
    }
}
