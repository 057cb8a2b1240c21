// Stand-in for Minecraft's FallingBlockEntity: plain, written from this mod's calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
