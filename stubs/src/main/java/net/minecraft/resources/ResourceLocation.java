// Stand-in for Minecraft's ResourceLocation: plain, written from this mod's calls.
package net.minecraft.resources;

public class ResourceLocation {
}
