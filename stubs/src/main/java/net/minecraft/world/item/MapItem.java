// Stand-in for Minecraft's MapItem: plain, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    /** update: samples the world's colours into the map. No colours are kept here, but the chunk
     *  under the viewer is read as the game reads each chunk it samples (the mod's camouflage
     *  mixin redirects that read). */
    public void update(Level level, Entity viewer, MapItemSavedData data) {
        level.getChunk(viewer.m_20183_().m_123341_() >> 4, viewer.m_20183_().m_123343_() >> 4);
    }
}
