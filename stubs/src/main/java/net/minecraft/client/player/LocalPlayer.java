// Stand-in for Minecraft's LocalPlayer: a message goes to the action bar or is printed as chat; otherwise plain.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** connection */
    public final net.minecraft.client.multiplayer.ClientPacketListener f_108617_;

    public LocalPlayer(ClientLevel level, net.minecraft.client.multiplayer.ClientPacketListener connection, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108617_ = connection;
    }

    /** displayClientMessage: the action bar shows it, else the chat (printed, as the host prints what players are told) */
    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        if (actionBar) {
            net.minecraft.client.Minecraft.m_91087_().f_91065_.m_93063_(message, false);
        } else {
            System.out.println("[client] " + message.getString());
        }
    }

    @Override
    public boolean m_7500_() {
        return false;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }
}
