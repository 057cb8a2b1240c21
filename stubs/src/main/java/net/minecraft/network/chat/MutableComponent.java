// Stand-in for Minecraft's MutableComponent: plain, written from this mod's calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
