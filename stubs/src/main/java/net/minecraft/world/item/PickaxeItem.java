// Stand-in for Minecraft's PickaxeItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class PickaxeItem {
}
