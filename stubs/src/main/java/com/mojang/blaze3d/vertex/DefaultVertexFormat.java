// Stand-in for blaze3d's DefaultVertexFormat: plain, written from this mod's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
