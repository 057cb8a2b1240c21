// Stand-in for Minecraft's InteractionResultHolder: plain, written from this mod's calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
