// Stand-in for Minecraft's RelativeMovement: plain, written from this mod's calls.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
