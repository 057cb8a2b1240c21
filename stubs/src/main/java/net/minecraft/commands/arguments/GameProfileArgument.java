// Stand-in for Minecraft's GameProfileArgument: plain, written from this mod's calls.
package net.minecraft.commands.arguments;

public class GameProfileArgument {
}
