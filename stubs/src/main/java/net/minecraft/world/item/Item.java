// Stand-in for Minecraft's Item: plain, written from this mod's calls.
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
}
