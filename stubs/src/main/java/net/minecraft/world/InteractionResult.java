// Stand-in for Minecraft's InteractionResult: plain, written from this mod's calls.
package net.minecraft.world;

public enum InteractionResult {
    ;
}
