// Stand-in for Minecraft's UseAnim: plain, written from this mod's calls.
package net.minecraft.world.item;

public enum UseAnim {
    ;
}
