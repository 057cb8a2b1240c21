// Stand-in for blaze3d's VertexFormat: plain, written from this mod's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public VertexFormat() {
    }

    public enum Mode {
        LINES,
        QUADS
    }
}
