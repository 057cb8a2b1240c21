// Stand-in for Minecraft's SharedSuggestionProvider: plain, written from this mod's calls.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
