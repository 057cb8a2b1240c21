// Stand-in for Forge's RegisterGuiOverlaysEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class RegisterGuiOverlaysEvent {
}
