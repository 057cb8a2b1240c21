// Stand-in for Forge's ToolAction: plain, written from this mod's calls.
package net.minecraftforge.common;

public class ToolAction {
}
