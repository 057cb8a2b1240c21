// Stand-in for Minecraft's TranslatableContents: plain, written from this mod's calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
