// Stand-in for Minecraft's EntityModel: plain, written from this mod's calls.
package net.minecraft.client.model;

public class EntityModel {
}
