// Stand-in for Minecraft's RandomLookAroundGoal: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal {
}
