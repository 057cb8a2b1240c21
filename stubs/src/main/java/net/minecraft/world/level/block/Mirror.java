// Stand-in for Minecraft's Mirror: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public enum Mirror {
    ;
}
