// Stand-in for Forge's SimpleChannel: plain, written from this mod's calls.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
