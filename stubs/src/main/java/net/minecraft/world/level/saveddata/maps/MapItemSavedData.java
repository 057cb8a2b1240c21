// Stand-in for Minecraft's MapItemSavedData: plain, written from this mod's calls.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
