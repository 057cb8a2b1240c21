// Stand-in for Minecraft's Advancement: plain, written from this mod's calls.
package net.minecraft.advancements;

public class Advancement {
    private final net.minecraft.resources.ResourceLocation id;
    public Advancement(net.minecraft.resources.ResourceLocation id) { this.id = id; }
    /** getId */
    public net.minecraft.resources.ResourceLocation m_138327_() { return id; }
}
