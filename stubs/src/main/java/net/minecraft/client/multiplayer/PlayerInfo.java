// Stand-in for Minecraft's PlayerInfo: plain, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceLocation;

/** One tab-list entry. */
public class PlayerInfo {
    /** getSkinLocation */
    public ResourceLocation m_105337_() {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }
}
