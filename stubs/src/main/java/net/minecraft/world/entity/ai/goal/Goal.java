// Stand-in for Minecraft's Goal: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.goal;

public class Goal {
    public static class Flag {
    }
}
