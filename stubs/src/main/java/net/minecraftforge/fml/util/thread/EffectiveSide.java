// Stand-in for Forge's EffectiveSide: plain, written from this mod's calls.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public class EffectiveSide {
    /** The stand-in host runs the server logic on every thread it owns. */
    public static LogicalSide get() {
        return LogicalSide.SERVER;
    }
}
