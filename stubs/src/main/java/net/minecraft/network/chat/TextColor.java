// Stand-in for Minecraft's TextColor: plain, written from this mod's calls.
package net.minecraft.network.chat;

public class TextColor {
}
