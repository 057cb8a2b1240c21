// Stand-in for Minecraft's MinecartItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class MinecartItem extends Item {
    public MinecartItem(Properties properties) { super(properties); }
}
