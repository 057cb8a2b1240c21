// Stand-in for Forge's FakePlayer: plain, written from this mod's calls.
package net.minecraftforge.common.util;

public class FakePlayer {
}
