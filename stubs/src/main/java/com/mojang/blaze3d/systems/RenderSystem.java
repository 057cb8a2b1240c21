// Stand-in for blaze3d's RenderSystem: plain, written from this mod's calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void depthFunc(int func) {
    }

    public static void disableDepthTest() {
    }

    public static void enableDepthTest() {
    }
}
