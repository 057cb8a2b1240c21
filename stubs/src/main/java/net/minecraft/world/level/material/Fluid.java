// Stand-in for Minecraft's Fluid: plain, written from this mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    /** The fluid tag it is in (lava's is FluidTags.LAVA). */
    final TagKey<Fluid> tag;

    public Fluid(TagKey<Fluid> tag) {
        this.tag = tag;
    }
}
