// Stand-in for Minecraft's Commands: plain, written from this mod's calls.
package net.minecraft.commands;

public class Commands {
}
