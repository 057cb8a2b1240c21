// Stand-in for Minecraft's PlayerInfo: plain, written from this mod's calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
