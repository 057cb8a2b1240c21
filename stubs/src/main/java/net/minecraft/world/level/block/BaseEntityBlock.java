// Stand-in for Minecraft's BaseEntityBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class BaseEntityBlock {
}
