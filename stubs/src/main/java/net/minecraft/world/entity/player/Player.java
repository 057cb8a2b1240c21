// Stand-in for Minecraft's Player: plain, written from this mod's calls.
package net.minecraft.world.entity.player;

public class Player {
}
