// Stand-in for Minecraft's ExperienceOrb: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
