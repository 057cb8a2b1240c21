// Stand-in for Forge's EntityStruckByLightningEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

public class EntityStruckByLightningEvent {
}
