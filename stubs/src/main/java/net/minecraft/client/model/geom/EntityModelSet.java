// Stand-in for Minecraft's EntityModelSet: plain, written from this mod's calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
