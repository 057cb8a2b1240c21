// Stand-in for Minecraft's MenuProvider: plain, written from this mod's calls.
package net.minecraft.world;

public interface MenuProvider {
}
