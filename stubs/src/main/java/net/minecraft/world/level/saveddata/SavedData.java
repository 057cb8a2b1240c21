// Stand-in for Minecraft's SavedData: plain, written from this mod's calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
