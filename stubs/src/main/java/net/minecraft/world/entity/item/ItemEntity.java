// Stand-in for Minecraft's ItemEntity: plain, written from this mod's calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
