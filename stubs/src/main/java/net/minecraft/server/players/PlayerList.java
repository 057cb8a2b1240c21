// Stand-in for Minecraft's PlayerList: plain, written from this mod's calls.
package net.minecraft.server.players;

public class PlayerList {
}
