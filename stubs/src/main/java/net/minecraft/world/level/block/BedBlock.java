// Stand-in for Minecraft's BedBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class BedBlock {
}
