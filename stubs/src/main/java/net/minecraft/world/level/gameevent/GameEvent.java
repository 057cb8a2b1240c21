// Stand-in for Minecraft's GameEvent: plain, written from this mod's calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
