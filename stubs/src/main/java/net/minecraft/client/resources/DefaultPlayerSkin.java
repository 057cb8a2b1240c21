// Stand-in for Minecraft's DefaultPlayerSkin: plain, written from this mod's calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skin a player has when none is loaded. */
public class DefaultPlayerSkin {
    /** getDefaultSkin */
    public static ResourceLocation m_118627_(UUID id) {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }
}
