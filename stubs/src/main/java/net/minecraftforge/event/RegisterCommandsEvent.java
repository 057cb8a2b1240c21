// Stand-in for Forge's RegisterCommandsEvent: plain, written from this mod's calls.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
