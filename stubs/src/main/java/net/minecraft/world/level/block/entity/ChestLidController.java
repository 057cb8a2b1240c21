// Stand-in for Minecraft's ChestLidController: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public class ChestLidController {
}
