// Stand-in for Minecraft's BucketItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }
}
