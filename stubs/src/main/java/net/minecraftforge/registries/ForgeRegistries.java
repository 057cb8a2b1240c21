// Stand-in for Forge's ForgeRegistries: plain, written from this mod's calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class Keys {
    }
}
