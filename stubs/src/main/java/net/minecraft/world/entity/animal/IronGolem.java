// Stand-in for Minecraft's IronGolem: plain, written from this mod's calls.
package net.minecraft.world.entity.animal;

public class IronGolem {
    public static class Crackiness {
    }
}
