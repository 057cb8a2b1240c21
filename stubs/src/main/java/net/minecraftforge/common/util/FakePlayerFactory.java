// Stand-in for Forge's FakePlayerFactory: plain, written from this mod's calls.
package net.minecraftforge.common.util;

public class FakePlayerFactory {
}
