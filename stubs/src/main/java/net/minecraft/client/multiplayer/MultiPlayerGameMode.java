// Stand-in for Minecraft's MultiPlayerGameMode: a menu button click pressed on the server's open menu as the client's player; otherwise plain.
package net.minecraft.client.multiplayer;

/** The client's side of player actions, sent to the server as the client's player. */
public class MultiPlayerGameMode {
    /** handleInventoryButtonClick: the server presses the button on the player's open menu, if it is still that menu. */
    public void m_105208_(int containerId, int buttonId) {
        net.minecraft.server.level.ServerPlayer p = net.minecraftforge.network.simple.SimpleChannel.localPlayer.get();
        if (p != null && p.f_36096_.f_38840_ == containerId && p.f_36096_.m_6875_(p) && p.f_36096_.m_6366_(p, buttonId)) {
            p.f_36096_.m_38946_();
        }
    }
}
