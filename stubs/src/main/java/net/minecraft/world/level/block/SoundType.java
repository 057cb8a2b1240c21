// Stand-in for Minecraft's SoundType: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class SoundType {
}
