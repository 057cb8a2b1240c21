// Stand-in for Minecraft's Direction: plain, written from this mod's calls.
package net.minecraft.core;

public enum Direction {
    ;
    public enum Axis {
        ;
    }
    public enum Plane {
        ;
    }
}
