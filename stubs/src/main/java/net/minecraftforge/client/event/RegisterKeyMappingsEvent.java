// Stand-in for Forge's RegisterKeyMappingsEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
