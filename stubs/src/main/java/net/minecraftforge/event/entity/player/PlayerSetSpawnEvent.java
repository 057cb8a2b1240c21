// Stand-in for Forge's PlayerSetSpawnEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.player;

public class PlayerSetSpawnEvent {
}
