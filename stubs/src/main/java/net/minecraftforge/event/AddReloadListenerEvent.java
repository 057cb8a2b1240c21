// Stand-in for Forge's AddReloadListenerEvent: plain, written from this mod's calls.
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}
