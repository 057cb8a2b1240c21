// Stand-in for Forge's ForgeMod: plain, written from this mod's calls.
package net.minecraftforge.common;

public class ForgeMod {
}
