// Stand-in for Forge's EffectiveSide: plain, written from this mod's calls.
package net.minecraftforge.fml.util.thread;

public class EffectiveSide {
}
