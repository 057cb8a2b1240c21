// Stand-in for Minecraft's FlintAndSteelItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }
}
