// Stand-in for Minecraft's ChatFormatting: plain, written from this mod's calls.
package net.minecraft;

public enum ChatFormatting {
    ;
}
