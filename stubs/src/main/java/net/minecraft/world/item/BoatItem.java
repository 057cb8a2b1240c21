// Stand-in for Minecraft's BoatItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(boolean chest, Properties properties) { super(properties); }
}
