// Stand-in for Forge's RegisterClientReloadListenersEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent {
}
