// Stand-in for Minecraft's ClientPacketListener: the recipes the server sent; a command runs on the server as the client's player; otherwise plain.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** The client's connection to the server: the tab list and commands sent from chat. */
public class ClientPacketListener {
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    /** getRecipeManager: the recipes the server sent on login */
    public net.minecraft.world.item.crafting.RecipeManager m_105141_() {
        return recipeManager;
    }

    /** getPlayerInfo: no tab list here */
    @Nullable
    public PlayerInfo m_104949_(UUID id) {
        return null;
    }

    /** sendCommand: the server runs it as the client's player */
    public void m_246623_(String command) {
        net.minecraft.server.level.ServerPlayer p = net.minecraftforge.network.simple.SimpleChannel.localPlayer.get();
        if (p != null) {
            p.f_8924_.m_129892_().m_230957_(net.minecraft.commands.CommandSourceStack.of(p), command);
        }
    }
}
