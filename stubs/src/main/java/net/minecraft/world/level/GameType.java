// Stand-in for Minecraft's GameType: plain, written from this mod's calls.
package net.minecraft.world.level;

public enum GameType {
    ;
}
