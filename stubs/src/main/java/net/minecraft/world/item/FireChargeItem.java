// Stand-in for Minecraft's FireChargeItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) { super(properties); }
}
