// Stand-in for Minecraft's FormattedCharSequence: plain, written from this mod's calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
