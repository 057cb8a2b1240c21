// Stand-in for Minecraft's CommandSourceStack: plain, written from this mod's calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
