// Stand-in for Forge's EntityJoinLevelEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
