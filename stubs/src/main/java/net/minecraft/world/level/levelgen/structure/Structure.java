// Stand-in for Minecraft's Structure: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure; none are generated in the stand-in world. */
public abstract class Structure {
}
