// Stand-in for Minecraft's MultiPlayerGameMode: plain, written from this mod's calls.
package net.minecraft.client.multiplayer;

/** The client's side of player actions; nothing is sent without a server connection. */
public class MultiPlayerGameMode {
    /** handleInventoryButtonClick */
    public void m_105208_(int containerId, int buttonId) {
    }
}
