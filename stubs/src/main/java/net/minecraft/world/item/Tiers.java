// Stand-in for Minecraft's Tiers: plain, written from this mod's calls.
package net.minecraft.world.item;

public enum Tiers {
    ;
}
