// Stand-in for Minecraft's DispenserBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class DispenserBlock {
}
