// Stand-in for Minecraft's ItemDisplayContext: plain, written from this mod's calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    GUI, GROUND, FIXED;
}
