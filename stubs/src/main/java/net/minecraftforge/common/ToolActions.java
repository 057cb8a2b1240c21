// Stand-in for Forge's ToolActions: plain, written from this mod's calls.
package net.minecraftforge.common;

public class ToolActions {
    public static final ToolAction SWORD_SWEEP = ToolAction.get("sword_sweep");
}
