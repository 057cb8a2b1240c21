// Stand-in for Minecraft's PrimedTnt: plain, written from this mod's calls.
package net.minecraft.world.entity.item;

public class PrimedTnt {
}
