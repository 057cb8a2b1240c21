// Stand-in for Forge's EntityLeaveLevelEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}
