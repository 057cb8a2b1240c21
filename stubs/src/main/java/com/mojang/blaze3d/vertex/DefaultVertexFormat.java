// Stand-in for blaze3d's DefaultVertexFormat: plain, written from this mod's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat();
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat();
    /** POSITION_COLOR_NORMAL */
    public static final VertexFormat f_166851_ = new VertexFormat();
}
