// Stand-in for Forge's BlockSnapshot: plain, written from this mod's calls.
package net.minecraftforge.common.util;

public class BlockSnapshot {
}
