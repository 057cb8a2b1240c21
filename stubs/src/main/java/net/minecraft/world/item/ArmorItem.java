// Stand-in for Minecraft's ArmorItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class ArmorItem {
    public enum Type {
        ;
    }
}
