// Stand-in for Forge's MovementInputUpdateEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent {
}
